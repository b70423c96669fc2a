/*
 * Reads the running application's package info on every call and exposes its version code and
 * name, returning 0 or "" when the lookup fails.
 */
package org.alrenor.utils;

import org.alrenor.BxApplication;

import android.content.pm.PackageInfo;
import android.util.Log;

/**
 * The installed app's version code and name, read from the package manager.
 */
public class PackageUtil {
	private static final String TAG = "PackageUtil";

	private static PackageInfo getPackageInfo() {
		try {
			BxApplication app = BxApplication.getInstance();
			// Flags 0 asks only for the basic package info, which holds both version fields.
			return app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
		} catch (Exception e) {
			// Any failure is logged and turned into null, which the getters turn into their
			// defaults.
			LogUtils.debug(TAG, Log.getStackTraceString(e));
			return null;
		}
	}

	/**
	 * 0 when the package cannot be read.
	 */
	public static int getVersionCode() {
		PackageInfo info = getPackageInfo();
		return info == null ? 0 : info.versionCode;
	}

	/**
	 * "" when the package cannot be read.
	 */
	public static String getVersionName() {
		PackageInfo info = getPackageInfo();
		return info == null || info.versionName == null ? "" : info.versionName;
	}
}

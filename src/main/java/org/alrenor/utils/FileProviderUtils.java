/*
 * Returns a Uri for a local file: a FileProvider content Uri on API 24 and above, and a plain file
 * Uri on older releases.
 */
package org.alrenor.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

public class FileProviderUtils {
	public static Uri getFileUri(Context context, File file) {
		Uri uri;
		if (Build.VERSION.SDK_INT >= 24) {
			uri = getFileUriByProvider(context, file);
		} else {
			uri = Uri.fromFile(file);
		}
		return uri;
	}

	private static Uri getFileUriByProvider(Context context, File file) {
		// The authority must match a provider declared in the manifest, or getUriForFile throws
		// IllegalArgumentException.
		return FileProvider.getUriForFile(context,
				context.getPackageName() + ".fileprovider", file);
	}
}

/*
 * Static helpers with no shared state: network and screen queries, device identifiers read through
 * platform services, regex checks of user input, an MD5 hash, a stream-to-file copy, and fixed
 * role and privilege labels. The identifier getters log failures and return "" rather than throw.
 */
package org.alrenor.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.alrenor.BxApplication;
import org.alrenor.model.QzMember;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

/**
 * Device facts sent to the servers (MAC, model, versions), input checks (phone number,
 * password) and the labels of user roles and circle privileges.
 */
public class Utils {
	private static final String TAG = "Utils";

	/**
	 * True when a network is connected.
	 */
	public static boolean isNetworkAvailable() {
		// Uses the application's connectivity service, so it can be called without an activity.
		ConnectivityManager cm = (ConnectivityManager) BxApplication.getInstance()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Width of the screen in pixels.
	 */
	public static int getScreenWidth(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// The window manager's display gives the current width. The resources' metrics are the
		// fallback when that service is missing.
		if (wm != null) {
			wm.getDefaultDisplay().getMetrics(dm);
			return dm.widthPixels;
		}
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * MAC address of the Wi-Fi interface ("aa:bb:..."), used as the device id; "" when none can
	 * be read.
	 */
	public static String getMacAddress() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				// Only the wlan0 interface is read, and the first match decides. An empty address
				// breaks out of the loop to the WifiManager fallback.
				if (!"wlan0".equalsIgnoreCase(ni.getName())) {
					continue;
				}
				byte[] mac = ni.getHardwareAddress();
				if (mac == null || mac.length == 0) {
					break;
				}
				StringBuilder sb = new StringBuilder();
				for (byte b : mac) {
					if (sb.length() > 0) {
						sb.append(':');
					}
					// & 0xff turns the signed byte into 0..255, so 0xA5 prints as "a5" rather than
					// as a negative number.
					sb.append(String.format("%02x", b & 0xff));
				}
				return sb.toString();
			}
		} catch (Exception e) {
			LogUtils.debug(TAG, Log.getStackTraceString(e));
		}
		try {
			// This fallback through WifiInfo runs when no wlan0 interface or address was found, or
			// when listing the interfaces threw.
			WifiManager wifi = (WifiManager) BxApplication.getInstance().getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
			if (info != null && info.getMacAddress() != null) {
				return info.getMacAddress();
			}
		} catch (Exception e) {
			LogUtils.debug(TAG, Log.getStackTraceString(e));
		}
		return "";
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static String getAndroidVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * The app's version name.
	 */
	public static String getAppVersion() {
		return PackageUtil.getVersionName();
	}

	/**
	 * The SIM's subscriber id, or "" when it cannot be read (no SIM or no permission).
	 */
	public static String getImsi(Context ctx) {
		try {
			TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			// Without the phone permission a SecurityException is thrown, and the catch below
			// handles it.
			String imsi = tm == null ? null : tm.getSubscriberId();
			return imsi == null ? "" : imsi;
		} catch (Exception e) {
			LogUtils.debug(TAG, e.toString());
			return "";
		}
	}

	/**
	 * A mainland mobile number: 11 digits starting with 1.
	 */
	public static boolean isValidMobile(String phone) {
		// "1" followed by exactly ten digits passes. A leading "+" or a twelfth digit fails.
		return phone != null && phone.matches("^1\\d{10}$");
	}

	/**
	 * 6 to 20 characters, none of them blank.
	 */
	public static boolean isValidPassword(String pwd) {
		// \S excludes all whitespace, so "abc 123" fails even though it has 7 characters.
		return pwd != null && pwd.matches("^\\S{6,20}$");
	}

	/**
	 * Starts with a Latin letter (so it can head a letter group).
	 */
	public static boolean isValidUsername(String name) {
		// Only the first character is checked; the rest may be anything, including nothing.
		return name != null && name.matches("^[a-zA-Z].*");
	}

	/**
	 * Keeps only letters, digits and CJK characters, for search keywords; "" for null.
	 */
	public static String removeSpecialChars(String s) {
		if (s == null) {
			return "";
		}
		return s.replaceAll("[^0-9a-zA-Z\\u4e00-\\u9fa5]", "");
	}

	/**
	 * Lower-case hex MD5 of the text's UTF-8 bytes.
	 */
	public static String getMd5(String s) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// BigInteger(1, ...) reads the digest as a positive number. %032x pads back the
			// leading zero digits that the number drops, keeping the result at 32 characters.
			return String.format("%032x", new BigInteger(1, md.digest(s.getBytes("UTF-8"))));
		} catch (Exception e) {
			LogUtils.debug(TAG, e.toString());
			// On failure the result is the decimal hashCode, not a hex digest.
			return String.valueOf(s.hashCode());
		}
	}

	/**
	 * Copies the stream into the file, creating its folder; the stream is left open.
	 */
	public static void writeStreamToFile(String path, InputStream in) throws IOException {
		File file = new File(path);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
		} finally {
			// Only the output is closed here; the caller still owns and must close in.
			out.close();
		}
	}

	/**
	 * Maps keys[i] to ids[i], for as many pairs as both arrays hold.
	 */
	public static Map<String, Integer> buildIconMap(String[] keys, int[] ids) {
		Map<String, Integer> map = new HashMap<String, Integer>();
		// Extra entries in the longer array are ignored, and a duplicate key keeps the last id.
		int n = Math.min(keys.length, ids.length);
		for (int i = 0; i < n; i++) {
			map.put(keys[i], ids[i]);
		}
		return map;
	}

	/**
	 * Label of a user role: 0 admin, 1 student, 2 teacher, 3 parent; "" for others.
	 */
	public static String getRoleName(int role) {
		switch (role) {
		case 0:
			return "Admin";
		case 1:
			return "Student";
		case 2:
			return "Teacher";
		case 3:
			return "Parent";
		default:
			// Labels are fixed English strings, not resources.
			return "";
		}
	}

	/**
	 * "name(role)", or the name alone for a role with no label.
	 */
	public static String getNameWithRole(Context context, String name, int role) {
		String roleName = getRoleName(role);
		if (roleName.length() == 0) {
			// For example, role 2 gives "name(Teacher)", while role 9 returns the name unchanged.
			return name;
		}
		return name + "(" + roleName + ")";
	}

	/**
	 * Label of a circle privilege (QzMember): 1 owner, 2 admin, 3 member, 4 super user.
	 */
	public static String getPrivilegeStringRes(int privilege) {
		// The case labels are QzMember's constants, so changing their values changes which label
		// matches.
		switch (privilege) {
		case QzMember.OWNER:
			return "Owner";
		case QzMember.ADMIN:
			return "Admin";
		case QzMember.MEMBER:
			return "Member";
		case QzMember.SUPER_USER:
			return "Super user";
		default:
			return "";
		}
	}
}

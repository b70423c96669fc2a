/*
 * Static helpers over Android SharedPreferences in private mode. The plain put and get methods
 * take a file named by the caller, while the Global variants always use the fixed file
 * bx_global_sp. Each call fetches the preferences again and writes with apply(), which updates
 * memory at once and saves to disk in the background.
 */
package org.alrenor.database;

import android.content.Context;
import android.content.SharedPreferences;

public class BxPreferences {

	public static void putLong(Context context, String fileName, String tag,
			long value) {
		SharedPreferences prefs = context.getSharedPreferences(fileName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putLong(tag, value);
		// apply() reports no failure; a get made right after it sees the new value from memory.
		prefsEditor.apply();
	}

	public static void putString(Context context, String fileName, String tag,
			String value) {
		SharedPreferences prefs = context.getSharedPreferences(fileName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString(tag, value);
		prefsEditor.apply();
	}

	public static long getLong(Context context, String fileName, String tag,
			long defVal) {
		SharedPreferences prefs = context.getSharedPreferences(fileName,
				Context.MODE_PRIVATE);
		return prefs.getLong(tag, defVal);
	}

	public static String getString(Context context, String fileName, String tag) {
		SharedPreferences prefs = context.getSharedPreferences(fileName,
				Context.MODE_PRIVATE);
		// A missing key returns an empty string. Storing null through putString removes the key,
		// so that value also reads back as empty.
		return prefs.getString(tag, "");
	}

	/**
	 * defVal is returned when the global file lacks the key.
	 */
	public static boolean getGlobalBoolean(Context context, String tag,
			boolean defVal) {
		SharedPreferences prefs = context.getSharedPreferences(
				"bx_global_sp", Context.MODE_PRIVATE);
		return prefs.getBoolean(tag, defVal);
	}

	public static String getGlobalString(Context context, String tag) {
		SharedPreferences prefs = context.getSharedPreferences(
				"bx_global_sp", Context.MODE_PRIVATE);
		// As with getString, a missing key returns an empty string.
		return prefs.getString(tag, "");
	}

	public static void putGlobalString(Context context, String tag, String value) {
		SharedPreferences prefs = context.getSharedPreferences(
				"bx_global_sp", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString(tag, value);
		prefsEditor.apply();
	}

	public static void putGlobalBoolean(Context context, String tag,
			boolean value) {
		SharedPreferences prefs = context.getSharedPreferences(
				"bx_global_sp", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putBoolean(tag, value);
		prefsEditor.apply();
	}

}

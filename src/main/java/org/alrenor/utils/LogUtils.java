/*
 * Static logging entry points for four levels, each taking a tag and a message. Every level method
 * has an empty body, so each call, including those from these utilities, returns without output.
 */
package org.alrenor.utils;

import android.os.Environment;

import java.text.SimpleDateFormat;

public class LogUtils {

	private static final String logDirectory = Environment.getExternalStorageDirectory() + "/SchoolApp";
	
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	public LogUtils() {
		
	}
	
	public static void verbose(String tag, String msg) {
	}
	
	public static void info(String tag, String msg) {
	}
	
	public static void warning(String tag, String msg) {
	}
	
	public static void debug(String tag, String msg) {
	}
	
}

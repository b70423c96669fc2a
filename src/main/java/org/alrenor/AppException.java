package org.alrenor;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.alrenor.utils.LogUtils;
import org.alrenor.utils.LogUtils4Exception;

import android.content.Context;
import android.os.Build;
import android.util.Log;

/**
 * Uncaught exception handler: appends the stack trace of a crash to the throwable log
 * (LogUtils4Exception.throwableLogPath), which FeedBack uploads, then hands the crash on to the
 * handler that was installed before.
 */
public class AppException implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "AppException";

	private static AppException instance;

	private Thread.UncaughtExceptionHandler defaultHandler;
	private Context context;

	private AppException() {
	}

	public static synchronized AppException getInstance() {
		if (instance == null) {
			instance = new AppException();
		}
		return instance;
	}

	public void init(Context ctx) {
		context = ctx;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (current != this) {
			defaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		saveException(thread, ex);
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}

	private void saveException(Thread thread, Throwable ex) {
		PrintWriter pw = null;
		try {
			File file = new File(LogUtils4Exception.throwableLogPath);
			file.getParentFile().mkdirs();
			pw = new PrintWriter(new FileWriter(file, true));
			pw.println("---- "
					+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date())
					+ " thread=" + thread.getName()
					+ " package=" + (context == null ? "" : context.getPackageName())
					+ " model=" + Build.MODEL + " sdk=" + Build.VERSION.SDK_INT);
			ex.printStackTrace(pw);
		} catch (Throwable e) {
			LogUtils.debug(TAG, Log.getStackTraceString(e));
		} finally {
			if (pw != null) {
				pw.close();
			}
		}
	}
}

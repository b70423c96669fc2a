package com.pgyersdk.crash;

import android.content.Context;

/**
 * Stands in for the Pgyer crash-reporting SDK (com.pgyersdk.crash.PgyCrashManager), which is not
 * served here. Only the member the app calls; it sends nothing anywhere. Crashes are still
 * written to the local log by org.alrenor.AppException.
 */
public class PgyCrashManager {

	public static void register(Context context) {
	}
}

package org.xwalk.core;

import android.webkit.WebView;

/**
 * Stands in for Crosswalk's org.xwalk.core.XWalkPreferences, which is not served. Of the
 * process-wide switches only "remote-debugging" has a WebView counterpart; JavaScript is switched
 * per view through XWalkSettings.
 */
public class XWalkPreferences {

	public static final String REMOTE_DEBUGGING = "remote-debugging";

	public static void setValue(String key, boolean enabled) {
		if (REMOTE_DEBUGGING.equals(key)) {
			WebView.setWebContentsDebuggingEnabled(enabled);
		}
	}
}

package com.pgyersdk.feedback;

import android.app.Activity;

/**
 * Stands in for the Pgyer shake-to-feedback SDK (com.pgyersdk.feedback.PgyFeedbackShakeManager),
 * which is not served here. Only the members the app calls; they do nothing. The app's own
 * feedback screen (ui.settings.FeedBack) is unaffected.
 */
public class PgyFeedbackShakeManager {

	public static void register(Activity activity, boolean showScreenshot) {
	}

	public static void unregister() {
	}
}

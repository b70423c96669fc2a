package org.xwalk.core;

import android.net.Uri;
import android.webkit.ValueCallback;

/**
 * Stands in for Crosswalk's org.xwalk.core.XWalkUIClient, which is not served. XWalkView calls it
 * from its WebView's title and file chooser events.
 */
public class XWalkUIClient {

	public XWalkUIClient(XWalkView view) {
	}

	/**
	 * The page asks for a file. The chosen file's Uri, or null, goes to uploadFile once.
	 */
	public void openFileChooser(XWalkView view, ValueCallback<Uri> uploadFile, String acceptType,
			String capture) {
	}

	public void onReceivedTitle(XWalkView view, String title) {
	}
}

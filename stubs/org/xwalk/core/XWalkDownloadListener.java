package org.xwalk.core;

import android.content.Context;

/**
 * Stands in for Crosswalk's org.xwalk.core.XWalkDownloadListener, which is not served. XWalkView
 * hands the WebView's download requests on to it.
 */
public abstract class XWalkDownloadListener {

	public XWalkDownloadListener(Context context) {
	}

	public abstract void onDownloadStart(String url, String userAgent, String contentDisposition,
			String mimetype, long contentLength);
}

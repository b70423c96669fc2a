/*
 * Holds a WebResourceRequest but gives none of it back, unlike Crosswalk's, which offers getUrl()
 * and getMethod().
 */
package org.xwalk.core;

import android.webkit.WebResourceRequest;

/**
 * Stands in for Crosswalk's org.xwalk.core.XWalkWebResourceRequest, which is not served: the
 * request of the WebView inside XWalkView.
 */
public class XWalkWebResourceRequest {

	private final WebResourceRequest request;

	XWalkWebResourceRequest(WebResourceRequest request) {
		this.request = request;
	}
}

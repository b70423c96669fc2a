/*
 * Wraps a WebResourceResponse behind a package-private getResponse(); Crosswalk's class offers
 * public getters such as getMimeType() and getData() instead.
 */
package org.xwalk.core;

import android.webkit.WebResourceResponse;

/**
 * Stands in for Crosswalk's org.xwalk.core.XWalkWebResourceResponse, which is not served: a
 * response handed on to the WebView inside XWalkView.
 */
public class XWalkWebResourceResponse {

	private final WebResourceResponse response;

	XWalkWebResourceResponse(WebResourceResponse response) {
		this.response = response;
	}

	WebResourceResponse getResponse() {
		return response;
	}
}

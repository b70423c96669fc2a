package org.xwalk.core;

/**
 * Stands in for Crosswalk's org.xwalk.core.XWalkResourceClient, which is not served. XWalkView
 * calls it from its WebView's page events; the defaults let the WebView load as usual.
 */
public class XWalkResourceClient {

	public XWalkResourceClient(XWalkView view) {
	}

	public void onLoadFinished(XWalkView view, String url) {
	}

	public void onReceivedLoadError(XWalkView view, int errorCode, String description,
			String failingUrl) {
	}

	/**
	 * Returns true when the client loads the url itself.
	 */
	public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
		return false;
	}

	/**
	 * Returns a response to use instead of loading the request, or null to load it.
	 */
	public XWalkWebResourceResponse shouldInterceptLoadRequest(XWalkView view,
			XWalkWebResourceRequest request) {
		return null;
	}

	public void onProgressChanged(XWalkView view, int progressInPercent) {
	}
}

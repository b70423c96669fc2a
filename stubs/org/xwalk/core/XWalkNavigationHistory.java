package org.xwalk.core;

import android.webkit.WebView;

/**
 * Stands in for Crosswalk's org.xwalk.core.XWalkNavigationHistory, which is not served: the
 * back/forward list of the WebView inside XWalkView.
 */
public class XWalkNavigationHistory {

	/**
	 * The way navigate moves through the history.
	 */
	public enum Direction {
		BACKWARD, FORWARD
	}

	private final WebView webView;

	XWalkNavigationHistory(WebView webView) {
		this.webView = webView;
	}

	public boolean canGoBack() {
		return webView.canGoBack();
	}

	/**
	 * Moves steps entries back or forward.
	 */
	public void navigate(Direction direction, int steps) {
		webView.goBackOrForward(direction == Direction.BACKWARD ? -steps : steps);
	}

	public void clear() {
		webView.clearHistory();
	}
}

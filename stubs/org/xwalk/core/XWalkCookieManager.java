package org.xwalk.core;

import android.webkit.CookieManager;

/**
 * Stands in for Crosswalk's org.xwalk.core.XWalkCookieManager, which is not served: the cookies
 * of android.webkit.CookieManager, which the WebView inside XWalkView uses.
 */
public class XWalkCookieManager {

	public void setAcceptCookie(boolean accept) {
		CookieManager.getInstance().setAcceptCookie(accept);
	}

	public void removeAllCookie() {
		CookieManager.getInstance().removeAllCookies(null);
	}
}

package org.xwalk.core;

import android.webkit.WebSettings;

/**
 * Stands in for Crosswalk's org.xwalk.core.XWalkSettings, which is not served: each setting is
 * handed on to the android.webkit.WebSettings of the WebView inside XWalkView.
 */
public class XWalkSettings {

	/**
	 * Crosswalk's layout algorithms; each maps to the WebSettings one of the same name.
	 */
	public enum LayoutAlgorithm {
		NORMAL, SINGLE_COLUMN, NARROW_COLUMNS, TEXT_AUTOSIZING
	}

	private final WebSettings settings;

	XWalkSettings(WebSettings settings) {
		this.settings = settings;
	}

	public void setJavaScriptEnabled(boolean flag) {
		settings.setJavaScriptEnabled(flag);
	}

	public void setUseWideViewPort(boolean use) {
		settings.setUseWideViewPort(use);
	}

	public void setLayoutAlgorithm(LayoutAlgorithm l) {
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.valueOf(l.name()));
	}

	public void setSupportZoom(boolean support) {
		settings.setSupportZoom(support);
	}

	public void setUserAgentString(String ua) {
		settings.setUserAgentString(ua);
	}

	public void setAllowFileAccess(boolean allow) {
		settings.setAllowFileAccess(allow);
	}

	public void setLoadWithOverviewMode(boolean overview) {
		settings.setLoadWithOverviewMode(overview);
	}

	public void setDomStorageEnabled(boolean flag) {
		settings.setDomStorageEnabled(flag);
	}
}

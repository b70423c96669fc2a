package org.xwalk.core;

import android.content.Context;
import android.net.Uri;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.Map;

/**
 * Stands in for Crosswalk's org.xwalk.core.XWalkView, which is not served. Like the real one it is
 * a FrameLayout; the page itself is shown by an android.webkit.WebView child, and the Crosswalk
 * clients and listeners set on this view are handed on to that WebView's clients.
 */
public class XWalkView extends FrameLayout {

	private final WebView webView;
	private final XWalkSettings settings;
	private final XWalkNavigationHistory navigationHistory;
	private XWalkResourceClient resourceClient;
	private XWalkUIClient uiClient;

	public XWalkView(Context context) {
		super(context);
		webView = new WebView(context);
		addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		settings = new XWalkSettings(webView.getSettings());
		navigationHistory = new XWalkNavigationHistory(webView);
		webView.setWebViewClient(new BridgeViewClient());
		webView.setWebChromeClient(new BridgeChromeClient());
	}

	public XWalkSettings getSettings() {
		return settings;
	}

	public XWalkNavigationHistory getNavigationHistory() {
		return navigationHistory;
	}

	public void addJavascriptInterface(Object object, String name) {
		webView.addJavascriptInterface(object, name);
	}

	public void setResourceClient(XWalkResourceClient client) {
		resourceClient = client;
	}

	public void setUIClient(XWalkUIClient client) {
		uiClient = client;
	}

	public void setDownloadListener(final XWalkDownloadListener listener) {
		webView.setDownloadListener(listener == null ? null : new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition,
					String mimetype, long contentLength) {
				listener.onDownloadStart(url, userAgent, contentDisposition, mimetype,
						contentLength);
			}
		});
	}

	public void loadUrl(String url) {
		webView.loadUrl(url);
	}

	public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
		webView.loadUrl(url, additionalHttpHeaders);
	}

	public boolean zoomIn() {
		return webView.zoomIn();
	}

	public void zoomBy(float factor) {
		webView.zoomBy(factor);
	}

	/**
	 * Releases the page. The view must not be used afterwards.
	 */
	public void onDestroy() {
		webView.destroy();
	}

	/**
	 * Hands WebView page events on to the resource client.
	 */
	private class BridgeViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return resourceClient != null
					&& resourceClient.shouldOverrideUrlLoading(XWalkView.this, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (resourceClient != null) {
				resourceClient.onLoadFinished(XWalkView.this, url);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description,
				String failingUrl) {
			if (resourceClient != null) {
				resourceClient.onReceivedLoadError(XWalkView.this, errorCode, description,
						failingUrl);
			}
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view,
				WebResourceRequest request) {
			if (resourceClient == null) {
				return null;
			}
			XWalkWebResourceResponse response = resourceClient.shouldInterceptLoadRequest(
					XWalkView.this, new XWalkWebResourceRequest(request));
			return response == null ? null : response.getResponse();
		}
	}

	/**
	 * Hands WebView progress, title and file chooser events on to the resource and UI clients.
	 */
	private class BridgeChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			if (resourceClient != null) {
				resourceClient.onProgressChanged(XWalkView.this, newProgress);
			}
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			if (uiClient != null) {
				uiClient.onReceivedTitle(XWalkView.this, title);
			}
		}

		@Override
		public boolean onShowFileChooser(WebView webView,
				final ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
			if (uiClient == null) {
				return false;
			}
			// Only the first accept type reaches the client, and capture becomes "*" or an empty
			// string. The WebView hands over an array of types and an on/off capture flag, while
			// Crosswalk passes on the page's own attribute strings.
			String[] types = fileChooserParams.getAcceptTypes();
			String acceptType = types != null && types.length > 0 ? types[0] : "";
			String capture = fileChooserParams.isCaptureEnabled() ? "*" : "";
			uiClient.openFileChooser(XWalkView.this, new ValueCallback<Uri>() {
				@Override
				public void onReceiveValue(Uri value) {
					filePathCallback.onReceiveValue(value == null ? null : new Uri[] { value });
				}
			}, acceptType, capture);
			return true;
		}
	}
}

/*
 * Hosts a remote help site in a web view built in code, with a page progress bar, the page title
 * as the screen title, and WeChat sharing once the page reports a meta title. initViews creates
 * the WeChat API handle and the web view, initWebView sets its settings, both clients and the
 * script bridge, and then the start page is loaded. After each page finishes, injected script
 * calls setSharingTitle through the bridge, which stores the title and reveals the share button;
 * the share listener then hands that title and the current URL to WXEntryActivity. Back and the
 * close text walk the web history before the screen finishes, and onDestroy tears the view down
 * and ends the process.
 */
package org.alrenor.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.alrenor.R;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.common.ShareDialog;
import org.alrenor.utils.LogUtils;
import org.alrenor.wxapi.WXEntryActivity;

public class Help extends BaseActivity implements OnClickListener {
	/**
	 * Name under which this activity is exposed to page script; the script injected in
	 * onPageFinished spells the same name out literally, so both must change together.
	 */
	private final String bridgeName = "BxNativeBridge";

	WebView webView = null;
	LinearLayout contentContainer;
	private String tag = getClass().getSimpleName();

	private TextView titleView, closeView;
	private BXProgressDialog progressDialog = null;
	private ProgressBar progressBar = null;

	private static final String storageDir = Environment
			.getExternalStorageDirectory().getAbsolutePath();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.microsite_view);

		initViews();
	}

	private IWXAPI wxApi;
	private ImageView rightImage;

	private boolean initialized = false;
	
	private ShareDialog shareDialog;
	
	private void initViews() {
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		titleView = (TextView) findViewById(R.id.title);
		rightImage = (ImageView) findViewById(R.id.right_1);
		// The share button stays hidden until setSharingTitle runs, so sharing cannot start before
		// a title is known.
		rightImage.setVisibility(View.INVISIBLE);
		rightImage.setOnClickListener(this);
		closeView = ((TextView) findViewById(R.id.tv_close));
		closeView.setText(R.string.close_web);
		closeView.setOnClickListener(this);
		contentContainer = (LinearLayout) findViewById(R.id.view_content);
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		// Created with the application context and added to the container in code rather than
		// inflated; onDestroy detaches it from the container and destroys it.
		webView = new WebView(getApplicationContext());
		webView.setLayoutParams(lp);
		contentContainer.addView(webView);
		initWebView();
		
		webView.loadUrl("http://help.school-app.example/help/phone/index.html");
	}

	@SuppressWarnings("deprecation")
	private void initWebView() {
		// Script must be on both for the pages and for the bridge call injected after each load.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		// setUserAgentString replaces the whole default user agent rather than appending to it.
		webView.getSettings().setUserAgentString("schoolapp.android.phone");
		webView.getSettings().setAllowFileAccess(true);
		// enables H5's application cache
		webView.getSettings().setAppCacheEnabled(true);
		// it's path for H5 's app cache
		String appCaceDir = this.getDir("cache", Context.MODE_PRIVATE).getPath();
		webView.getSettings().setAppCachePath(appCaceDir);

		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setBuiltInZoomControls(true);

		// On API 17 and above only methods annotated with JavascriptInterface, here
		// setSharingTitle, can be called from page script.
		webView.addJavascriptInterface(this, bridgeName);
		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {

				// At 100 the bar hides; any lower value shows it again if hidden and sets it, so a
				// new navigation brings the bar back, e.g. 30 shows it at 30 and 100 hides it.
				if (newProgress == 100) {
					progressBar.setVisibility(View.INVISIBLE);
				} else {
					if (progressBar.getVisibility() == View.INVISIBLE) {
						progressBar.setVisibility(View.VISIBLE);
					}
					progressBar.setProgress(newProgress);
				}
				super.onProgressChanged(view, newProgress);
				LogUtils.debug(tag, "onProgressChanged");
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				LogUtils.debug(tag, "onReceivedTitle:" + title);
				// Each page's document title becomes the screen title through updateTitle.
				updateTitle(title);
			}

			@Override
			public void onReceivedIcon(WebView view, Bitmap icon) {
				super.onReceivedIcon(view, icon);
				LogUtils.debug(tag, "onReceivedIcon");
			}

			@Override
			public void onCloseWindow(WebView window) {
				super.onCloseWindow(window);
				LogUtils.debug(tag, "onCloseWindow");
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				LogUtils.debug(tag, "onJsAlert");
				return super.onJsAlert(view, url, message, result);
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message,
					JsResult result) {
				LogUtils.debug(tag, "onJsConfirm");
				return super.onJsConfirm(view, url, message, result);
			}

			@Override
			public boolean onJsPrompt(WebView view, String url, String message,
					String defaultValue, JsPromptResult result) {
				LogUtils.debug(tag, "onJsPrompt");
				return super.onJsPrompt(view, url, message, defaultValue, result);
			}

			@Override
			public boolean onJsBeforeUnload(WebView view, String url,
					String message, JsResult result) {
				LogUtils.debug(tag, "onJsBeforeUnload");
				return super.onJsBeforeUnload(view, url, message, result);
			}

			@Override
			public boolean onJsTimeout() {
				LogUtils.debug(tag, "onJsTimeout");
				return super.onJsTimeout();
			}

			@Override
			@Deprecated
			public void onConsoleMessage(String message, int lineNumber,
					String sourceID) {
				LogUtils.debug(tag, "onConsoleMessage: message=" + message
						+ " , lineNumber=" + lineNumber + " , sourceID="
						+ sourceID);
				super.onConsoleMessage(message, lineNumber, sourceID);
			}

			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				LogUtils.debug(
						tag,
						"onConsoleMessage :consoleMessage="
								+ consoleMessage.message() + " , line="
								+ consoleMessage.lineNumber());
				return super.onConsoleMessage(consoleMessage);
			}

			@Override
			public void onExceededDatabaseQuota(String url,
					String databaseIdentifier, long quota,
					long estimatedDatabaseSize, long totalQuota,
					WebStorage.QuotaUpdater quotaUpdater) {
				// 数据库存储方面
				super.onExceededDatabaseQuota(url, databaseIdentifier, quota,
						estimatedDatabaseSize, totalQuota, quotaUpdater);
				LogUtils.debug(tag, "onExceededDatabaseQuota");
			}

			@Override
			public void onReachedMaxAppCacheSize(long requiredStorage,
					long quota, WebStorage.QuotaUpdater quotaUpdater) {
				super.onReachedMaxAppCacheSize(requiredStorage, quota, quotaUpdater);
				LogUtils.debug(tag, "onReachedMaxAppCacheSize");
			}

		});

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link is loaded into this same web view and true is returned, so no link is
				// handed to another app.
				view.loadUrl(url);
				LogUtils.debug(tag, "shouldOverrideUrlLoading: " + url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				LogUtils.debug(tag, "onPageFinished:==>>>" + url);
				//注入js方法
				view.loadUrl("javascript:window.BxNativeBridge.setSharingTitle(document.querySelector('meta[name=\"title\"]').getAttribute('content'));");
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				LogUtils.debug(tag, "onPageStarted:" + url);
				// Showing the view at each page start undoes the hide from onReceivedError for the
				// next navigation.
				view.setVisibility(View.VISIBLE);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				LogUtils.debug(tag, "onReceivedError errorCode=" + errorCode
						+ " description=" + description + "failingUrl="
						+ failingUrl);
				webView.setVisibility(View.INVISIBLE);
			}

		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.goback:
			// With history, back steps one page back and reveals the close text, so the user can
			// still leave in one tap; only with no history does the screen finish.
			if (webView.canGoBack()) {
				closeView.setVisibility(View.VISIBLE);
				webView.goBack();
			} else {
				finish();
			}
			break;
		case R.id.tv_close:
			finish();
			break;
		case R.id.right_1:
			// The share dialog is built on first use and reused after that.
			if (shareDialog == null) {
				shareDialog = new ShareDialog(this, shareClickListener);
			}
			shareDialog.show();
			break;
		}
	}

	private String sharingTitle;

	/**
	 * Called by the script injected when a page has loaded, with the page's meta title: the page
	 * can be shared from then on.
	 */
	@JavascriptInterface
	public void setSharingTitle(final String title) {
		// Bridge calls arrive on a WebView background thread, so the field and the button are
		// updated on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				sharingTitle = title;
				rightImage.setVisibility(View.VISIBLE);
			}
		});
	}

	/** Shares the page shown to a WeChat chat or to the moments. */
	private View.OnClickListener shareClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			shareDialog.cancel();
			Intent intent = new Intent(Help.this, WXEntryActivity.class);
			// isSend is true only for the moments button; any other button in the dialog sends
			// false.
			intent.putExtra("isSend", v.getId() == R.id.btn_wx_moments);
			intent.putExtra("title", sharingTitle);
			intent.putExtra("detailAddress", webView.getUrl());
			startActivity(intent);
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back or key code 73 walks the web history first, and returning true consumes the key;
		// with no history the history is cleared and the screen finishes, and super then also gets
		// the key.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == 73) {
			if (webView.canGoBack()) {
				closeView.setVisibility(View.VISIBLE);
				webView.goBack();

				Log.e("", "onKey keyCode=" + keyCode);
				return true;
			} else {
				webView.clearHistory();
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// The web view is detached from its container before it is destroyed, and both fields are
		// nulled afterwards.
		if (contentContainer != null) {
			contentContainer.removeAllViews();
		}

		contentContainer = null;
		if (webView != null) {
			webView.removeAllViews();
			webView.destroy();
		}
		webView = null;
		super.onDestroy();
		// The process is killed after super.onDestroy, so all state this process keeps only in
		// memory ends with this screen.
		Process.killProcess(Process.myPid());
	}

	public void updateTitle(final String text) {
		// Posts to the UI thread because the caller, onReceivedTitle, comes from the chrome
		// client.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				titleView.setText(text);
			}
		});
	}
}

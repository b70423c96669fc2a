/*
 * Hosts a school microsite in an in-app WebView. It takes a MicrositeModel from the launching
 * intent and loads its content URL or its info URL with a map of identity headers. It then loads
 * every later link itself, so those headers go only to hosts of the model's two URLs. After each
 * page finishes, injected scripts read the page's meta tags and pass them back through the
 * JavaScript bridge, whose setters act only while the volatile bridgeOpen flag set at each page
 * start allows it. The right icon then follows or unfollows the site, reloads the info page, or
 * shares to WeChat, with network work on a background executor reporting back to resultHandler.
 */
package org.alrenor.ui.school.microsite;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import org.alrenor.BxApplication;
import org.alrenor.Constants;
import org.alrenor.R;
import org.alrenor.database.BxPreferences;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.common.DeleteDialog;
import org.alrenor.ui.common.ShareDialog;
import org.alrenor.ui.guide.BoXiaoTranDialog;
import org.alrenor.ui.school.microsite.model.MicrositeModel;
import org.alrenor.utils.AESUtils;
import org.alrenor.utils.ErrorMessageManager;
import org.alrenor.utils.HexUtils;
import org.alrenor.utils.LogUtils;
import org.alrenor.utils.TimeUtils;
import org.alrenor.utils.Utils;
import org.alrenor.wxapi.WXEntryActivity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 第三方网站URL地址加载
 * 
 */
@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
public class MicrositeView extends BaseActivity implements View.OnClickListener {
	private static final String externalStorageDir = Environment
			.getExternalStorageDirectory().getAbsolutePath();
	LinearLayout contentLayout;
	WebView webView;
	private TextView titleView;
	private TextView closeView;
	private String logTag = getClass().getSimpleName();
	private BXProgressDialog progressDialog = null;
	private ProgressBar progressBar = null;

	private MicrositeModel model = null;
	private ImageView rightIcon = null;
	private DeleteDialog deleteDialog;
	// Category from the page's detail_category meta tag; "1", "2" and "3" select the right icon's
	// image and action, any other value hides the icon.
	private String detailCategory;
	// Base of the shared detail link, taken from the detail_address meta tag and cleared to empty
	// at each page finish.
	private String detailAddress;
	// Created on the first share request and reused afterwards.
	private ShareDialog shareDialog = null;
	private String sharingAddress;
	private String sharingTitle;
	private String sharingDesc;
	private String sharingIconUrl;
	private IWXAPI wxApi;
	// Headers sent with loads of the site's own pages; filled once by initExtraHeaders during
	// initViews, so its timestamps are those of activity creation.
	HashMap<String, String> extraHeaders = new HashMap<String, String>();
	// Name under which this activity appears to page scripts as window.BxNativeBridge; the scripts
	// injected in onPageFinished must use the same name.
	private final String bridgeName = "BxNativeBridge";
	private boolean loaded = false;
	/** Whether the page now shown is the site's own; only such a page may use the bridge. */
	private volatile boolean bridgeOpen = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.microsite_view);
		// initViews may finish the activity when no model was passed; the guide check still runs
		// afterwards.
		initViews();
		showGuide();
	}

	// Shows the guide overlay only while the global flag is false; the flag key is handed to the
	// dialog, and this method never writes the flag itself.
	private void showGuide() {
		String msg = getString(R.string.microsite_tarn_info);
		boolean isShow = BxPreferences.getGlobalBoolean(MicrositeView.this,
				"microsite_guide_show", false);
		LogUtils.debug(logTag, "isShow=" + isShow);
		if (!isShow) {
			Dialog tranDialog = new BoXiaoTranDialog(MicrositeView.this, msg,
					R.layout.dialog_tran_microsite, "microsite_guide_show");
			tranDialog.show();
		}

	}

	// Adds key headers and encrypted timestamp headers only when user data is loaded, then session
	// values from preferences in every case.
	private void initExtraHeaders() {
		BxApplication app = BxApplication.getInstance();

		if (app.userInfo != null && app.userInfo.getData() != null) {
			extraHeaders.put("publicKey", app.userInfo.getData().getPublicKey());
			// The two timestamp headers encrypt the same server time string, as decimal text,
			// under two different private keys and send the result hex-encoded.
			extraHeaders.put("scCurrentTimeStamp", HexUtils.toHexString(AESUtils
					.encrypt(String.valueOf(TimeUtils.getServerTime()), app.userInfo.getData().getStPrivatekey())));
			extraHeaders.put("currentTimeStamp", HexUtils.toHexString(AESUtils
					.encrypt(String.valueOf(TimeUtils.getServerTime()), app.userInfo.getData().getPrivateKey())));
			extraHeaders.put("stPublickey", app.userInfo.getData()
					.getStPublickey());
			// 名字
			if (app.userInfo.getData().getBxc_user() != null){
				try {
					// The name is URL-encoded as UTF-8 so non-ASCII characters fit in a header
					// value; if encoding fails the header is simply left out.
					extraHeaders
							.put("fullname", URLEncoder.encode(app.userInfo
									.getData().getBxc_user().getName(), "utf-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}


        // These preference-backed headers are added even when no user data exists.
        extraHeaders.put("User-Agent2", "alrenor.android.phone");
		extraHeaders.put("st",
				BxPreferences.getGlobalString(MicrositeView.this, "user_st"));
		extraHeaders.put("bt",
				BxPreferences.getGlobalString(MicrositeView.this, "user_bt"));
		extraHeaders.put("expired", BxPreferences.getGlobalString(
				MicrositeView.this, "user_expired"));
		extraHeaders.put("scUserId", BxPreferences.getGlobalString(
				MicrositeView.this, "scUserId"));
		extraHeaders.put("userId", BxPreferences.getGlobalString(
				MicrositeView.this, "userId"));
	}

	// Wires the title bar, then reads the model from the intent; with no model the activity
	// finishes before any WebView is built, so webView stays null.
	private void initViews() {
		initExtraHeaders();
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
		progressBar = (ProgressBar) MicrositeView.this
				.findViewById(R.id.progressBar);
		titleView = (TextView) MicrositeView.this.findViewById(R.id.title);

		rightIcon = (ImageView) MicrositeView.this
				.findViewById(R.id.right_1);
		// Stays hidden until a page's meta tags choose a category.
		rightIcon.setVisibility(View.INVISIBLE);

		closeView = (TextView) MicrositeView.this
				.findViewById(R.id.tv_close);
		closeView.setText(R.string.close_web);
		closeView.setOnClickListener(this);

		model = (MicrositeModel) getIntent().getSerializableExtra("model");
		if (model == null) {
			this.finish();
		} else {
			boolean isGoList = getIntent().getBooleanExtra("goList", false);

			contentLayout = (LinearLayout) MicrositeView.this
					.findViewById(R.id.view_content);

			// -1 for both sides is MATCH_PARENT, so the WebView fills view_content.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -1);
			// The WebView is built in code from the application context and added to the layout;
			// onDestroy detaches and destroys it.
			webView = new WebView(getApplicationContext());
			webView.setLayoutParams(lp);
			contentLayout.addView(webView);
			initWebView();

			// goList true opens the content list, otherwise the info page; both requests carry the
			// identity headers.
			webView.loadUrl(isGoList ? model.getSiteContentUrl() : model
					.getSiteInfoUrl(), extraHeaders);
		}

	}

	// JavaScript must be on for the bridge and for the meta-tag scripts; the app cache lives in
	// the app's private cache directory.
	private void initWebView() {
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.getSettings().setUserAgentString("alrenor.android.phone");
        webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setAppCacheEnabled(true);
		String appCaceDir = getDir("cache", Context.MODE_PRIVATE).getPath();
		webView.getSettings().setAppCachePath(appCaceDir);

		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setBuiltInZoomControls(true);
		// Exposes this activity's @JavascriptInterface methods to every page loaded; each meta
		// setter checks bridgeOpen before acting.
		webView.addJavascriptInterface(this, bridgeName);

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// At 100 the bar hides; any lower value shows it again, so a new load after a
				// finished one brings the bar back.
				if (newProgress == 100) {
					progressBar.setVisibility(View.INVISIBLE);
				} else {
					if (progressBar.getVisibility() == View.INVISIBLE) {
						progressBar.setVisibility(View.VISIBLE);
					}
					progressBar.setProgress(newProgress);
				}
				super.onProgressChanged(view, newProgress);
				LogUtils.debug(logTag, "onProgressChanged");
			}

			/***
			 * 方法可以用来接收网页的标题
			 */
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				LogUtils.debug(logTag, "onReceivedTitle:" + title);
				// Goes through setBxTitle so the title view is changed on the UI thread.
				setBxTitle(title);
			}

			@Override
			public void onReceivedIcon(WebView view, Bitmap icon) {
				super.onReceivedIcon(view, icon);
				LogUtils.debug(logTag, "onReceivedIcon");
			}

			@Override
			public void onCloseWindow(WebView window) {
				super.onCloseWindow(window);
				LogUtils.debug(logTag, "onCloseWindow");
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				LogUtils.debug(logTag, "onJsAlert");
				return super.onJsAlert(view, url, message, result);
			}

			@Override
			public boolean onJsConfirm(WebView view, String url,
					String message, JsResult result) {
				LogUtils.debug(logTag, "onJsConfirm");
				return super.onJsConfirm(view, url, message, result);
			}

			@Override
			public boolean onJsPrompt(WebView view, String url, String message,
					String defaultValue, JsPromptResult result) {
				LogUtils.debug(logTag, "onJsPrompt");
				return super.onJsPrompt(view, url, message, defaultValue,
						result);
			}

			@Override
			public boolean onJsBeforeUnload(WebView view, String url,
					String message, JsResult result) {
				LogUtils.debug(logTag, "onJsBeforeUnload");
				return super.onJsBeforeUnload(view, url, message, result);
			}

			@Override
			public boolean onJsTimeout() {
				LogUtils.debug(logTag, "onJsTimeout");
				return super.onJsTimeout();
			}

			@Override
			@Deprecated
			public void onConsoleMessage(String message, int lineNumber,
					String sourceID) {
				LogUtils
						.debug(logTag, "onConsoleMessage: message=" + message
								+ " , lineNumber=" + lineNumber + " , sourceID="
								+ sourceID);
				super.onConsoleMessage(message, lineNumber, sourceID);
			}

			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				LogUtils.debug(logTag,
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
				super.onExceededDatabaseQuota(url, databaseIdentifier, quota,
						estimatedDatabaseSize, totalQuota, quotaUpdater);
				LogUtils.debug(logTag, "onExceededDatabaseQuota");
			}

			@Override
			public void onReachedMaxAppCacheSize(long requiredStorage,
					long quota, WebStorage.QuotaUpdater quotaUpdater) {
				super.onReachedMaxAppCacheSize(requiredStorage, quota,
						quotaUpdater);
				LogUtils.debug(logTag, "onReachedMaxAppCacheSize");
			}
		});

		webView.setWebViewClient(new WebViewClient() {
			// Loads every link in this WebView and returns true; only links whose host matches one
			// of the site's hosts carry extraHeaders, all others load without them.
			@Override
			public boolean shouldOverrideUrlLoading(final WebView view,
					final String url) {
				if (isSiteUrl(url)) {
					view.loadUrl(url, extraHeaders);
				} else {
					view.loadUrl(url);
				}
				LogUtils.debug(logTag, "shouldOverrideUrlLoading: " + url);
				return true;
			}

			// Each injected script reads one meta tag and hands its content to the matching bridge
			// setter. If a tag is absent, querySelector yields null and the script throws before
			// calling the setter, so that field keeps its value from an earlier page.
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				LogUtils.debug(logTag, "onPageFinished:==>>>" + url);
				view.loadUrl("javascript:window."
						+ bridgeName
						+ ".setDetailCategory(document.querySelector('meta[name=\"detail_category\"]').getAttribute('content'));");
				// Cleared before its setter runs, so a page without a detail_address tag leaves an
				// empty base for the shared link.
				detailAddress = "";
				view.loadUrl("javascript:window."
						+ bridgeName
						+ ".setDetailAddress(document.querySelector('meta[name=\"detail_address\"]').getAttribute('content'));");

				view.loadUrl("javascript:window."
						+ bridgeName
						+ ".setSharingAddress(document.querySelector('meta[name=\"sharing_address\"]').getAttribute('content'));");
				view.loadUrl("javascript:window."
						+ bridgeName
						+ ".setSharingTitle(document.querySelector('meta[name=\"title\"]').getAttribute('content'));");
				view.loadUrl("javascript:window."
						+ bridgeName
						+ ".setSharingDesc(document.querySelector('meta[name=\"description\"]').getAttribute('content'));");
				view.loadUrl("javascript:window."
						+ bridgeName
						+ ".setSharingIcon(document.querySelector('meta[name=\"icon\"]').getAttribute('content'));");
				view.loadUrl("javascript:window."
						+ bridgeName
						+ ".setViewScope(document.querySelector('meta[name=\"viewScope\"]').getAttribute('content'));");
				view.loadUrl("javascript:window."
						+ bridgeName
						+ ".showHtml(document.getElementsByTagName('html')[0].innerHTML);");
			}

			// bridgeOpen is decided here for each navigation from the host of the URL being
			// started; the view is shown again after an earlier error hid it.
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				LogUtils.debug(logTag, "onPageStarted:" + url);
				bridgeOpen = isSiteUrl(url);
				view.setVisibility(View.VISIBLE);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				LogUtils.debug(logTag, "onReceivedError errorCode="
						+ errorCode + " description=" + description
						+ "failingUrl=" + failingUrl);
				// Hides the failed page; onPageStarted shows the view on the next load.
				webView.setVisibility(View.INVISIBLE);
			}
		});
	}

	// Returns the host part of a URL, or null for a null URL or one without a host, such as a
	// relative path.
	private static String hostOf(String url) {
		if (url == null) {
			return null;
		}
		return Uri.parse(url).getHost();
	}

	// A URL counts as the site's when its host equals the host of either model URL, ignoring case,
	// so a link whose host is the info URL's host in capitals still matches. A null host or a
	// missing model gives false.
	private boolean isSiteUrl(String url) {
		String host = hostOf(url);
		if (host == null || model == null) {
			return false;
		}
		return host.equalsIgnoreCase(hostOf(model.getSiteInfoUrl()))
				|| host.equalsIgnoreCase(hostOf(model.getSiteContentUrl()));
	}

	@Override
	public void onClick(View v) {
		// goback steps back in WebView history while there is history and shows the close button;
		// with no history it finishes the activity.
		switch (v.getId()) {
		case R.id.right_1:
			handleRightAction();
			break;
		case R.id.goback:
			if (webView.canGoBack()) {
				closeView.setVisibility(View.VISIBLE);
				webView.goBack();
			} else {
				finish();
			}
			break;
		case R.id.tv_close:
			this.finish();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back, or key code 73, goes back in history when possible and consumes the event;
		// otherwise history is cleared, the activity finishes and the event still reaches super.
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
		// The WebView is removed from its parent before it is destroyed, and both references are
		// dropped.
		if (contentLayout != null)
			contentLayout.removeAllViews();
		contentLayout = null;

		if (webView != null) {
			webView.removeAllViews();
			webView.destroy();
		}
		webView = null;
		super.onDestroy();
		// Ends the whole app process after this activity is torn down, not just this screen.
		android.os.Process.killProcess(android.os.Process.myPid());

	}

	@JavascriptInterface
	public void setBxTitle(final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				titleView.setText(text);
			}
		});
	}

	// Acts on the category set by the last page. "1" asks to follow or unfollow, "2" reloads the
	// info page with headers, and "3" shows the share dialog, reshown only when not already
	// showing. Any other value does nothing.
	private void handleRightAction() {
		if ("1".equals(detailCategory)) {
			showFollowDialog();
		} else if ("2".equals(detailCategory)) {
			webView.loadUrl(model.getSiteInfoUrl(), extraHeaders);
		} else if ("3".equals(detailCategory)) {
			if (shareDialog == null) {
				shareDialog = new ShareDialog(this, shareClickListener);
				shareDialog.show();
			} else if (!shareDialog.isShowing()) {
				shareDialog.show();
			}
		}
	}

	// The dialog text follows the model's isSubscribed value: "1" offers unfollow, anything else
	// offers follow. Confirming shows the progress dialog, which resultHandler later cancels, and
	// starts the matching request.
	private void showFollowDialog() {
		progressDialog = createProgressBar(MicrositeView.this,
				getString(R.string.microsite_following));

		final boolean isFollow = "1".equals(model.getIsSubscribed());
		String s = isFollow ? getString(R.string.microsite_unfollow)
				: getString(R.string.microsite_follow);

		deleteDialog = new DeleteDialog(this, "", s, "",
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						progressDialog.show();
						deleteDialog.cancel();
						if (isFollow) {
							unsubscribe(model.getSiteId());
						} else {
							subscribe(model.getSiteId());
						}
					}
				});
		deleteDialog.show();
	}

	@JavascriptInterface
	public void setDetailCategory(final String detail_category) {
		if (!bridgeOpen) {
			return;
		}
		LogUtils.debug(logTag, "setDetailCategory detail_category==>>"
				+ detail_category);
		detailCategory = detail_category;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if ("1".equals(detailCategory)) {
					rightIcon.setImageResource(R.drawable.icon_menu);
					rightIcon.setVisibility(View.VISIBLE);
				} else if ("2".equals(detailCategory)) {
					rightIcon.setImageResource(R.drawable.icon_user);
					rightIcon.setVisibility(View.VISIBLE);
				} else if ("3".equals(detailCategory)) {
					rightIcon.setImageResource(R.drawable.icon_sharing);
					rightIcon.setVisibility(View.VISIBLE);
				} else {
					rightIcon.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	@JavascriptInterface
	public void setSharingAddress(final String address) {
		if (!bridgeOpen) {
			return;
		}
		LogUtils.debug(logTag, "setSharingAddress url==>>" + address);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				sharingAddress = address;
			}
		});
	}

	@JavascriptInterface
	public void setDetailAddress(final String address) {
		if (!bridgeOpen) {
			return;
		}
		LogUtils.debug(logTag, "setDetailAddress url==>>" + address);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				detailAddress = address;
			}
		});
	}

	@JavascriptInterface
	public void setSharingTitle(final String title) {
		if (!bridgeOpen) {
			return;
		}
		LogUtils.debug(logTag, "setSharingTitle url==>>" + title);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				sharingTitle = title;
			}
		});
	}

	@JavascriptInterface
	public void setSharingDesc(final String desc) {
		if (!bridgeOpen) {
			return;
		}
		LogUtils.debug(logTag, "setSharingDesc url==>>" + desc);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				sharingDesc = desc;
			}
		});
	}

	@JavascriptInterface
	public void setSharingIcon(final String url) {
		if (!bridgeOpen) {
			return;
		}
		LogUtils.debug(logTag, "setSharingIcon url==>>" + url);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				sharingIconUrl = url;
			}
		});
	}

	// Injected after setDetailCategory, so its result wins: "private" hides the icon, and any
	// other scope shows it even when the category had hidden it.
	@JavascriptInterface
	public void setViewScope(final String scope) {
		if (!bridgeOpen) {
			return;
		}
		LogUtils.debug("setViewScope", "scope=" + scope);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if ("private".equals(scope)) {
					rightIcon.setVisibility(View.INVISIBLE);
				} else {
					rightIcon.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	// Created with the activity on the UI thread, so its messages are handled there. 1 marks the
	// model subscribed and 2 unsubscribed, each showing a notice and setting result 15; -1 only
	// closes the progress dialog.
	public Handler resultHandler = new Handler() {
		public void handleMessage(Message msg) {
			progressDialog.cancel();
			switch (msg.what) {
			case 1:
				model.setIsSubscribed("1");
				createDialog(MicrositeView.this,
						getString(R.string.microsite_following_ok)).show();
				setResult(15);
				break;
			case 2:
				model.setIsSubscribed("0");
				createDialog(MicrositeView.this,
						getString(R.string.microsite_unfollowing_ok)).show();
				setResult(15);
				break;
			}
		}
	};

	// Sends the subscribe request on the app's task executor and reads the JSON reply. A true
	// status posts 1, while a false status or an unparsable reply shows the error dialog and posts
	// -1.
	private void subscribe(final String siteId) {
		BxApplication.getInstance().runOnTaskExecutor(new Runnable() {
			@Override
			public void run() {
				String result = BxApplication
						.getInstance()
						.getControllerNet()
						.subscribeMicrosite(siteId);
				JSONObject jso = null;
				try {
					jso = new JSONObject(result);

					Message message;
					message = new Message();
					if (jso.getBoolean("status")) {
						resultHandler.sendEmptyMessage(1);
					} else {
						ErrorMessageManager.handleErrorWithDialog(
								MicrositeView.this, jso);
						resultHandler.sendEmptyMessage(-1);
					}
				} catch (JSONException e) {
					ErrorMessageManager.handleErrorWithDialog(
							MicrositeView.this, jso);
					resultHandler.sendEmptyMessage(-1);
					e.printStackTrace();
				}
			}
		});
	}

	// Mirrors subscribe, but posts 2 on success.
	private void unsubscribe(final String siteId) {
		BxApplication.getInstance().runOnTaskExecutor(new Runnable() {
			@Override
			public void run() {
				String result = BxApplication
						.getInstance()
						.getControllerNet()
						.unsubscribeMicrosite(siteId);
				JSONObject jso = null;
				try {
					jso = new JSONObject(result);
					Message message;
					message = new Message();
					if (jso.getBoolean("status")) {
						resultHandler.sendEmptyMessage(2);
					} else {
						ErrorMessageManager.handleErrorWithDialog(
								MicrositeView.this, jso);
						resultHandler.sendEmptyMessage(-1);
					}
				} catch (JSONException e) {
					ErrorMessageManager.handleErrorWithDialog(
							MicrositeView.this, jso);
					resultHandler.sendEmptyMessage(-1);
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 15 is the request code shareToWeixin uses when it starts the entry activity.
		if (requestCode == 15
				&& resultCode == -10) {// 未安装微信
			createDialog(this, getString(R.string.microsite_share_no_wx)).show();
		}
	}

	// Shows a progress dialog and downloads the icon from the stored sharingIconUrl into
	// Constants.iconFile on the executor. It then starts WXEntryActivity on the UI thread with the
	// share data. A failed download is only logged, and the activity starts either way.
	private void shareToWeixin(final boolean isSend, final String title,
			final String desc, final String iconUrl) {
		progressDialog = new BXProgressDialog(this,
				getString(R.string.tip_getting_data));
		progressDialog.show();
		BxApplication.getInstance().runOnTaskExecutor(new Runnable() {
			@Override
			public void run() {

				InputStream stream = null;
				try {
					stream = new URL(sharingIconUrl).openStream();
					Utils.writeStreamToFile(Constants.iconFile, stream);
				} catch (Exception e) {
					LogUtils.debug(logTag, Log.getStackTraceString(e));
				} finally {
					if (stream != null) {
						try {
							stream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.cancel();
						Intent intent = new Intent(MicrositeView.this,
								WXEntryActivity.class);
						intent.putExtra("isSend", isSend);
						intent.putExtra("title", title);
						intent.putExtra("desc", desc);
						intent.putExtra("sharingIconUrl", iconUrl);
						intent.putExtra("siteId", model.getSiteId());
						intent.putExtra("sharingAddress", sharingAddress);
						// Appends the user's name as bxc_from, encoded by Uri.encode: with
						// detailAddress empty and the name "a b" the result is "?bxc_from=a%20b".
						String url = detailAddress
								+ "?bxc_from="
								+ Uri.encode(getBxApplication().userInfo.getData()
										.getBxc_user().getName());
						intent.putExtra("detailAddress", url);
						startActivityForResult(intent, 15);
					}
				});
			}
		});
	}

	// The friend button sends with isSend false and the moments button with true; both close the
	// share dialog first.
	View.OnClickListener shareClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_wx_friend:
				shareDialog.cancel();
				shareToWeixin(false, sharingTitle, sharingDesc, sharingIconUrl);
				break;
			case R.id.btn_wx_moments:
				shareDialog.cancel();
				shareToWeixin(true, sharingTitle, sharingDesc, sharingIconUrl);
				break;
			default:
				break;
			}
		}
	};
}

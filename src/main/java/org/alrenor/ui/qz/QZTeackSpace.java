/*
 * Hosts a web page inside a WebView that the activity builds at runtime, loading the URL passed in
 * the intent extra space_url. Before the first load it collects user keys, encrypted timestamps
 * and stored session values into requestParams. These are sent as extra HTTP headers on that load
 * and on later links to the same host. A WebChromeClient drives the progress bar and the title. A
 * WebViewClient routes link clicks, injects a script after each page and hides the view on errors.
 * The back key and the close view step back through web history or finish the activity.
 */
package org.alrenor.ui.qz;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.database.BxPreferences;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.common.ShareDialog;
import org.alrenor.utils.AESUtils;
import org.alrenor.utils.HexUtils;
import org.alrenor.utils.LogUtils;
import org.alrenor.utils.TimeUtils;

public class QZTeackSpace extends BaseActivity implements View.OnClickListener {


    WebView webView;
    LinearLayout contentLayout;

    private static final String sdCardPath = Environment
            .getExternalStorageDirectory().getAbsolutePath();
    private boolean isActive = false;
    /**
     * Name under which this activity is exposed to page scripts; the script injected in
     * onPageFinished hardcodes the same name, so both must change together.
     */
    private final String bridgeName = "BxNativeBridge";
    private String logTag = getClass().getSimpleName();
    private BXProgressDialog progressDialog = null;
    private ProgressBar progressBar = null;
    private TextView titleView;
    private TextView closeView;
    private ImageView rightView;

    /**
     * 分享Dialog
     */
    private ShareDialog shareDialog = null;
    /**
     * 请求参数
     */
    private HashMap<String, String> requestParams = new HashMap<String, String>();
    private IWXAPI wxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.microsite_view);
        initViews();
    }


    /**
     * 初始化界面
     */
    private void initViews() {
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        titleView = (TextView) findViewById(R.id.title);
        rightView = (ImageView) findViewById(R.id.right_1);
        // The right-hand header icon stays hidden; no click handling is attached to it here.
        rightView.setVisibility(View.INVISIBLE);

        // The close view finishes the activity directly through onClick; onClick and onKeyDown
        // make it visible once the user has stepped back through web history.
        closeView = (TextView) findViewById(R.id.tv_close);
        closeView.setText(R.string.close_web);
        closeView.setOnClickListener(this);
        contentLayout = (LinearLayout) findViewById(R.id.view_content);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // The WebView is built in code with the application context and placed in contentLayout,
        // which lets onDestroy detach it from the layout before destroying it.
        webView = new WebView(getApplicationContext());
        webView.setLayoutParams(lp);
        contentLayout.addView(webView);
        // Headers must be filled before the first load, and initWebView must run before loadUrl so
        // the settings, clients and bridge already apply to the initial page.
        initRequestParams();
        initWebView();
        // shouldOverrideUrlLoading rereads this same extra, so when it is missing no later link
        // gets the headers.
        String space_url=getIntent().getStringExtra("space_url");
        webView.loadUrl(space_url, requestParams);
    }

    /**
     * Fills requestParams, the extra HTTP headers for loads to the start host. Keys taken from
     * user info are added only when userInfo and its data exist; the preference-backed keys and
     * User-Agent2 are always put, whatever the login state.
     */
    private void initRequestParams() {
        BxApplication app = BxApplication.getInstance();
        if (app.userInfo != null && app.userInfo.getData() != null) {
            requestParams.put("publicKey", app
                    .userInfo.getData().getPublicKey());
            // Both timestamp headers carry the server time, AES-encrypted once with the st private
            // key and once with the private key, then hex-encoded so the bytes fit in a header
            // value. The time is read separately for each, so the two plaintexts can differ if the
            // clock moves between calls.
            requestParams.put("scCurrentTimeStamp", HexUtils.toHexString(AESUtils.encrypt(
                    String.valueOf(TimeUtils
                            .getServerTime()), app.userInfo.getData().getStPrivatekey())));
            requestParams.put("currentTimeStamp", HexUtils.toHexString(AESUtils.encrypt(
                    String.valueOf(TimeUtils
                            .getServerTime()), app.userInfo.getData().getPrivateKey())));
            requestParams.put("stPublickey", app
                    .userInfo.getData().getStPublickey());

            if (app.userInfo.getData().getBxc_user() != null) {
                try {
                    // The name is URL-encoded as UTF-8 so non-ASCII characters travel as percent
                    // escapes in the header; if encoding throws, the fullname header is simply
                    // left out.
                    requestParams.put("fullname", URLEncoder
                            .encode(
                                    app.userInfo.getData()
                                            .getBxc_user().getName(),
                                    "utf-8")
                    );
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        // A custom header carrying the same client identifier that initWebView sets as the whole
        // user agent string.
        requestParams.put("User-Agent2", "exampleapp.android.phone");
        requestParams.put("st",
                BxPreferences.getGlobalString(this, "user_st"));
        requestParams.put("bt",
                BxPreferences.getGlobalString(this, "user_bt"));
        requestParams.put("expired",
                BxPreferences.getGlobalString(this, "user_expired"));
        requestParams.put("scUserId",
                BxPreferences.getGlobalString(this, "scUserId"));
        requestParams.put("userId",
                BxPreferences.getGlobalString(this, "userId"));
    }


    @SuppressWarnings("deprecation")
    private void initWebView() {

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        // Replaces the entire default user agent with this identifier, so pages see no browser
        // details in it.
        webView.getSettings().setUserAgentString("exampleapp.android.phone");
        webView.getSettings().setAllowFileAccess(true);

        // 开启 Application Caches 功能
        webView.getSettings().setAppCacheEnabled(true);
        // The AppCache directory is a private app directory named cache, which getDir creates if
        // it is absent.
        String appCaceDir = this.getDir("cache", Context.MODE_PRIVATE)
                .getPath();
        webView.getSettings().setAppCachePath(appCaceDir);
        webView.getSettings().setUseWideViewPort(true);
        // 开启缩放
        webView.getSettings().setBuiltInZoomControls(true);

        // 外部调用时的扩展接口
        webView.addJavascriptInterface(this, bridgeName);

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the load is complete and the bar is hidden; any lower value makes it
                // visible again, so a new navigation after a finished one shows progress from its
                // first callback.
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

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                LogUtils.debug(logTag, "onReceivedTitle:" + title);

                // The page's document title becomes the header text.
                updateTitle(title);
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
                LogUtils.debug(logTag,
                        "onConsoleMessage: message=" + message
                                + " , lineNumber=" + lineNumber
                                + " , sourceID=" + sourceID);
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

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Headers go only to links whose host equals the start URL's host, compared
                // ignoring case; links to other hosts load without them. Returning true after
                // loading manually keeps every navigation inside this WebView.
                String spaceUrl = getIntent().getStringExtra("space_url");
                String startHost = spaceUrl == null ? null : Uri.parse(spaceUrl).getHost();
                if (startHost != null && startHost.equalsIgnoreCase(Uri.parse(url).getHost())) {
                    view.loadUrl(url, requestParams);
                } else {
                    view.loadUrl(url);
                }
                LogUtils.debug(logTag,
                        "shouldOverrideUrlLoading: " + url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                LogUtils.debug(logTag,
                        "onPageFinished:==>>>" + url);
                // Reads the content of the page's meta tag named title and passes it to
                // setSharingTitle on the bridge. If the page has no such tag, querySelector yields
                // null and the script stops before the call.
                view.loadUrl("javascript:window.BxNativeBridge.setSharingTitle(document.querySelector('meta[name=\"title\"]').getAttribute('content'));");
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                LogUtils.debug(logTag, "onPageStarted:" + url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                LogUtils.debug(logTag,
                        "onReceivedError errorCode=" + errorCode
                                + " description=" + description + "failingUrl="
                                + failingUrl);

                // The whole WebView is hidden on a load error, so the failed page is not shown.
                webView.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void onClick(View v) {


        switch (v.getId()) {

            // With web history, goes back and shows the close view so the user can still leave in
            // one tap; with no history it finishes the activity.
            case R.id.goback:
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
        }
    }

    /**
     * Treats the back and backslash keys the same way. With web history it goes back and consumes
     * the event. Otherwise it clears history, finishes, and still passes the key to the default
     * handler.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_BACKSLASH) {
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

        // The WebView is detached from its parent before destroy() is called, and both fields are
        // nulled so nothing later reaches the destroyed views.
        if (contentLayout != null) {
            contentLayout.removeAllViews();
        }
        contentLayout = null;

        if (webView != null) {
            webView.removeAllViews();
            webView.destroy();
        }
        webView = null;

        super.onDestroy();
        // Ends the whole app process after the activity's own teardown, so everything else the
        // process holds in memory goes with it.
        android.os.Process.killProcess(android.os.Process.myPid());
    }


    /**
     * Posts the text to the UI thread, so callers on any thread can change the header title.
     */
    public void updateTitle(final String text) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                titleView.setText(text);
            }
        });
    }


}

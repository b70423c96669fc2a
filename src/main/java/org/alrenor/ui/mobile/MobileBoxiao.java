/*
 * Hosts a web module inside an embedded XWalkView and acts as the native side of its JavaScript
 * bridge. onCreate reads the module id, title and page address from the Intent, builds the view,
 * fills a fixed set of identity headers and then loads the page, resolving relative addresses
 * against the user's site base on a background task. Pages call back through the bridge to set the
 * title, download files, start meetings, read signing data and start uploads. An upload stores its
 * type, token and URL in fields, opens a picker, and onActivityResult feeds the picked paths to
 * uploadFiles, which posts them and reports back through ibxUploadListener.
 */
package org.alrenor.ui.mobile;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelector;

import org.apache.http.Header;
import org.alrenor.BxApplication;
import org.alrenor.Constants;
import org.alrenor.R;
import org.alrenor.database.BxPreferences;
import org.alrenor.net.BxAsyncHttpClient;
import org.alrenor.net.BxTextHttpResponseHandler;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.file.BXFile;
import org.alrenor.ui.file.BXFileManager;
import org.alrenor.ui.file.LocaleFileMain;
import org.alrenor.utils.AESUtils;
import org.alrenor.utils.FileDownloader;
import org.alrenor.utils.HexUtils;
import org.alrenor.utils.LogUtils;
import org.alrenor.utils.MIMEUtils;
import org.alrenor.utils.TimeUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.XWalkCookieManager;
import org.xwalk.core.XWalkDownloadListener;
import org.xwalk.core.XWalkNavigationHistory;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkSettings;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;
import org.xwalk.core.XWalkWebResourceRequest;
import org.xwalk.core.XWalkWebResourceResponse;

import vn.tungdx.mediapicker.MediaItem;
import vn.tungdx.mediapicker.MediaOptions;
import vn.tungdx.mediapicker.activities.MediaPickerActivity;

public class MobileBoxiao extends BaseActivity implements View.OnClickListener {

    TextView titleView , closeView;
    Button reloadButton;
    LinearLayout reloadLayout;
    String title , tradeInterface;
    BxApplication app;
    String tag = "MobileBoxiao";
    LinearLayout webviewContainer = null;
    BXProgressDialog loadingDialog = null;
    String currentUrl = null;
    int moduleId = 0;
    /**
     * Must match the literal window.BxNativeBridge used in the script injected by onLoadFinished,
     * or that call finds no object.
     */
    private final String bridgeName = "BxNativeBridge";
    FileDownloader fileDownloader = null;
    /**
     * Filled once by initHeader and sent with every page this activity loads itself, both the
     * first load and same-host navigations.
     */
    HashMap<String, String> headers = new HashMap<String, String>();
    private ProgressBar progressBar = null;

    private XWalkView webView;
    private BXFileManager fileManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("mobile pid:" + android.os.Process.myPid());
        setContentView(R.layout.mobile);
        Intent i = this.getIntent();
        // The extra key is spelled "moudleId" and must match the sender; a missing extra gives
        // module 0.
        moduleId = i.getIntExtra("moudleId", 0);
        title = i.getStringExtra("title");
        tradeInterface = i.getStringExtra("tradeInterface");
        initViews();
        initHeader();
        loadPage();
        fileDownloader = new FileDownloader(this);
        loadModule();
    }

    /**
     * 生成每次加载页面时附带的请求头
     */
    void initHeader() {
        
        String stPublicKey = "";
        String scCurrentTimeStamp = "";
        String currentTimeStamp = "";
        String fullname = "";
        String schoolCode = "";
        String publicKey = "";
        String schoolId = "";
        String user_agent2 = "alrenor.android.phone";
        
        if (app.userInfo != null 
            && app.userInfo.getData() != null) {
            
            publicKey = app.userInfo.getData().getPublicKey();
            stPublicKey = app.userInfo.getData().getStPublickey();
            long stTime = TimeUtils.getServerTime();
            LogUtils.verbose(tag, "initHeader()===>>"+TimeUtils.formatDateTime(stTime));
            // The server time is encrypted twice, with the st private key and with the user's
            // private key, and each result is hex-encoded; the two values go out as
            // scCurrentTimeStamp and currentTimeStamp.
            scCurrentTimeStamp = HexUtils.toHexString(AESUtils.encrypt(String.valueOf(stTime), app.userInfo.getData().getStPrivatekey()));
            currentTimeStamp = HexUtils.toHexString(AESUtils.encrypt(String.valueOf(stTime), app.userInfo.getData().getPrivateKey()));
            
            if(app.userInfo.getData().getBxc_user() != null){
                try {
                 // URL-encoding as UTF-8 keeps non-ASCII names valid in a header; a space becomes
                 // "+". If encoding fails, fullname stays empty.
                 fullname = URLEncoder.encode(app.userInfo.getData().getBxc_user().getName(), "utf-8");
                } catch (UnsupportedEncodingException e) {
                 e.printStackTrace();
                }

                // schoolCode and schoolId are both taken from getSchoolId, so the two headers
                // always carry the same value.
                schoolCode = mApp.userInfo.getData().getBxc_user().getSchoolId();
                schoolId = mApp.userInfo.getData().getBxc_user().getSchoolId();
            }
        }
    
        // These session values come from global preferences, not from userInfo, so they are sent
        // even when userInfo is null.
        String scUserId = BxPreferences.getGlobalString(this, "scUserId");
        String st = BxPreferences.getGlobalString(this, "user_st");
        String bt = BxPreferences.getGlobalString(this, "user_bt");
        String expired = BxPreferences.getGlobalString(this, "user_expired");
        String userId = BxPreferences.getGlobalString(this, "userId");
        headers.put("scUserId", scUserId);
        headers.put("st", st);
        headers.put("stPublicKey", stPublicKey);
        headers.put("scCurrentTimeStamp", scCurrentTimeStamp);
        headers.put("User-Agent2", user_agent2);
        // Both agent headers carry the same string that initViews sets as the view's user agent.
        headers.put("User-Agent", user_agent2);
        headers.put("publicKey", publicKey);
        headers.put("currentTimeStamp", currentTimeStamp);
        headers.put("fullname", fullname);
        headers.put("bt", bt);
        headers.put("expired", expired);
        headers.put("schoolCode", schoolCode);
        headers.put("schoolId", schoolId);
        headers.put("userId", userId);
    }

    private void loadModule(){
    // The module status reset runs on the application's task executor, off the UI thread, with the
    // id read in onCreate.
    BxApplication.getInstance().runOnTaskExecutor(new Runnable() {
        @Override
        public void run() {
            BxApplication.getInstance().getSingletonManager().htmlPushTable.resetModuleStatus(moduleId);
            }
        });
    }
    
    /**
     * Any open loading dialog is dismissed before the load starts, so it never sits over the page.
     */
    private void loadUrl(String url){
        if(loadingDialog != null && loadingDialog.isShowing()){
            loadingDialog.cancel();
        }
        webView.loadUrl(url,headers);
        
    }

    @Override
    protected void onDestroy() {
        // synCookies ignores its arguments and removes all cookies, so closing this screen leaves
        // no web session behind.
        synCookies(MobileBoxiao.this, "");
        if(webviewContainer != null){
            webviewContainer.removeAllViews();
        }
        webviewContainer = null;
        if(webView!=null) {
            webView.removeAllViews();
            webView.onDestroy();
        }
        webView = null;
        super.onDestroy();
    }

    private void initViews(){
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        fileManager = BXFileManager.getInstance();
        // At most 9 files and a size limit of 0L; upload raises the size to 128 MiB for general
        // files, and onActivityResult sets it back to these values.
        fileManager.setLimits(9, 0L);

        webviewContainer = (LinearLayout)findViewById(R.id.webview_ll);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );

        webView = new XWalkView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLayoutAlgorithm(XWalkSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUserAgentString("alrenor.android.phone");
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Exposes this activity to page scripts under bridgeName; only methods marked
        // @JavascriptInterface are meant to be called from there.
        webView.addJavascriptInterface(MobileBoxiao.this, bridgeName);
        MyResourceClient webViewClient = new MyResourceClient(webView);
        webView.setResourceClient(webViewClient);

        XWalkPreferences.setValue("enable-javascript", true);
        // Remote debugging is enabled only when the app is built with FLAG_DEBUGGABLE.
        XWalkPreferences.setValue("remote-debugging", (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        webView.setUIClient(new XWalkUIClient(webView) {
            @Override
            public void openFileChooser(XWalkView view, ValueCallback<Uri> uploadFile, String acceptType, String capture) {
                super.openFileChooser(view, uploadFile, acceptType, capture);
                // The default chooser runs first, then showFileChooser keeps the callback and
                // starts a system picker whose result comes back under FILECHOOSER_RESULTCODE.
                showFileChooser(uploadFile);
            }

            @Override
            public void onReceivedTitle(XWalkView view, String title) {
                super.onReceivedTitle(view, title);
            }
        });

        webView.setDownloadListener(new XWalkDownloadListener(this) {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                LogUtils.verbose("onDownloadStart", "url=" + url
                        + " userAgent=" + userAgent + " contentDisposition="
                        + contentDisposition + " mimetype=" + mimetype + " contentLength=" + contentLength);
                // Downloads are handed to whatever app handles ACTION_VIEW for the URL; the view
                // does not download anything itself.
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        webView.setLayoutParams(lp);
        webviewContainer.addView(webView);

        reloadLayout = (LinearLayout)findViewById(R.id.llo_reload);

        titleView = (TextView)findViewById(R.id.title);
        closeView = (TextView)findViewById(R.id.tv_close);
        closeView.setText(R.string.close_web);
        closeView.setOnClickListener(this);
        titleView.setText(title);
        reloadButton = (Button)findViewById(R.id.reload);
        app = BxApplication.getInstance();
        // app is assigned here, so initHeader and loadPage, which read app, must run after
        // initViews.
        loadingDialog = app.createProgressDialog(this, this.getString(R.string.check_digital_campus_status));
    }

    public static final int FILECHOOSER_RESULTCODE = 1;
    public static final int FILECHOOSER_RESULTCODE_FOR_ANDROID_5 = 2;
    public ValueCallback<Uri> mUploadMessage;
    public ValueCallback<Uri[]> mUploadMessageForAndroid5;
    private void showFileChooser(ValueCallback<Uri> uploadMsg) {
        // The callback is kept until onActivityResult answers it once and then clears it.
        mUploadMessage = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        // Asks a system picker for openable content of this type; the chosen Uri, or null on
        // cancel, goes back to the page.
        i.setType("video/*;image/*");
        startActivityForResult(Intent.createChooser(i,"File Chooser"), FILECHOOSER_RESULTCODE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        
        // If the web history can go back, step back one page and consume the key. Otherwise clear
        // the history, finish, and still pass the key to super.
        if (keyCode == 4 || keyCode == 73) {
            if (webView.getNavigationHistory().canGoBack()) {
                // Showing the close control once the user has moved back gives a way to leave
                // without walking back through the whole history.
                this.closeView.setVisibility(View.VISIBLE);
                webView.getNavigationHistory().navigate(XWalkNavigationHistory.Direction.BACKWARD, 1);
                Log.e("", "onKey keyCode="+keyCode);
                return ret;
            }else{
                webView.getNavigationHistory().clear();
                finish();
            }
        }  
        ret = super.onKeyDown(keyCode, event);
        return ret;
    }

    private class MyResourceClient extends XWalkResourceClient {
        public MyResourceClient(XWalkView view) {
            super(view);
        }

        @Override
        public void onLoadFinished(XWalkView view, String url) {
            super.onLoadFinished(view, url);
            // After every page load, reads the content of the page's author meta tag and sends it
            // to showSource, which only logs it.
            view.loadUrl("javascript:window.BxNativeBridge.showSource(document.querySelector('meta[name=\"author\"]').getAttribute('content'));");

        }

        @Override
        public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {
            // A load error hides the page and shows the reload layout; its button runs loadPage
            // again.
            MobileBoxiao.this.webView.setVisibility(View.INVISIBLE);
            MobileBoxiao.this.reloadLayout.setVisibility(View.VISIBLE);
            if(loadingDialog != null
                    && loadingDialog.isShowing() 
                    && !isFinishing()){
                loadingDialog.cancel();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
            LogUtils.verbose("url","shouldOverrideUrlLoading url=>" + url);
            String host = Uri.parse(url).getHost();
            if (host != null && currentUrl != null && host.equalsIgnoreCase(Uri.parse(currentUrl).getHost())) {
                view.loadUrl(url,headers);
                return true;
            }
            return false;
        }

        @Override
        public XWalkWebResourceResponse shouldInterceptLoadRequest(XWalkView view, XWalkWebResourceRequest request) {
            return super.shouldInterceptLoadRequest(view, request);
        }


        @Override
        public void onProgressChanged(XWalkView view, int progressInPercent) {
            
            // The first progress report dismisses any loading dialog still showing.
            if (loadingDialog != null && loadingDialog.isShowing() && !isFinishing()){
                loadingDialog.cancel();
            }
            progressBar.setProgress(progressInPercent);
            // The bar stays visible below 100 and is hidden once the page reports 100.
            if (progressInPercent < 100) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
            }
            // These zoom steps run on every progress report, not once per page.
            webView.zoomIn();
            webView.zoomBy(0.5f);
            webView.zoomIn();
            super.onProgressChanged(view, progressInPercent);
        }

    }

    private void loadPage(){
        // An address starting with "http" is used as it is; anything else is treated as a path
        // under the user's site base.
        if(tradeInterface.startsWith("http")){
            currentUrl = tradeInterface;
            loadUrl(currentUrl);
        }else{
            // The dialog stays up while the base URL is read on the task executor; the UI thread
            // then dismisses it and loads the page or shows the reload layout.
            loadingDialog.setMessage(getString(R.string.loadingmore));
            loadingDialog.show();
            app.runOnTaskExecutor(new Thread(){
                @Override
                public void run() {
                    // currentUrl is written on the worker thread and read back on the UI thread in
                    // the Runnable posted just after.
                    currentUrl = mApp.userInfo.getData().getBxc_user().getUrl_bxq()+tradeInterface;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(loadingDialog != null && loadingDialog.isShowing()){
                                loadingDialog.cancel();
                            }
                            if(currentUrl != null){
                                loadUrl(currentUrl);
                            }else{
                                webView.setVisibility(View.INVISIBLE);
                                reloadLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.right_cancel:
            case R.id.tv_close:
                finish();
                break;
            // Same back behaviour as the hardware key: step back one page if possible, otherwise
            // finish.
            case R.id.goback:if (webView.getNavigationHistory().canGoBack()) {
                this.closeView.setVisibility(View.VISIBLE);
                webView.getNavigationHistory().navigate(XWalkNavigationHistory.Direction.BACKWARD, 1);
            } else
                finish();
            break;
            case R.id.reload:
                // Hides the error layout and runs the full loadPage again, including rebuilding
                // relative addresses.
                this.reloadLayout.setVisibility(View.INVISIBLE);
                this.webView.setVisibility(View.VISIBLE);
                loadPage();
                break;
            default:
                break;
        }
    }
    
    /**
     * 检查文件是否存在
     * @param path
     * @return
     */
    public boolean fileExists(String path){
        
        // The path is taken as relative to Constants.baseDir and simply joined to it.
        LogUtils.verbose(tag, "fileExists path="+path);
            File f = new File(Constants.baseDir+path);
            return f.exists();
    
    }
    
    public void closeWindows(){
    
        finish();
    }
    
    /**
     * url为全路径，savePath为相对路径
     * @param url
     * @param savePath
     * @param fileName
     */
    @JavascriptInterface
    @SuppressLint("JavascriptInterface") 
    public void downloadFile(String url,String savePath,String fileName){
        
        LogUtils.verbose(tag, "savePaht="+savePath+" url="+url);
        // The target is checked as well as the folder, so a fileName such as "../../x" cannot
        // leave the base directory. A null fileName makes the target the folder itself.
        String target = fileName != null ? savePath + File.separator + fileName : savePath;
        // A rejected path is only logged; the page gets no error back.
        if (!isInsideBaseDir(savePath) || !isInsideBaseDir(target)) {
            LogUtils.verbose(tag, "downloadFile rejected path="+target);
            return;
        }
        fileDownloader.download(url, Constants.baseDir+savePath, fileName);
    }

    /**
     * Turns both the base directory and the joined path into canonical paths and accepts only the
     * base itself or something under it. For example, with base /data/bx, "sub/a.txt" resolves to
     * /data/bx/sub/a.txt and passes, while "../x" resolves to /data/x and fails. The added
     * separator keeps /data/bx2 from matching /data/bx. Any IOException counts as outside.
     */
    private static boolean isInsideBaseDir(String relativePath) {
        try {
            String base = new File(Constants.baseDir).getCanonicalPath();
            String resolved = new File(Constants.baseDir + relativePath).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return resolved.equals(base) || resolved.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }
    
    /**
     * 打开相应文件
     * @param filePath
     */
    public void openFile(String filePath){
        
        LogUtils.verbose(tag, "openFile path="+filePath);
        // MIMEUtils picks the open Intent for the file under Constants.baseDir; startActivity runs
        // with whatever Intent it returns.
        Intent intent = MIMEUtils.getInstance().getOpenFileIntent(this, new File(Constants.baseDir+filePath));
        startActivity(intent);
    }
    
    /**
     * 清除所有cookies
     * @param context
     * @param url
     */
    public void synCookies(Context context, String url) {
        // The url argument is never used; every cookie the cookie manager holds is removed.
        XWalkCookieManager xm = new XWalkCookieManager();
        xm.setAcceptCookie(true);
        xm.removeAllCookie();
    }

    @JavascriptInterface
    @SuppressLint("JavascriptInterface") 
    public void setBxTitle(final String title){

        // Bridge calls do not arrive on the UI thread, so the title change is posted to it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                titleView.setText(title);
            }
        });
    }

    @JavascriptInterface
    @SuppressLint("JavascriptInterface") 
    public void showSource(String html) {
        Log.e("HTML",html + "\n\n\n");

    }

    /**
     * 开启视频会议
     * @param data
     */
    @JavascriptInterface
    @SuppressLint("JavascriptInterface") 
    public void startMeetings(final String data){

        LogUtils.debug(tag, "data======>"+data);
        // An explicit class-name Intent carries the page's data string as its Uri. Any exception,
        // such as the target app not being installed, shows a toast instead of crashing.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);  
                    i.setClassName("com.ikaiwei.unitconfmeeting", "com.ikaiwei.unitconfmeeting.MainActivity");  
                    Uri uri = Uri.parse(data);  
                    i.setData(uri);  
                    startActivity(i);
                
                } catch (Exception e) {
                    Toast.makeText(getContext(), "检查下您是否安装了视频会议", Toast.LENGTH_LONG).show();
                }
            }
        });
    }
    
    /**
     * Set by the video picker result and read again by uploadFiles, which uses only the first
     * item.
     */
    private List<MediaItem> mediaItems;

    @Override
    protected void onActivityResult(int requestCode,int resultCode, Intent intent) {  
        // Image picker results are appended to selectedImages, which chooseImages cleared before
        // opening, and the upload starts at once.
        if (requestCode == imageRequestCode && resultCode == RESULT_OK && intent != null) {  
            List<String> path = intent.getStringArrayListExtra("select_result");
            if(path != null && path.size()>0){
                for(String item: path){
                    LogUtils.verbose(getClass().getSimpleName(), "path="+item);
                }
                selectedImages.addAll(path);
                uploadFiles();
            }
        } else if(requestCode == videoRequestCode && resultCode == RESULT_OK && intent != null){
            mediaItems = MediaPickerActivity.getMediaItemSelected(intent);
            if (mediaItems != null) {
                // Only the first picked video is used; uploadFiles reads its path again from
                // mediaItems.
                mediaItems.get(0).getUriOrigin().toString();
                String path = mediaItems.get(0).getPathOrigin(this);
                LogUtils.verbose(getClass().getSimpleName(), "path="+path);
                uploadFiles();
            }
        } else if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == mUploadMessage)
                return;
            // On cancel or a missing Intent the page's callback gets null, so a pending file input
            // is still answered.
            Uri result = intent == null || resultCode != RESULT_OK ? null
                    : intent.getData();

            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        }else if(requestCode == FILECHOOSER_RESULTCODE_FOR_ANDROID_5){
            if (null == mUploadMessageForAndroid5)
                return;
            Uri result = intent == null || resultCode != RESULT_OK ? null
                    : intent.getData();
            if (result != null) {
                mUploadMessageForAndroid5.onReceiveValue(new Uri[]{result});
            } else {
                // An empty array rather than null is passed when nothing was picked.
                mUploadMessageForAndroid5.onReceiveValue(new Uri[]{});
            }
            mUploadMessageForAndroid5 = null;
        } else if(10 == requestCode && 2 == resultCode){
            BXFileManager.getInstance().setLimits( 9, 0L );
            List<BXFile> files = BXFileManager.getInstance().getSelectedFiles();
            LogUtils.verbose("", "files.size()==>"+files.size());
            for(BXFile file : files){
                // The loop stops at the first null entry, so files after it are not added.
                if(file == null)
                    break;
                LogUtils.verbose("", "getFilePath==>"+file.getFilePath());
                selectedFiles.add(file.getFilePath());
            }
            // Clearing the shared manager's selection keeps these files from carrying over into
            // the next pick.
            BXFileManager.getInstance().clearSelected();
            uploadFiles();
        }
    }
    
    String uploadType;
    String uploadToken;
    String uploadUrl;

    /**
     * 上传文件
     * @param type image, video 或其他文件
     * @param token
     * @param url
     */
    @JavascriptInterface
    @SuppressLint("JavascriptInterface") 
    public void upload(String type, String token, String url){

        // These three fields hold the upload request across the picker screen; uploadFiles reads
        // them later, and a second call before the result arrives overwrites them.
        uploadType = type;
        uploadToken = token;
        uploadUrl = url;
        LogUtils.verbose("", "upload type="+type+" url="+url);
        if("image".equals(type)){
            chooseImages();
        } else if("video".equals(type)){
            chooseVideo();
        } else{
            selectedFiles.clear();
            BXFileManager.getInstance().clearSelected();
            // General files allow up to 9 items and 128 MiB, that is 134,217,728 bytes.
            BXFileManager.getInstance().setLimits( 9, 128 *1024*1024l );
            Intent intent = new Intent(this, LocaleFileMain.class);
            startActivityForResult(intent,10);
        }
    }
    
    private final int imageRequestCode = 201;
    private final int videoRequestCode = 301;
    /**
     * Picked image paths; chooseImages clears this list before each new pick.
     */
    ArrayList<String> selectedImages = new ArrayList<>();
    /**
     * Picked general-file paths; upload clears this list before opening the file picker.
     */
    ArrayList<String> selectedFiles = new ArrayList<>();

    // 打开图片选择页面
    void chooseImages() {
        selectedImages.clear();
        // Multi-select with the camera shown and at most 9 images; results come back under
        // imageRequestCode.
        MultiImageSelector.create(this)
                .showCamera(true)
                .count(9)
                .multi()
                .start(this, imageRequestCode);
    }

    // 打开视频选择页面
    void chooseVideo() {
        MediaOptions.Builder builder = new MediaOptions.Builder();
        MediaOptions options = builder
                .selectVideo()
                .canSelectMultiVideo(false)
                .build();

        // The picker allows a single video and answers under videoRequestCode.
        if (options != null) {
            MediaPickerActivity.open(this, videoRequestCode, options);
        }
    }

    public void ibxUploadListener(final String code, final String message, final String args) {
        Log.i("log","log start.....");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each argument is turned into a quoted JavaScript string literal, so quotes or
                // newlines in the response cannot break the call; for example, a"b becomes "a\"b".
                webView.loadUrl("javascript:ibxUploadListener(" + JSONObject.quote(code) + "," + JSONObject.quote(message) + "," + JSONObject.quote(args) + ")");
            }
        });
        Log.i("log","log end.....");
    }

    @JavascriptInterface
    @SuppressLint("JavascriptInterface")
    public String requestConfig() {
        LogUtils.verbose(tag, "requestConfig()");
        String scUserId = "";
        String st = "";
        String stPublicKey = "";
        String scCurrentTimeStamp = "";
        long stTime = TimeUtils.getServerTime();
        if (app.userInfo != null
                && app.userInfo.getData() != null) {

            stPublicKey = app.userInfo.getData().getStPublickey();
            scCurrentTimeStamp = HexUtils.toHexString(AESUtils.encrypt(String.valueOf(stTime), app.userInfo.getData().getStPrivatekey()));
            scUserId = BxPreferences.getGlobalString(this, "scUserId");
            st = BxPreferences.getGlobalString(this, "user_st");
        }

        JSONObject jso = new JSONObject();
        try {
            jso.put("scUserId", scUserId);
            jso.put("st", st);
            jso.put("stPublicKey", stPublicKey);
            jso.put("scCurrentTimeStamp", scCurrentTimeStamp);
            LogUtils.verbose(tag, "requestConfig() stTime()===>>"+TimeUtils.formatDateTime(stTime));
            return jso.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only if building the JSON throws, so the page always gets valid JSON.
        return "{}";
    }
    
    // 上传所选的图片、视频或文件
    void uploadFiles(){
        // The dialog cannot be dismissed by the user and closes only when the request succeeds or
        // fails.
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage("正在上传...0%");
        dialog.setCancelable(false);
        RequestParams params = new RequestParams();
        // The type given to upload is sent as mediaType so the server can tell images, video and
        // other files apart.
        params.put("mediaType",uploadType);

        // Images are scaled to fit 1920 by 1080 and rewritten as JPEG at quality 100 into
        // Constants.compressDir.
        Compressor compressedImage = new Compressor(this)
                .setMaxWidth(1920).setMaxHeight(1080).setQuality(100)
                .setCompressFormat(Bitmap.CompressFormat.JPEG)
                .setDestinationDirectoryPath(Constants.compressDir);

        int i = 0;
        try {
            if("image".equals(uploadType)){

                for(String path : selectedImages){

                    // Files already in the compression folder are sent as they are rather than
                    // compressed again.
                    if(path.startsWith(Constants.compressDir)){
                        params.put("file"+i, new File(path));
                    }else{
                        File file = compressedImage.compressToFile(new File(path));
                        // Image and general-file parts are numbered file0, file1 and so on in pick
                        // order, while a video goes as a single part named "file".
                        params.put("file"+i, file);
                    }
                    i++;
                }
            }else if("video".equals(uploadType)){
                String path = mediaItems.get(0).getPathOrigin(this);
                params.put("file", new File(path));
            } else {

                for (String path : selectedFiles) {
                    LogUtils.verbose("", "path===>>>" + path);
                    LogUtils.verbose("", "exists path===>>>" + new File(path).exists());
                    params.put("file" + (i++), new File(path));
                }
            }
        }catch (Exception e){
            // An error while building the parts is only printed, and the request still goes out
            // with the parts added before it.
            e.printStackTrace();
        }

        BxAsyncHttpClient client = new BxAsyncHttpClient();
        // The page's token is sent as a header alongside the client's session headers.
        client.addHeader("token", uploadToken);
        client.addSessionHeaders();
        dialog.show();
        client.post(this, uploadUrl, params, new BxTextHttpResponseHandler() {

            int lastProgress = 0;

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                super.onSuccess(statusCode, headers, responseString);
                dialog.cancel();
                // Success reports code "0" with the response body as args; failure reports "-1"
                // with the body as the message.
                ibxUploadListener("0","",responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                dialog.cancel();
                ibxUploadListener("-1",responseString,"");
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                super.onProgress(bytesWritten, totalSize);
                // Percent of bytes sent, for example 512 of 2048 gives 25. lastProgress only
                // grows, so the message never moves backwards.
                int count = (int)(bytesWritten * 1.0 /totalSize* 100);
                if(count > lastProgress){
                    lastProgress = count;
                    dialog.setMessage("正在上传..."+lastProgress+"%");
                }
            }
        });
    }
}

/*
 * Base activity that registers each screen with the crash reporter and the app-wide AppManager
 * list. It also caches the application and ControllerNet singletons, and asks for camera, storage,
 * internet and audio permissions when any of them is missing. Subclasses use its dialog and toast
 * helpers and hand AsyncTasks to putAsyncTask, which starts and records them so onDestroy can
 * cancel them all. openOrDownloadFile opens a cached attachment or downloads it into
 * Constants.downloadDir under an md5-prefixed name. On Android 8.0 exactly, a translucent or
 * floating activity has its declared orientation cleared through reflection before super.onCreate.
 */
package org.alrenor.support;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.pgyersdk.crash.PgyCrashManager;
import com.pgyersdk.feedback.PgyFeedbackShakeManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.alrenor.AppManager;
import org.alrenor.BxApplication;
import org.alrenor.Constants;
import org.alrenor.R;
import org.alrenor.model.BaseError;
import org.alrenor.model.FileBean;
import org.alrenor.model.UserInfo;
import org.alrenor.net.BxAsyncHttpClient;
import org.alrenor.net.ControllerNet;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.common.DoubleButtonDialog;
import org.alrenor.ui.common.SingleButtonDialog;
import org.alrenor.utils.JsonTools;
import org.alrenor.utils.LogUtils;
import org.alrenor.utils.MIMEUtils;
import org.alrenor.utils.Utils;

public class BaseActivity extends Activity implements IActivitySupport {
    public BxApplication mApp;
    public ControllerNet controlerNet;
    /**
     * Tasks started through putAsyncTask; onDestroy cancels each one and clears the list.
     */
    public List<AsyncTask<Void, Integer, Integer>> mAsyncTasks = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // android 8.0 透明或浮动的Activity重置屏幕方向
        if (android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.O && isTranslucentOrFloating()) {
            // Must run before super.onCreate, because on Android 8.0 Activity.onCreate rejects a
            // fixed orientation on translucent or floating activities.
            resetScreenOrientation();
        }
        super.onCreate(savedInstanceState);
        PgyCrashManager.register(this);//bug收集
        AppManager.getInstance().addActivity(this);
        mApp = BxApplication.getInstance();
        controlerNet = ControllerNet.getInstance();
        // All four permissions are requested together whenever any one is missing.
        if (!hasRequiredPermissions()) {
            requestRequiredPermissions();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        System.gc();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels every task recorded by putAsyncTask, then removes this activity from the
        // AppManager list it joined in onCreate.
        clearAsyncTask();
        AppManager.getInstance().removeActivity(this);
    }

    @Override
    public Dialog createDialog(Activity cxt, String msg) {
        // The default dialog uses the success icon, with no click listener and no custom button
        // text.
        return new SingleButtonDialog(cxt, msg, R.drawable.succ, null, null);
    }

    public Dialog createDialog(Activity cxt, String msg, int imgId,
                               View.OnClickListener okListener, String okTxt) {
        return new SingleButtonDialog(cxt, msg, imgId, okListener, okTxt);
    }

    public Dialog createDialog(Activity cxt, String msg, int imgId) {
        return new SingleButtonDialog(cxt, msg, imgId, null, null);
    }


    public DoubleButtonDialog createDoubleBtnDialog(Activity cxt, String msg, int imgId, android.view.View.OnClickListener cancelListener, android.view.View.OnClickListener okListener) {
        // DoubleButtonDialog takes okListener before cancelListener, while this method takes
        // cancelListener first, so the two are swapped on the way through.
        return new DoubleButtonDialog(cxt, msg, imgId, okListener, cancelListener, null);
    }

    public DoubleButtonDialog createDoubleBtnDialog(Activity cxt, String msg, int imgId, android.view.View.OnClickListener cancelListener, android.view.View.OnClickListener okListener, String okTxt) {
        // Same argument swap as the overload above, plus custom text for the OK button.
        return new DoubleButtonDialog(cxt, msg, imgId, okListener, cancelListener, okTxt);
    }

    public BXProgressDialog createProgressBar(Context context, String msg, BXProgressDialog.BXPDCancelCallBack listener) {
        return new BXProgressDialog(context, msg, listener);
    }

    @Override
    public BXProgressDialog createProgressBar(Context context, String msg) {
        return new BXProgressDialog(context, msg);
    }

    public void showToast(int msgID) {
        Toast.makeText(this, getString(msgID), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void putAsyncTask(AsyncTask<Void, Integer, Integer> asyncTask) {
        // execute() returns the same task, so the list records the running task; execute throws
        // for a task that was already started, and then nothing is added.
        this.mAsyncTasks.add(asyncTask.execute());
    }

    public void clearAsyncTask() {
        for (final AsyncTask<Void, Integer, Integer> asyncTask : mAsyncTasks) {
            // cancel(true) also interrupts a running worker thread; tasks already cancelled are
            // skipped, and clearing the list afterwards makes a repeat call do nothing.
            if (asyncTask != null && !asyncTask.isCancelled()) {
                asyncTask.cancel(true);
            }
        }
        mAsyncTasks.clear();
    }

    @Override
    public BxApplication getBxApplication() {
        return mApp;
    }

    @Override
    public ControllerNet getControllerNet() {
        return controlerNet;
    }

    /**
     * 显示长的提示文字
     */
    public void showLongToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * 显示提示文字
     */
    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public void stopService() {
    }

    public void startService() {
    }

    public boolean validateInternet() {
        return false;
    }

    public boolean hasInternetConnected() {
        return false;
    }

    public void isExit() {

    }

    public boolean hasLocationGPS() {
        return false;
    }

    public boolean hasLocationNetWork() {
        return false;
    }

    public void checkMemoryCard() {

    }

    @Override
    public Activity getContext() {
        return this;
    }

    public UserInfo getUserInfo() {
        return mApp.userInfo;
    }

    /**
     * Shows the message parsed from a JSON error body when it is non-empty; otherwise shows the
     * raw response, for example a plain-text server reply.
     */
    public void showErrorToast(String response) {
        BaseError error = JsonTools.jsonToBaseError(response);
        if (error != null && !TextUtils.isEmpty(error.getMessage())) {
            Toast.makeText(this, error.getMessage(), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, response, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same choice of text as showErrorToast, shown in a single-button dialog with no listener
     * instead of a toast.
     */
    public void showErrorDialog(String response) {
        BaseError error = JsonTools.jsonToBaseError(response);
        if (error != null && !TextUtils.isEmpty(error.getMessage())) {
            new SingleButtonDialog(this, error.getMessage(), -1, null, null)
                    .show();
        } else {
            new SingleButtonDialog(this, response, -1, null, null).show();
        }
    }

    /**
     * The local name is the md5 of the URL, an underscore, then the bean's name, so the same name
     * from URLs with different md5 values gives different files. An existing file is opened with
     * its MIME-based open intent. Otherwise the parent directory is created if needed, and the URL
     * is downloaded to a temporary file and copied to destFile.
     */
    public void openOrDownloadFile(FileBean bean, final BXProgressDialog progressDialog, final View download, final View loaded) {
        String md5 = Utils.getMd5(bean.getUrl());
        final File destFile = new File(Constants.downloadDir + md5 + "_" +
                bean.getName());
        // A name whose resolved path lands outside downloadDir, for example through ../ segments,
        // is refused and only logged.
        if (!isInsideDirectory(destFile, Constants.downloadDir)) {
            Log.e("BaseActivity", "Invalid file name " + bean.getName());
            return;
        }
        // An existing file is taken as complete, since failed copies are deleted in onSuccess.
        if (destFile.exists()) {
            Intent intent = MIMEUtils.getInstance().getOpenFileIntent(this,
                    destFile);
            try {
                startActivity(intent);
            } catch (Exception ex) {
                LogUtils.debug("", Log.getStackTraceString(ex));
                Toast.makeText(this,
                        getString(R.string.attach_open_err),
                        Toast.LENGTH_SHORT).show();
            }
        } else if (!destFile.getParentFile().isDirectory() && !destFile.getParentFile().mkdirs()) {
            Log.e("BaseActivity", "Unable to create directory " + destFile);
        } else {
            Toast.makeText(getApplicationContext(), "开始下载", Toast.LENGTH_SHORT).show();
            BxAsyncHttpClient client = new BxAsyncHttpClient();
            client.addHeaders();
            // Response callbacks are delivered on the thread that created the handler, here the UI
            // thread, which lets them touch the dialog and views.
            client.get(bean.getUrl(), new FileAsyncHttpResponseHandler(this) {

                @Override
                public void onStart() {
                    super.onStart();
                    if (progressDialog != null) {
                        progressDialog.show();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File srcFile) {
                    if (progressDialog != null) {
                        progressDialog.cancel();
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, File srcFile) {
                    if (progressDialog != null) {
                        progressDialog.cancel();
                    }
                    InputStream inputStream = null;
                    OutputStream outputStream = null;
                    // Becomes true only after the whole stream is written; a failed close resets
                    // it to false.
                    boolean copied = false;
                    try {
                        inputStream = new FileInputStream(srcFile);
                        outputStream = new FileOutputStream(destFile);
                        // 开始复制文件
                        byte[] buffer = new byte[1024];
                        int byteread;
                        while ((byteread = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, byteread);
                        }
                        copied = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtils.verbose("", e.getMessage());
                    } finally {
                        try {
                            if (outputStream != null)
                                outputStream.close();
                            if (inputStream != null)
                                inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            copied = false;
                        }
                    }
                    // The temporary download is removed in every outcome, and a partial destFile
                    // is deleted too, so the exists() check above does not open it later.
                    srcFile.delete();
                    if (!copied) {
                        destFile.delete();
                        return;
                    }
                    // The download and loaded views are swapped only after a complete copy.
                    if (download != null) {
                        download.setVisibility(View.GONE);
                    }
                    if (loaded != null) {
                        loaded.setVisibility(View.VISIBLE);
                    }
                    Toast.makeText(getApplicationContext(), "下载完成", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onProgress(long bytesWritten, long totalSize) {
                    super.onProgress(bytesWritten, totalSize);
                    // Percentage of bytes received; for example 512 of 2048 bytes gives 0.25 × 100
                    // = 25.
                    int progress = (int) (((double) bytesWritten / totalSize) * 100);
                    if (progressDialog != null) {
                        progressDialog.setProgress(progress);
                    }
                }
            });
        }
    }

    /**
     * Canonicalizes both paths, which resolves .. segments and symbolic links, then requires the
     * file path to start with the base plus a trailing separator. Because of the separator, a
     * sibling such as /data/dl2 does not match the base /data/dl. An IOException during
     * canonicalization counts as outside.
     */
    private static boolean isInsideDirectory(File file, String baseDir) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected void onPause() {
        // Shake-to-feedback is active only while this activity is in the foreground, registered in
        // onResume and removed in onPause.
        PgyFeedbackShakeManager.unregister();
        super.onPause();
    }

    @Override
    protected void onResume() {
        PgyFeedbackShakeManager.register(this, false);
        super.onResume();
    }

    //android 6.0检查动态权限
    private boolean hasRequiredPermissions() {
        // All four must be granted; before Android 6.0 permissions are granted at install time, so
        // this is true there.
        boolean camera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        boolean storage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        boolean internet = ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED;
        boolean audio = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        return camera && storage && internet && audio;
    }

    //android 6.0请求动态权限
    private void requestRequiredPermissions() {
        // Request code 300 is the one onRequestPermissionsResult matches below.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET,
                        Manifest.permission.RECORD_AUDIO}, 300);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // No result, granted or denied, triggers any action here.
        switch (requestCode) {
            case 300: {
                break;
            }
            default:
                break;
        }
    }

    /**
     * android 8.0 透明主题的Activity重置屏幕方向
     */
    private boolean resetScreenOrientation() {
        // Writes SCREEN_ORIENTATION_UNSPECIFIED into Activity's private mActivityInfo through
        // reflection; returns false, leaving the orientation unchanged, if the field cannot be
        // found or accessed.
        boolean result = true;
        try {
            Field field = Activity.class.getDeclaredField("mActivityInfo");
            field.setAccessible(true);
            ActivityInfo old = (ActivityInfo) field.get(this);
            old.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            field.setAccessible(false);
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }


    private boolean isTranslucentOrFloating() {
        // Reads this theme's attributes through the internal Window styleable and passes them to
        // the hidden ActivityInfo.isTranslucentOrFloating; any reflection failure leaves the
        // answer false, so no orientation reset happens.
        boolean isTranslucentOrFloating = false;
        try {
            int[] styleableRes = (int[]) Class.forName("com.android.internal.R$styleable").getField("Window").get(null);
            final TypedArray ta = obtainStyledAttributes(styleableRes);
            Method m = ActivityInfo.class.getMethod("isTranslucentOrFloating", TypedArray.class);
            m.setAccessible(true);
            isTranslucentOrFloating = (boolean) m.invoke(null, ta);
            m.setAccessible(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isTranslucentOrFloating;
    }
}

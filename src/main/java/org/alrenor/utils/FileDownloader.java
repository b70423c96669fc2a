/*
 * Downloads a file over HTTP to local storage while a system notification tracks the transfer and
 * its final state. The public entry points work out a target path and pass it to downloadFile.
 * downloadFile checks the shared FileDownloadManager for a running task on that path, may open an
 * existing file instead, and otherwise fetches on a new thread. downloadIMFile instead fetches on
 * the calling thread and reports to an IMFileDownLoadListener. Both fetch methods send session
 * headers, copy the body in 10 KB chunks and call updateProgress per chunk, while onDownloadError
 * rewrites the notification for failure. The builder, notification and id are instance fields that
 * each download overwrites, so one instance serves one download at a time.
 */
package org.alrenor.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.controller.FileDownloadManager;
import org.alrenor.database.BxPreferences;
import org.alrenor.model.FileDownloadTask;
import org.alrenor.ui.im.model.IMMessage;

public class FileDownloader {

    private BxApplication app;
    private NotificationManager notificationManager;
    private FileDownloadManager downloadManager;
    /**
     * Last built notification; the legacy branches repost this object itself, and onDownloadError
     * edits its contentView in place before the final post.
     */
    Notification notification;

    /**
     * 通知id，取下载地址的hashCode
     */
    private int notificationId;

    /**
     * Size of each read; with the 10 ms sleep after every chunk, a 5 MB file needs at least 512
     * reads and so over 5 s of sleeping alone.
     */
    private final int bufferSize = 10 * 1024;
    /**
     * Shared by the caller, the worker thread and the main-thread Runnable; downloadFile creates
     * it before starting the thread, and the worker may replace it on the legacy success path.
     */
    private NotificationCompat.Builder builder;
    /**
     * When set, downloadFile skips the open-existing-file shortcut, launches the file's open
     * intent after success and cancels the notification instead of showing a finished state.
     */
    private boolean isApk;
    private final String logTag = "FileDownloader";

    /**
     * 4.0以前的通知栏样式不一样
     */
    private boolean isLegacyNotification;
    /**
     * Only built on devices below API 14, from the download_notification_remoteview layout; on
     * newer devices it stays null.
     */
    RemoteViews remoteViews;

    /**
     * View ids inside that layout, through which onDownloadError and updateProgress edit the
     * legacy notification's contentView; they stay 0 on newer devices.
     */
    int titleViewId;
    int textViewId;
    int timeViewId;
    int progressViewId;

    /**
     * Looks up the application singletons once and decides the notification style from the running
     * SDK level, which stays fixed for the instance's lifetime.
     */
    public FileDownloader(Context act, boolean isAPK) {
        isApk = isAPK;
        app = BxApplication.getInstance();
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        downloadManager = FileDownloadManager.getInstance();
        isLegacyNotification = Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;

        if (isLegacyNotification) {
            int layoutId = R.layout.download_notification_remoteview;
            remoteViews = new RemoteViews(act.getPackageName(), layoutId);
            titleViewId = R.id.title;
            textViewId = R.id.text;
            timeViewId = R.id.time;
            progressViewId = R.id.progress;
        }
    }

    /**
     * Read by whichever thread runs the fetch when it reports, which for downloadFile is its own
     * worker thread, so set it before starting a download.
     */
    public void setFileDownLoadListener(FileDownLoadListener listener) {
        this.fileDownLoadListener = listener;
    }

    /**
     * Receives the same percentage the notification shows, once per chunk read, on the fetching
     * thread.
     */
    public void setProgressListener(DownLoadProgressListener listener) {
        this.progressListener = listener;
    }

    public FileDownloader(Context act) {
        this(act, false);
    }

    /**
     * Always passes checkExist true, so an existing file at savedDir/savedFileName is opened
     * instead of fetched again unless the instance was built for an APK.
     */
    public void download(final String fileUrl, String savedDir, final String savedFileName) {

        downloadFile(fileUrl, savedDir, savedFileName, true);
    }

    /**
     * Unlike downloadFile this fetches on the calling thread, so it must be called off the main
     * thread, where Android rejects network access; the listener runs on that same thread and only
     * the final notification update is posted to the main thread.
     */
    public void downloadIMFile(final IMMessage msg, IMFileDownLoadListener IMListener) {
        if (!FileUtils.isSdCardMounted()) {
            app.showToast(R.string.SDCardNotMounted);
            return;
        }

        final String fileUrl = msg.bxFile.getUrl();
        // The same URL always gives the same id, so a repeated download replaces the earlier
        // notification rather than adding another.
        notificationId = fileUrl.hashCode();
        app.showToast(R.string.startloading);
        String filePath=msg.bxFile.getFilePath();
        // Built before the file exists; tapping the notification later opens whatever is at
        // filePath through the intent MIMEUtils chooses for it.
        final Intent openIntent = MIMEUtils.getInstance().getOpenFileIntent(app,new File(filePath.toString()));
        PendingIntent pi = PendingIntent
                .getActivity(app, 0, openIntent, Intent.FLAG_ACTIVITY_NEW_TASK);

        builder = createNotificationBuilder(app, notificationManager)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(app.getString(R.string.downloading))
                .setContentText(msg.bxFile.getFileName())
                .setAutoCancel(true)
                .setContentIntent(pi);
        notification = builder.build();
        notificationManager.notify(notificationId, notification);
        try {
            // The directory is cut at the last separator; a path with no separator makes
            // lastIndexOf return -1, substring throw, and the catch below report failure.
            String savedDir=filePath.substring(0,filePath.lastIndexOf(File.separator));
            File saveFile = new File(savedDir);
            saveFile.mkdirs();

            // fetchToPath returns false for a non-200 status, a missing or zero Content-Length, or
            // any caught exception.
            boolean result=fetchToPath(fileUrl, filePath.toString());
            if (result) {
                app.showToast(R.string.downloadFileSucc);
                // Only the newer-style branch of the posted Runnable reads this fresh builder; on
                // legacy devices the original downloading notification is reposted.
                builder = createNotificationBuilder(app, notificationManager)
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentTitle(app.getString(R.string.downloadFileSucc))
                        .setAutoCancel(true);
                if (IMListener != null) {
                    IMListener.onDownloadSucceeded(msg);
                }
            } else {
                app.showToast(R.string.downloadErr);
                if (IMListener != null) {
                    IMListener.onDownloadFailed(msg);
                }
            }
            // Both outcomes end by reposting under notificationId on the main thread; on failure
            // builder still holds the downloading content unless onDownloadError changed it.
            app.postToMain(new Runnable() {

                @Override
                public void run() {
                    if (!isLegacyNotification) {
                        notificationManager.notify(notificationId, builder.build());
                    } else {
                        notificationManager.notify(notificationId, notification);
                    }
                }
            });

        } catch (Exception ex) {
            //remove file from disk
            File tmpFile = new File(filePath.toString());
            // Removes a partial file so that a later existence check does not take it for a
            // finished download.
            if (tmpFile.exists()) {
                tmpFile.delete();
            }
            LogUtils.verbose(logTag, ex.toString());
            app.showToast(R.string.downloadErr);
            if (IMListener != null) {
                IMListener.onDownloadFailed(msg);
            }
        }
    }

    /**
     * checkExist lets downloadToFile force a fresh fetch; when FileDownloadManager already reports
     * a running task for the same full path, the method returns with no toast, notification or
     * callback.
     */
    private void downloadFile(final String fileUrl, final String savedDir, final String savedFileName, boolean checkExist) {
        StringBuilder filePath = new StringBuilder();
        try {
            // The path is savedDir, a separator and the name; a failure creating the parent folder
            // is only logged, and the running-task check still follows.
            filePath.append(savedDir).append(File.separator).append(savedFileName);
            File parentFolder=new File(filePath.toString()).getParentFile();
            parentFolder.mkdirs();
        } catch (Exception ex) {
            LogUtils.debug(logTag, Log.getStackTraceString(ex));
        }

        // Keyed by the joined path string, so the same URL saved to two paths can run twice, but
        // two calls for one path cannot.
        boolean isloading=downloadManager.isTaskRunning(filePath.toString());
        LogUtils.info(logTag,"isloading:"+isloading);
        if(!isloading) {
            if(!isApk) {
                if (checkExist) {
                    File file = new File(filePath.toString());
                    // If opening fails, for example because no app handles the type, a toast is
                    // shown and nothing is downloaded.
                    if (file != null && file.exists()) {
                        Intent i = MIMEUtils.getInstance().getOpenFileIntent(app, new File(filePath.toString()));
                        try {
                            app.startActivity(i);
                        } catch (Exception ex) {
                            app.showToast(R.string.attach_open_err);
                            LogUtils.debug(logTag, Log.getStackTraceString(ex));
                        }
                        return;
                    }
                }
            }

            // Set only after the early returns, so an ignored or opened-in-place call leaves the
            // previous download's id in place.
            notificationId = fileUrl.hashCode();

            app.showToast(savedFileName + " 正在下载");

            builder = createNotificationBuilder(app, notificationManager)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setContentTitle(app.getString(R.string.downloading))
                    .setContentText(savedFileName)
                    .setAutoCancel(true);
            notification = builder.build();
            notificationManager.notify(notificationId, notification);
            // The worker reads builder, notification, notificationId and the listeners when it
            // reaches them, so starting another download on this instance meanwhile redirects its
            // updates.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        File saveFile = new File(savedDir);
                        saveFile.mkdirs();

                        // fetchToFile registers the path as loading before connecting; this thread
                        // then sets it to loaded or loadErr.
                        boolean result = fetchToFile(fileUrl,savedDir, savedFileName);
                        if (result) {
                            //设置下载完成flag
                            downloadManager.setTaskStatus(filePath.toString(), FileDownloadTask.Status.loaded);

                            app.showToast(savedFileName + " 下载完成");

                            if (fileDownLoadListener != null) {
                                fileDownLoadListener.onSuccess(fileUrl);
                            }
                            // On newer devices the same builder is kept, so title and auto-cancel
                            // carry over while the icon, text and cleared progress bar are
                            // replaced; the notify happens in the posted Runnable below.
                            if (!isLegacyNotification) {
                                builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
                                builder.setContentText(app.getString(R.string.downloadFileSucc))
                                        .setProgress(0, 0, false);

                            } else {
                                builder = createNotificationBuilder(app, notificationManager)
                                        .setSmallIcon(android.R.drawable.stat_sys_download)
                                        .setContentTitle(app.getString(R.string.downloadFileSucc))
                                        .setContentText(savedFileName)
                                        .setAutoCancel(true);
                                notification = builder.build();
                            }
                            // APK downloads are handed straight to the intent MIMEUtils builds for
                            // the file.
                            if (isApk) {
                                Intent intent = MIMEUtils.getInstance().getOpenFileIntent(app, new File(filePath.toString()));
                                app.startActivity(intent);
                            }
                        } else {
                            //设置下载失败flag
                            downloadManager.setTaskStatus(filePath.toString(), FileDownloadTask.Status.loadErr);
                            onDownloadError();
                        }
                        // A successful APK removes its notification; every other outcome,
                        // including a failed APK, shows its final state on the main thread.
                        if (result && isApk) {
                            notificationManager.cancel(notificationId);
                        }else {
                            app.postToMain(new Runnable() {

                                @Override
                                public void run() {
                                    if (!isLegacyNotification) {
                                        notificationManager.notify(notificationId, builder.build());
                                    } else {
                                        notificationManager.notify(notificationId, notification);
                                    }
                                }
                            });
                        }
                    } catch (Exception ex) {
                        //设置下载失败flag
                        downloadManager.setTaskStatus(filePath.toString(), FileDownloadTask.Status.loadErr);

                        //remove file from disk
                        File tmpFile = new File(filePath.toString());
                        // Reached for exceptions outside fetchToFile's own catch, such as from a
                        // listener or startActivity; the file is then deleted even if it was fully
                        // written.
                        if (tmpFile.exists()) {
                            tmpFile.delete();
                        }
                        LogUtils.debug(logTag, Log.getStackTraceString(ex));
                        onDownloadError();
                    }
                }
            }).start();
        }
    }

    /**
     * From API 26 a notification must name a channel, so each call registers channel id alrenor
     * with high importance, lights and vibration and returns a builder bound to it; registering an
     * existing id again adds no second channel. Below API 26 the channel-less constructor is used,
     * and since the two branches cover every version, the result is never null.
     */
    public NotificationCompat.Builder createNotificationBuilder(
            Context context /* 上下文*/,
            NotificationManager notificationManager //notificationManager实例
            ){
         NotificationCompat.Builder mBuilder=null;
        //android版本小于8.0.0的创建builder
        if(Build.VERSION.SDK_INT <Build.VERSION_CODES.O)
        {

            mBuilder  = new NotificationCompat.Builder(context);
        }else if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.O)
        {

            //android 8.0以上要设置channel
            // The id of the channel.
            String CHANNEL_ID = "alrenor";
            // The user-visible name of the channel.
            CharSequence name = "alrenor";
            // The user-visible description of the channel.
            String Description = "alrenor";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            // Configure the notification channel.
            mChannel.setDescription(Description);
            mChannel.enableLights(true);
            mChannel.enableVibration(true);
            mChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(mChannel);
            mBuilder = new NotificationCompat.Builder(context,CHANNEL_ID);



        }



        return mBuilder;
    }

    /**
     * Failures from getDownloadDir are logged and swallowed, so the caller gets no toast,
     * notification or listener callback in that case.
     */
    public void downloadToDefaultDir(final String fileUrl, final String savedFileName) {

        try {
            download(fileUrl, FileUtils.getDownloadDir().getAbsolutePath(), savedFileName);
        } catch (Exception ex) {
            LogUtils.debug(logTag, Log.getStackTraceString(ex));
        }
    }

    /**
     * Splits the File into parent and name and passes checkExist false, so an existing file there
     * is truncated and rewritten rather than opened.
     */
    public void downloadToFile(final String fileUrl, final File file) {
        downloadFile(fileUrl, file.getParent(), file.getName(), false);
    }

    /**
     * Only changes builder or the legacy notification object in memory and posts nothing itself;
     * the failure state appears when the caller next notifies under notificationId.
     */
    private void onDownloadError() {
        app.showToast(R.string.downloadErr);
        if (fileDownLoadListener != null) {
            fileDownLoadListener.onError();
        }
        if (!isLegacyNotification) {
            builder.setContentText(app.getString(R.string.downloadErr)).setProgress(0, 0, false);
            builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
        } else {
            notification.icon = android.R.drawable.stat_sys_download_done;
            notification.contentView.setTextViewText(textViewId, app.getString(R.string.downloadErr));
            notification.contentView.setViewVisibility(progressViewId, View.GONE);
        }
    }

    /**
     * Runs on the fetching thread once per chunk. Newer devices notify every time, legacy ones
     * only at exact multiples of ten: 20 notifies, 23 does not, and a jump from 19 to 21 skips
     * that step entirely.
     */
    private void updateProgress(int progress) {
        if (progressListener != null) {
            progressListener.onProgress(progress);
        }

        if (!isLegacyNotification) {
            builder.setProgress(100, progress, false);
            notificationManager.notify(notificationId, builder.build());
        } else {
            if (progress % 10 == 0) {
                notification.contentView.setProgressBar(progressViewId, 100, progress, false);
                notificationManager.notify(notificationId, notification);
            }
        }
    }

    /**
     * Unlike fetchToPath it records a loading task for the joined path and sends a versionCode
     * header. It returns true only after a 200 response with a nonzero Content-Length has been
     * copied to end of stream and both streams closed without error.
     */
    private boolean fetchToFile(String urlStr, String path, String fileName) {
        HttpClient client;
        HttpGet get;
        HttpResponse response;
        InputStream is = null;
        FileOutputStream fos = null;
        boolean success = false;
        StringBuilder filePath = new StringBuilder();

        try {
            filePath.append(path).append(File.separator).append(fileName);
            LogUtils.verbose("保存路径：",filePath.toString());
            //新增下载任务
            downloadManager.addTask(new FileDownloadTask(filePath.toString(), FileDownloadTask.Status.loading));
            //创建HTTP
            client = new DefaultHttpClient();
            // Both values are milliseconds: 10 s to connect and at most 10 s of silence while
            // waiting for data.
            client.getParams().setParameter("http.connection.timeout", 10000)
                    .setParameter("http.socket.timeout", 10000);
            get = new HttpGet(urlStr);
            // Session headers are added only when user data is present: two separate server-time
            // readings are AES-encrypted with the two private keys and hex-encoded, and the user's
            // name is URL-encoded so that non-ASCII characters fit in a header.
            if (app.userInfo != null && app.userInfo.getData() != null) {
                get.addHeader("publicKey", app.userInfo.getData().getPublicKey());
                get.addHeader("scCurrentTimeStamp", HexUtils.toHexString(AESUtils.encrypt(
                        String.valueOf(TimeUtils.getServerTime()),
                        app.userInfo.getData().getStPrivatekey())));
                get.addHeader("currentTimeStamp", HexUtils.toHexString(AESUtils.encrypt(
                        String.valueOf(TimeUtils.getServerTime()),
                        app.userInfo.getData().getPrivateKey())));
                get.addHeader("stPublickey", app.userInfo.getData().getStPublickey());
                if (app.userInfo.getData().getBxc_user() != null) {
                    get.addHeader("fullname",
                            URLEncoder.encode(app.userInfo.getData().getBxc_user().getName()));
                }
            }
            // These stored values are sent whether or not user data is present.
            get.addHeader("st", BxPreferences.getGlobalString(app.getBaseContext(), "user_st"));
            get.addHeader("bt", BxPreferences.getGlobalString(app.getBaseContext(), "user_bt"));
            get.addHeader("expired",
                    BxPreferences.getGlobalString(app.getBaseContext(), "user_expired"));
            get.addHeader("scUserId",
                    BxPreferences.getGlobalString(app.getBaseContext(), "scUserId"));
            get.addHeader("userId",
                    BxPreferences.getGlobalString(app.getBaseContext(), "userId"));
            get.addHeader("versionCode", String.valueOf(PackageUtil.getVersionCode()));

            response = client.execute(get);
            // 判断是否成功响应
            int statusCode = response.getStatusLine().getStatusCode();
            LogUtils.verbose(logTag, String.valueOf(statusCode));
            if (statusCode == HttpStatus.SC_OK) {
                // 通过Header判断返回content长度
                Header head;
                // This early return still runs finally, but no stream is open yet, so it just
                // returns false with no file written and no onDownloadError call.
                if ((head = response.getFirstHeader("Content-Length")) == null) {
                    LogUtils.verbose(logTag, "no Content-Length");
                    return false;
                }
                // A non-numeric value throws here and lands in the catch, which calls
                // onDownloadError.
                long contentLength = Integer.parseInt(head.getValue());
                if (0 == contentLength) {
                    LogUtils.verbose(logTag, "Content-Length:" + 0);
                    return false;
                }

                // Gzip bodies are decompressed while copying, so the saved file holds the decoded
                // bytes.
                if ((response.getFirstHeader("Content-Encoding") != null)
                        && response.getFirstHeader("Content-Encoding").getValue()
                        .equalsIgnoreCase("gzip")) {
                    LogUtils.verbose(logTag, "download gzip file");
                    is = response.getEntity().getContent();
                    GZIPInputStream stream = new GZIPInputStream(
                            new BufferedInputStream(is));
                    fos = new FileOutputStream(filePath.toString());
                    byte[] temp = new byte[bufferSize];
                    int temp1 = 0;
                    int i = 0;
                    while ((i = stream.read(temp)) != -1) {
                        temp1 += i;
                        fos.write(temp, 0, i);
                        // Long arithmetic keeps temp1*100 from overflowing int; for example, 30720
                        // bytes of a 102400-byte Content-Length gives 3072000 / 102400 = 30.
                        updateProgress((int)(temp1 * 100L / contentLength));
                        // Limits the loop to at most about 100 chunks, and so about 100 progress
                        // updates, per second.
                        Thread.sleep(10L);
                    }
                    fos.flush();
                    stream.close();

                } else {
                    LogUtils.verbose(logTag, "download normal file");
                    is = response.getEntity().getContent();
                    // save to file
                    fos = new FileOutputStream(filePath.toString());
                    int i = -1;
                    int temp1 = 0;
                    byte[] temp = new byte[bufferSize];
                    while ((i = is.read(temp)) != -1) {
                        temp1 += i;
                        fos.write(temp, 0, i);
                        updateProgress((int)(temp1 * 100L / contentLength));
                        Thread.sleep(10L);
                    }
                    fos.flush();
                }
                success = true;
            } else {
                success = false;
            }
        } catch (Exception ex) {
            success = false;

            onDownloadError();

            //remove file from disk
            File tmpFile = new File(filePath.toString());
            // The partial file is removed here, so a later existence check at this path finds
            // nothing.
            if (tmpFile.exists()) {
                tmpFile.delete();
            }
            LogUtils.debug(logTag, Log.getStackTraceString(ex));
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception ex) {
                LogUtils.debug(logTag, Log.getStackTraceString(ex));
                // Overrides a true result, so a failed close is reported as a failed download even
                // after a full copy.
                success = false;
            }
        }
        return success;
    }

    /**
     * Same request and copy as fetchToFile, but it writes to the full path given by
     * downloadIMFile, records no FileDownloadManager task and omits the versionCode header.
     */
    private boolean fetchToPath(String urlStr, String path) {
        HttpClient client;
        HttpGet get;
        HttpResponse response;
        InputStream is = null;
        FileOutputStream fos = null;
        boolean success = false;

        try {
            LogUtils.verbose("保存路径：",path);
            client = new DefaultHttpClient();
            client.getParams().setParameter("http.connection.timeout", 10000)
                    .setParameter("http.socket.timeout", 10000);
            get = new HttpGet(urlStr);
            if (app.userInfo != null && app.userInfo.getData() != null) {
                get.addHeader("publicKey", app.userInfo.getData().getPublicKey());
                get.addHeader("scCurrentTimeStamp", HexUtils.toHexString(AESUtils.encrypt(
                        String.valueOf(TimeUtils.getServerTime()),
                        app.userInfo.getData().getStPrivatekey())));
                get.addHeader("currentTimeStamp", HexUtils.toHexString(AESUtils.encrypt(
                        String.valueOf(TimeUtils.getServerTime()),
                        app.userInfo.getData().getPrivateKey())));
                get.addHeader("stPublickey", app.userInfo.getData().getStPublickey());
                if (app.userInfo.getData().getBxc_user() != null) {
                    get.addHeader("fullname",
                            URLEncoder.encode(app.userInfo.getData().getBxc_user().getName()));
                }
            }
            get.addHeader("st", BxPreferences.getGlobalString(app.getBaseContext(), "user_st"));
            get.addHeader("bt", BxPreferences.getGlobalString(app.getBaseContext(), "user_bt"));
            get.addHeader("expired",
                    BxPreferences.getGlobalString(app.getBaseContext(), "user_expired"));
            get.addHeader("scUserId",
                    BxPreferences.getGlobalString(app.getBaseContext(), "scUserId"));
            get.addHeader("userId",
                    BxPreferences.getGlobalString(app.getBaseContext(), "userId"));

            response = client.execute(get);
            // 判断是否成功响应
            int statusCode = response.getStatusLine().getStatusCode();
            LogUtils.verbose(logTag, "statusCode:"+statusCode);
            if (statusCode == HttpStatus.SC_OK) {
                // 通过Header判断返回content长度
                Header head;
                if ((head = response.getFirstHeader("Content-Length")) == null) {
                    LogUtils.verbose(logTag, "no Content-Length");
                    return false;
                }
                // Same length rules as fetchToFile: a missing header or a length of 0 ends with
                // false and no file written.
                long contentLength = Integer.parseInt(head.getValue());
                if (0 == contentLength) {
                    LogUtils.verbose(logTag, "Content-Length:" + 0);
                    return false;
                }

                if ((response.getFirstHeader("Content-Encoding") != null)
                        && response.getFirstHeader("Content-Encoding").getValue()
                        .equalsIgnoreCase("gzip")) {
                    LogUtils.verbose(logTag, "download gzip file");
                    is = response.getEntity().getContent();
                    GZIPInputStream stream = new GZIPInputStream(
                            new BufferedInputStream(is));
                    fos = new FileOutputStream(path);
                    byte[] temp = new byte[bufferSize];
                    int temp1 = 0;
                    int i = 0;
                    while ((i = stream.read(temp)) != -1) {
                        temp1 += i;
                        fos.write(temp, 0, i);
                        updateProgress((int)(temp1 * 100L / contentLength));
                        Thread.sleep(10L);
                    }
                    fos.flush();
                    stream.close();

                } else {
                    LogUtils.verbose(logTag, "download normal file");
                    is = response.getEntity().getContent();
                    // save to file
                    fos = new FileOutputStream(path);
                    int i = -1;
                    int temp1 = 0;
                    byte[] temp = new byte[bufferSize];
                    while ((i = is.read(temp)) != -1) {
                        temp1 += i;
                        fos.write(temp, 0, i);
                        updateProgress((int) (temp1 * 100L / contentLength));
                        Thread.sleep(10L);
                    }
                    fos.flush();
                }
                success = true;
            } else {
                success = false;
            }
        } catch (Exception ex) {
            success = false;

            onDownloadError();
            //remove file from disk
            File tmpFile = new File(path);
            if (tmpFile.exists()) {
                tmpFile.delete();
            }
            LogUtils.debug(logTag, Log.getStackTraceString(ex));
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception ex) {
                LogUtils.debug(logTag, Log.getStackTraceString(ex));
                success = false;
            }
        }
        return success;
    }

    private FileDownLoadListener fileDownLoadListener;
    private DownLoadProgressListener progressListener;

    /**
     * Called once per downloadIMFile call, on the thread that called it, with the same message
     * object that was passed in.
     */
    public interface IMFileDownLoadListener {
        void onDownloadSucceeded(IMMessage msg);
        void onDownloadFailed(IMMessage msg);
    }

    /**
     * onSuccess gets the fetched URL on the downloadFile worker thread; onError has no argument,
     * so one listener shared by several downloads cannot tell which one failed.
     */
    public interface FileDownLoadListener {
        void onSuccess(String downloadUrl);

        void onError();
    }

    /**
     * progress is a whole percentage of bytes read against the Content-Length header.
     */
    public interface DownLoadProgressListener {
        void onProgress(int progress);
    }
}

/*
 * Runs a long-lived service that drives the XMPP presence status and runs startup checks. onCreate
 * starts a background HandlerThread, posts an ongoing foreground notification on Android 8.0 and
 * later, and queues an update check on the application's task executor. Each start command with an
 * active network either shows the login-conflict screen, when the intent carries the conflict
 * action, or sets the XMPP status online. It then forwards any non-null intent and its startId to
 * the handler thread, where a DISCONNECT action sets the status offline. The static handler and
 * looper fields are shared with the static sendToServiceHandler and are set in onCreate.
 */
package org.alrenor.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import org.alrenor.AppManager;
import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.database.BxPreferences;
import org.alrenor.notification.BxNotificationManager;
import org.alrenor.ui.account.LoginConflict;
import org.alrenor.ui.common.DialogActivityUpdate;
import org.alrenor.utils.LogUtils;
import org.alrenor.utils.LogUtils4Exception;
import org.alrenor.utils.PackageUtil;
import org.alrenor.xmpp.XmppManager;
import org.json.JSONObject;

public class MainService extends Service {
    /**
     * Same instance returned by every onBind call; LocalBinder declares no methods of its own.
     */
    private final IBinder binder = new LocalBinder();

    /**
     * Static so the static sendToServiceHandler can reach it. Until onCreate sets it,
     * sendToServiceHandler logs a warning and returns false.
     */
    private static volatile ServiceHandler serviceHandler;
    /**
     * Looper of the HandlerThread created in onCreate; onDestroy quits it, which stops that
     * thread's message loop and discards intents still queued.
     */
    private static volatile Looper serviceLooper;

    /**
     * Fetched in onCreate; isNetworkConnected fetches it again if it is still null.
     */
    private ConnectivityManager connectivityManager;
    /**
     * Shared notification manager taken from the application's singleton manager; it builds the
     * foreground notification, shows connection status, and is closed in onDestroy when set.
     */
    private BxNotificationManager notificationManager;

    @Override
    public IBinder onBind(Intent arg0) {
        return binder;
    }

    public class LocalBinder extends Binder {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // A dedicated thread gives ServiceHandler its own looper, so handleIntent runs off the
        // main thread.
        HandlerThread thread = new HandlerThread("alrenor App.Service");
        thread.start();

        // getLooper blocks until the started thread has prepared its looper, which is why start()
        // must come first.
        serviceLooper = thread.getLooper();
        serviceHandler = new ServiceHandler(serviceLooper);
        notificationManager = BxApplication.getInstance().getSingletonManager().bxNotificationManager;
        // Must follow the notificationManager assignment, because updateForegroundNotification
        // dereferences it.
        updateForegroundNotification();
        checkForUpdate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.info("MainService", "onStartCommend");
        // Status changes happen only with an active network; without one the intent is still
        // forwarded below.
        if (isNetworkConnected()) {
            // A null intent arrives when the system restarts this sticky service; it takes the
            // online branch.
            if (intent != null
                    && "org.alrenor.action.XMPP.CONNECTION_CLOSED_BY_CONFLICT"
                    .equals(intent.getAction())) {
                showConnectionConflict();
            } else {
                XmppManager.getInstance(this).setStatus(XmppManager.STATUS_ONLINE);
            }
        }
        if (intent == null) {
            LogUtils.debug("MainService", "intent is null. return");
        } else {
            LogUtils.verbose("MainService", intent.getAction());
            // The boolean result is ignored; onCreate sets the handler before any onStartCommand
            // call.
            sendToServiceHandler(startId, intent);
        }
        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again with a null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        LogUtils.debug("MainService", "onDestroy(): clear all");
        serviceLooper.quit();
        if (notificationManager != null)
            notificationManager.onClose();
        LogUtils.debug("MainService", "onDestroy() end");
        super.onDestroy();
    }

    /**
     * Runs on the service HandlerThread; each message carries the start intent in obj and its
     * startId in arg1, as packed by sendToServiceHandler.
     */
    final private class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            handleIntent((Intent) msg.obj, msg.arg1);
        }
    }

    /**
     * Runs on the handler thread. The intent and its action must be non-null because the action is
     * compared with equals directly; DISCONNECT sets the XMPP status offline, and every other
     * action changes nothing.
     */
    protected void handleIntent(Intent intent, int startId) {
        String action = intent.getAction();
        if (action.equals("org.alrenor.action.CONNECT")) {
        } else if (action.equals("org.alrenor.action.DISCONNECT")) {
            XmppManager.getInstance(this).setStatus(XmppManager.STATUS_OFFLINE);
        }
    }

    /***
     * send the given intent to be handled in the service handler thread.
     *
     * @param startId
     * @param intent
     * @return true if the startid and intent were successfully send to handle,
     * or false if the handler was not initialized
     */
    private static boolean sendToServiceHandler(int startId, Intent intent) {
        if (serviceHandler != null) {
            // obtainMessage takes a pooled Message already targeted at serviceHandler.
            Message msg = serviceHandler.obtainMessage();
            msg.arg1 = startId;
            msg.obj = intent;
            serviceHandler.sendMessage(msg);
            return true;
        } else {
            LogUtils.warning("MainService", "sendToServiceHandler() called with " + intent.getAction() + " when service handler is null");
        }
        return false;
    }

    private void updateForegroundNotification() {

        // startMainService uses startForegroundService on Android 8.0 and later, which requires
        // startForeground to be called soon after; the notification uses id Integer.MAX_VALUE and
        // is marked ongoing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            startForeground(Integer.MAX_VALUE, notificationManager.createBuilder(this, notificationManager.getNotificationManager())
                    .setOngoing(true)      // 类似前台
                    .setPriority(4)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(getString(R.string.app_name))
                    .build());
        }

        // Connection status is shown only when both the showApplicationIcon and login global
        // preferences are true; each counts as false when unset.
        boolean isChecked = BxPreferences.getGlobalBoolean(this, "showApplicationIcon", false);
        if (isChecked == true) {
            boolean isLogin = BxPreferences.getGlobalBoolean(this, "login", false);
            if (isLogin == true) {
                int currentStatus = getXmppStatus();
                notificationManager.showConnectionStatus(currentStatus);
            }
        }
    }

    /**
     * True only when an active network exists and reports connected; a ConnectivityManager still
     * null after one more lookup, or no active network, gives false.
     */
    private boolean isNetworkConnected() {
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return false;
            }
        }
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * Falls back to STATUS_OFFLINE when XmppManager.getInstance returns null.
     */
    public int getXmppStatus() {
        XmppManager xmppManager = XmppManager.getInstance(this);

        if (xmppManager == null) {
            return XmppManager.STATUS_OFFLINE;
        } else {
            return xmppManager.getStatus();
        }
    }

    /**
     * The work runs on the application's task executor, off the calling thread. It fetches the
     * conflict message, then opens LoginConflict in a new task; warn_info holds the server's data
     * string when status is true and data is present, otherwise the ssoWarn string, which is also
     * used when the result cannot be parsed.
     */
    private void showConnectionConflict() {
        final BxApplication mApp = BxApplication.getInstance();
        mApp.runOnTaskExecutor(new Runnable() {
            @Override
            public void run() {
                String result = mApp.getControllerNet().queryConflict(MainService.this);
                // Activities are finished and login data cleared before parsing, so both happen
                // whatever the server returned.
                AppManager.getInstance().finishAll();
                mApp.clearLoginData();
                Intent closeConnection = new Intent(MainService.this,
                        LoginConflict.class);
                // A Service context has no task of its own, so starting an activity from it needs
                // FLAG_ACTIVITY_NEW_TASK.
                closeConnection.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                JSONObject jso;
                try {
                    jso = new JSONObject(result);
                    boolean status = jso.getBoolean("status");
                    if (status && jso.has("data")) {
                        String msg = jso.getString("data");
                        closeConnection.putExtra("warn_info", msg);
                    } else {
                        closeConnection.putExtra("warn_info", getString(R.string.ssoWarn));
                    }
                    startActivity(closeConnection);
                } catch (Exception e) {
                    LogUtils4Exception.logException("MainService", e);
                    closeConnection.putExtra("warn_info", getString(R.string.ssoWarn));
                    startActivity(closeConnection);
                }
            }
        });
    }

    /**
     * On the task executor, compares the installed version code with buildNo from the server's
     * latest-version data and opens DialogActivityUpdate only when buildNo is strictly greater.
     * For example, installed 41 and buildNo 42 shows the dialog, while 42 and 42 does not. A false
     * status, missing data or any parse error shows nothing, and the error is only logged.
     */
    private void checkForUpdate() {
        final BxApplication mApp = BxApplication.getInstance();
        mApp.runOnTaskExecutor(new Runnable() {
            @Override
            public void run() {
                int versionCode = PackageUtil.getVersionCode();
                String result = mApp.getControllerNet().getLatestVersion(MainService.this, "1", versionCode);
                JSONObject jsoResult;
                try {
                    jsoResult = new JSONObject(result);
                    boolean status = jsoResult.getBoolean("status");
                    if (status && jsoResult.has("data")) {
                        JSONObject body = jsoResult.getJSONObject("data");
                        // A null buildNo leaves 0, which does not exceed a positive installed
                        // version code, so no dialog appears.
                        int serverVersionCode = 0;
                        if (!body.isNull("buildNo")) {
                            serverVersionCode = body.getInt("buildNo");
                        }
                        if (serverVersionCode > versionCode) {
                            String des = body.getString("showMsg");
                            String url = body.getString("downUrl");
                            String ver = body.getString("clientVersion");
                            int isMust = body.getInt("isMust");
                            Intent intent = new Intent(MainService.this, DialogActivityUpdate.class);
                            intent.putExtra("msg", des);
                            intent.putExtra("downUrl", url);
                            intent.putExtra("ver", ver);
                            intent.putExtra("isMust", isMust);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }
                } catch (Exception e) {
                    LogUtils4Exception.logException("MainService", e);
                }
            }
        });
    }

    /**
     * Starting through here makes Android 8.0 and later use startForegroundService, matching the
     * startForeground call in updateForegroundNotification.
     */
    public static void startMainService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}

/*
 * Turns a server JSON error result into feedback for the user. handleError takes the foreground
 * activity from AppManager, and handleErrorWithDialog forces showDialog on. handleErrorWithFlag
 * pulls the numeric status out of the JSON before showErrorByStatus picks the reaction. Every
 * status except 902 only shows a dialog, posted to the UI thread and skipped when dialogs are off
 * or the activity is gone. Status 902 shows a toast, clears login data and exits to login.
 * showConnectionError shows the same network dialog as status -2 without needing a JSON result.
 */
package org.alrenor.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.alrenor.AppManager;
import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.net.PingUtils;
import org.alrenor.ui.view.NetCheckDialog;
import org.json.JSONObject;

public class ErrorMessageManager {

    /**
     * Tag under which every exception caught in this class is logged.
     */
    static String logTag = "ErrorMessageManager";

    public static void handleError(JSONObject jsoResult) {
        // currentActivity may be null. In that case every dialog is skipped, but status 902 still
        // logs the user out.
        Activity activity = AppManager.getInstance().currentActivity();
        handleErrorWithDialog(activity, jsoResult);
    }
    
    public static void handleErrorWithDialog(final Activity activity,
            final JSONObject jsoResult) {
        // This path always passes true, so only a null or finishing activity suppresses the
        // dialog.
        handleErrorWithFlag(activity, jsoResult, true);
    }

    public static void handleErrorWithFlag(final Activity activity,
            final JSONObject jsoResult, final boolean showDialog) {
        // 1 is the fallback status. A null result, or one with neither key, is handled as a plain
        // failure that shows the server message or getDataErr.
        int status = 1;

        if (jsoResult != null) {
            try {
                // status_code takes precedence over code. If status_code is present but getInt
                // throws on it, the catch leaves status at 1 and code is never tried. For example,
                // {"code":902} gives 902, and {"status_code":500,"message":"x"} gives 500 with
                // message x.
                if (!jsoResult.isNull("status_code"))
                    status = jsoResult.getInt("status_code");
                else if (!jsoResult.isNull("code"))
                    status = jsoResult.getInt("code");
            } catch (Throwable e) {
                LogUtils4Exception.logException(logTag, e);
            }
        }
        
        // showErrorByStatus is reached even when jsoResult is null. The cases that read it check
        // for null first, except the -2 click handler, which depends on its catch.
        showErrorByStatus(activity, status, jsoResult, showDialog);
    }

    public static void showErrorByStatus(final Activity activity, final int status, 
            final JSONObject jsoResult, final boolean showDialog) {
        final BxApplication bxApp=BxApplication.getInstance();
        // Each dialog case returns early when showDialog is false or the activity is null or
        // finishing. It checks isFinishing again inside the Runnable because the activity can
        // finish before the UI thread runs it.
        switch (status) {
        case -2: {
            if (!showDialog || activity == null || activity.isFinishing()) {
                return;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!activity.isFinishing()) {
                        try {
                            // The dialog is built on the activity rather than the application
                            // context, because an AlertDialog needs an activity window to attach
                            // to.
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage(R.string.error_connection);
                            builder.setPositiveButton(R.string.net_check_title,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                int which) {
                                            // When jsoResult is null or has no url, the exception
                                            // is printed and NetCheckDialog opens with a null url.
                                            String moduleUrl = null;
                                            try {
                                                moduleUrl = jsoResult.getString("url");
                                                moduleUrl = PingUtils.resolveBaseUrl(moduleUrl);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            NetCheckDialog netCheckDialog = new NetCheckDialog(activity, moduleUrl);
                                            netCheckDialog.show();

                                        }
                                    });
                            // A null listener means Cancel only dismisses the dialog.
                            builder.setNegativeButton(R.string.cancel, null);
                            builder.create().show();
                            
                        } catch (Exception e) {
                            LogUtils4Exception.logException(logTag, e);
                        }
                    }
                }
            });
            break;
        }
        case 1: {
            if (!showDialog || activity == null || activity.isFinishing()) {
                return;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!activity.isFinishing()) {
                        try {
                            // A null jsoResult reaches this case when the status fell back to 1,
                            // so the null check must come before reading message.
                            if (jsoResult != null && !jsoResult.isNull("message")) {
                                String errMsg = jsoResult
                                        .getString("message");
                                bxApp.createFailDialog(activity, errMsg).show();
                            } else {
                                String errMsg = activity
                                        .getString(R.string.getDataErr);
                                bxApp.createFailDialog(activity, errMsg).show();
                            }
                        } catch (Exception e) {
                            LogUtils4Exception.logException(logTag, e);
                        }
                    }
                }
            });
            break;
        }
        // These four statuses share one fixed client-error string and ignore any message in the
        // result.
        case 400:
        case 401:
        case 402:
        case 404: {
            if (!showDialog || activity == null || activity.isFinishing()) {
                return;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!activity.isFinishing()) {
                        try {
                            String errMsg = activity.getString(R.string.error_client_4xx);
                            bxApp.createFailDialog(activity, errMsg).show();
                        } catch (Exception e) {
                            LogUtils4Exception.logException(logTag, e);
                        }
                    
                    }
                }
            });
            break;
        }
        case 500:
        case 502: {
            if (!showDialog || activity == null || activity.isFinishing()) {
                return;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!activity.isFinishing()) {
                        try {
                            String errMsg;
                            // Unlike the 4xx group, these server statuses prefer the message sent
                            // in the result.
                            if (jsoResult != null && !jsoResult.isNull("message"))
                                errMsg = jsoResult.getString("message");
                            else
                                errMsg = activity.getString(R.string.error_server_500);

                            bxApp.createFailDialog(activity, errMsg).show();
                        } catch (Exception e) {
                            LogUtils4Exception.logException(logTag, e);
                        }
                
                    }
                }
            });
            break;
        }
        // Statuses 900, 901 and 903 each show one fixed string resource and ignore the message
        // field.
        case 900: {
            if (!showDialog || activity == null || activity.isFinishing()) {
                return;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!activity.isFinishing()) {
                        try {
                            String errMsg = activity.getString(R.string.ERR_SERVER_BUSY);
                            bxApp.createFailDialog(activity, errMsg).show();
                        } catch (Exception e) {
                            LogUtils4Exception.logException(logTag, e);
                        }
                
                    }
                }
            });
            break;
        }
        case 901: {
            if (!showDialog || activity == null || activity.isFinishing()) {
                return;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!activity.isFinishing()) {
                        try {
                            String errMsg = activity.getString(R.string.ERR_VERSION_TOO_LOW);
                            bxApp.createFailDialog(activity, errMsg).show();
                        } catch (Exception e) {
                            LogUtils4Exception.logException(logTag, e);
                        }
                
                    }
                }
            });
            break;
        }
        case 902: {
            // This case ignores showDialog and the activity, so it runs even when handleError
            // found no foreground activity.
            bxApp.showLongToast(R.string.ERR_TOKEN_INVALID);

            try {
                // The sleep blocks the calling thread for 1000 ms before the logout. An interrupt
                // is swallowed, and the logout then continues at once.
                Thread.sleep(1000);
            } catch (Exception e) {
                /* ignore */}
            //log out
            bxApp.clearLoginData();
            AppManager.getInstance().exitToLogin();
            break;
        }
        case 903: {
            if (!showDialog || activity == null || activity.isFinishing()) {
                return;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!activity.isFinishing()) {
                        try {
                            String errMsg = activity.getString(R.string.ERR_SERVER_ENCODE_ERR);
                            bxApp.createFailDialog(activity, errMsg).show();
                        } catch (Exception e) {
                            LogUtils4Exception.logException(logTag, e);
                        }
                
                    }
                }
            });
            break;
        }
        // Any status not listed above, such as 0 or 403, falls through to the error_data string.
        default: {
            if (!showDialog || activity == null || activity.isFinishing()) {
                return;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!activity.isFinishing()) {
                        try {
                            String errMsg = activity.getString(R.string.error_data);
                            bxApp.createFailDialog(activity, errMsg).show();
                        } catch (Exception e) {
                            LogUtils4Exception.logException(logTag, e);
                        }
                
                    }
                }
            });

        }
        }
    }
    
    /**
     * Shows the same dialog as status -2, but takes no JSON result and always opens NetCheckDialog
     * with the fixed host service.example. There is no showDialog flag to suppress it.
     */
    public static void showConnectionError(final Activity activity){
        if (activity == null || activity.isFinishing()) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing()) {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(R.string.error_connection);
                        builder.setPositiveButton(R.string.net_check_title,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        NetCheckDialog netCheckDialog = new NetCheckDialog(activity, "service.example");
                                        netCheckDialog.show();
                                    }
                                });
                        builder.setNegativeButton(R.string.cancel, null);
                        builder.create().show();

                    } catch (Exception e) {
                        LogUtils4Exception.logException(logTag, e);
                    }
                }
            }
        });
    }
}

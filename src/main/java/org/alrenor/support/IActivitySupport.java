/*
 * Contract shared by both base activities: dialog and progress-bar factories, a way to start
 * tracked AsyncTasks, and access to the application, ControllerNet and the activity itself.
 */
package org.alrenor.support;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;

import org.alrenor.BxApplication;
import org.alrenor.net.ControllerNet;
import org.alrenor.ui.common.BXProgressDialog;

public interface IActivitySupport {

    Dialog createDialog(Activity activity, String msg);

    BXProgressDialog createProgressBar(Context context, String msg);

    void putAsyncTask(AsyncTask<Void, Integer, Integer> asyncTask);

    ControllerNet getControllerNet();

    BxApplication getBxApplication();

    Activity getContext();

}

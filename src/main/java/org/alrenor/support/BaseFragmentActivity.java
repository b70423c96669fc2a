/*
 * Counterpart of BaseActivity for FragmentActivity screens. In onCreate it registers with the
 * crash reporter and the AppManager list and caches the application and ControllerNet singletons.
 * Tasks passed to putAsyncTask are started and recorded, then cancelled in onDestroy, which also
 * drops the AppManager registration. Unlike BaseActivity it requests no permissions and does no
 * orientation handling.
 */
package org.alrenor.support;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.Toast;

import com.pgyersdk.crash.PgyCrashManager;
import com.pgyersdk.feedback.PgyFeedbackShakeManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.alrenor.AppManager;
import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.model.BaseError;
import org.alrenor.net.ControllerNet;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.common.SingleButtonDialog;
import org.alrenor.utils.JsonTools;

public class BaseFragmentActivity extends FragmentActivity implements
        IActivitySupport {
    public BxApplication app;

    protected ControllerNet controllerNet;

    /**
     * Tasks started through putAsyncTask; clearAsyncTasks cancels and empties it.
     */
    protected List<AsyncTask<Void, Integer, Integer>> asyncTasks = new ArrayList<AsyncTask<Void, Integer, Integer>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PgyCrashManager.register(this);//bug收集
        AppManager.getInstance().addActivity(this);
        app = BxApplication.getInstance();
        controllerNet = ControllerNet.getInstance();
    }

    @Override
    public Dialog createDialog(Activity cxt, String msg) {
        return new SingleButtonDialog(cxt, msg, R.drawable.succ, null, null);
    }

    @Override
    public BXProgressDialog createProgressBar(Context context, String msg) {
        return new BXProgressDialog(context, msg);
    }

    @Override
    public void putAsyncTask(final AsyncTask<Void, Integer, Integer> asyncTask) {
        // execute() returns the same task, so the running task is recorded; it throws for a task
        // already started.
        this.asyncTasks.add(asyncTask.execute());
    }

    /**
     * Cancels every recorded task not yet cancelled, interrupting running ones, then clears the
     * list so a second call finds nothing.
     */
    public void clearAsyncTasks() {
        final Iterator<AsyncTask<Void, Integer, Integer>> iterator = asyncTasks.iterator();
        while (iterator.hasNext()) {
            final AsyncTask<Void, Integer, Integer> asyncTask = iterator.next();
            if (asyncTask != null && !asyncTask.isCancelled()) {
                asyncTask.cancel(true);
            }
        }
        asyncTasks.clear();
    }

    @Override
    public ControllerNet getControllerNet() {
        return controllerNet;
    }

    @Override
    public BxApplication getBxApplication() {
        return app;
    }

    @Override
    public Activity getContext() {
        return this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        clearAsyncTasks();
        AppManager.getInstance().removeActivity(this);
    }

    /**
     * Prefers the message parsed from a JSON error body, falling back to the raw response when
     * none is found or it is empty.
     */
    public void showErrorToast(final String response) {
        BaseError error = JsonTools.jsonToBaseError(response);
        if (error != null && !TextUtils.isEmpty(error.getMessage())) {
            Toast.makeText(this, error.getMessage(), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, response, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onPause() {
        // Shake feedback is active only between onResume and onPause.
        PgyFeedbackShakeManager.unregister();
        super.onPause();
    }

    @Override
    protected void onResume() {
        PgyFeedbackShakeManager.register(this, false);
        super.onResume();
    }
}

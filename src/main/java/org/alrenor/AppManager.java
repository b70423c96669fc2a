package org.alrenor;

import java.util.ArrayList;
import java.util.List;

import org.alrenor.daemon.DaemonService;
import org.alrenor.service.MainService;
import org.alrenor.ui.account.Login;
import org.alrenor.utils.LogUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Stack of the app's open activities: BaseActivity and BaseFragmentActivity add themselves on
 * create and remove themselves on destroy. Used to find the screen on top and to close every
 * screen on logout, exit or a forced return to Login.
 */
public class AppManager {
	private static final String TAG = "AppManager";

	private static AppManager instance;

	private final List<Activity> activityStack = new ArrayList<Activity>();

	private AppManager() {
	}

	public static synchronized AppManager getInstance() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	public synchronized void addActivity(Activity activity) {
		if (activity != null && !activityStack.contains(activity)) {
			activityStack.add(activity);
		}
	}

	public synchronized void removeActivity(Activity activity) {
		activityStack.remove(activity);
	}

	/**
	 * The activity added last, or null when none is open.
	 */
	public synchronized Activity currentActivity() {
		if (activityStack.isEmpty()) {
			return null;
		}
		return activityStack.get(activityStack.size() - 1);
	}

	/**
	 * A copy of the open activities, oldest first, or null when none is open.
	 */
	public synchronized List<Activity> getActivities() {
		if (activityStack.isEmpty()) {
			return null;
		}
		return new ArrayList<Activity>(activityStack);
	}

	/**
	 * Finishes every open activity and empties the stack.
	 */
	public void finishAll() {
		List<Activity> activities;
		synchronized (this) {
			activities = new ArrayList<Activity>(activityStack);
			activityStack.clear();
		}
		for (Activity activity : activities) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}

	public void finishAllActivities(Context context) {
		finishAll();
	}

	public void clearActivityStack() {
		finishAll();
	}

	/**
	 * Closes every screen, stops the background services and releases the app's executors,
	 * listeners and tables.
	 */
	public void exitApp(Context context) {
		try {
			finishAll();
			Context appContext = context.getApplicationContext();
			appContext.stopService(new Intent(appContext, MainService.class));
			appContext.stopService(new Intent(appContext, DaemonService.class));
			BxApplication.getInstance().exitApp();
		} catch (Exception e) {
			LogUtils.debug(TAG, e.toString());
		}
	}

	/**
	 * Closes every screen and opens Login in a new task.
	 */
	public void exitToLogin() {
		finishAll();
		BxApplication app = BxApplication.getInstance();
		Intent intent = new Intent(app, Login.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		app.startActivity(intent);
	}
}

/*
 * On each broadcast it receives, asks MainService to connect, unless the app is not logged in and
 * AppManager has no activity list.
 */
package org.alrenor.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.alrenor.AppManager;
import org.alrenor.BxApplication;
import org.alrenor.service.MainService;
import org.alrenor.utils.LogUtils;

public class NetworkConnectivityReceiver extends BroadcastReceiver {

	@Override
    public void onReceive(Context context, Intent intent) {

		LogUtils.info("Net Changed:", intent.getAction());

		if (!BxApplication.getInstance().loggedIn) {
			AppManager mAppManager = AppManager.getInstance();
			if (mAppManager.getActivities() == null) {
				// when all the activities are closed
				LogUtils.debug(this.getClass().getName(),
						"all activity is closed  return");
				return;
			}
		}

		// The intent names both the service class and this package, and carries the same connect
		// action used after boot.
		Intent preInit = new Intent(context, MainService.class);
		preInit.setAction("org.alrenor.action.CONNECT");
		preInit.setPackage(context.getPackageName());
		MainService.startMainService(context, preInit);
		LogUtils.debug(this.getClass().getName(),
				"start mainService Connected...");
	}

}

/*
 * Starts MainService in response to two system broadcasts: after boot it marks the app as logged
 * in and asks the service to connect, and when the user unlocks the device it forwards that action
 * to the service.
 */
package org.alrenor.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.alrenor.AppManager;
import org.alrenor.BxApplication;
import org.alrenor.service.MainService;
import org.alrenor.utils.LogUtils;

public class BootReceiver extends BroadcastReceiver {

	@Override
    public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			BxApplication.getInstance().loggedIn = true;
			// Restricting the intent to this package keeps the connect request inside the app.
			Intent i = new Intent("org.alrenor.action.CONNECT");
			i.setPackage(context.getPackageName());
			MainService.startMainService(context, i);

		} else if (Intent.ACTION_USER_PRESENT.equals(action)) {
			LogUtils.debug(BootReceiver.class.getSimpleName(),
					"ACTION_USER_PRESENT");
			// When not logged in and AppManager has no activity list, the unlock is ignored.
			if (!BxApplication.getInstance().loggedIn) {
				AppManager mAppManager = AppManager.getInstance();
				if (mAppManager.getActivities() == null) {
					// when all the activities are closed
					return;
				}
			}
			
			Intent preInit = new Intent(context, MainService.class);
			preInit.setAction(Intent.ACTION_USER_PRESENT);
			MainService.startMainService(context, preInit);
		}

	}

}

/*
 * Service that, on creation, asks MainService to start with the connect action limited to this
 * app's package; it returns null from onBind, so nothing can bind to it.
 */
package org.alrenor.daemon;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.alrenor.service.MainService;

/**
 * <p>
 * 唤醒用 Service
 * </p>
 * <p>
 * 创建时发送连接动作启动 MainService
 * </p>
 * 
 */
public class DaemonService extends Service {

	@Override
	public void onCreate() {
		super.onCreate();
		Intent intent = new Intent();
		intent.setAction("org.alrenor.action.CONNECT");
		intent.setPackage(getPackageName());
		MainService.startMainService(this, intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}

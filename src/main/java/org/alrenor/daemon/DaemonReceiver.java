/*
 * Broadcast receiver whose onReceive ignores every intent it is delivered.
 */
package org.alrenor.daemon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 收到广播后不做任何处理
 * 
 */
public class DaemonReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}

}

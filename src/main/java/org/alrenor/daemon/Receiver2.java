/*
 * Broadcast receiver whose onReceive does nothing with any intent it gets.
 */
package org.alrenor.daemon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Receiver2 extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}

}

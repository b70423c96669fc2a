/*
 * Its onReceive body is empty, so any delivered broadcast is ignored.
 */
package org.alrenor.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StorageLowReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

	}

}

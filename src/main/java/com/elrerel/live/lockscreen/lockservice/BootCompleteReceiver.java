/*
 * Starts the screen and call watcher service, then the lock service, on any broadcast delivered to
 * this receiver.
 */
package com.elrerel.live.lockscreen.lockservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompleteReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ScreenCallRecieverServices.start(context);
		context.startService(new Intent(context,LiveLockServices.class));
	}
}

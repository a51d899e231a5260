/*
 * Lists the calls the hosting service makes on its lock screen: show and hide its window, pause
 * and resume drawing with the screen, and start or stop the lock.
 */
package com.elrerel.live.lockscreen.livelocker;

import android.content.Intent;

/**
 * The lock screen that LiveLockServices hosts.
 */
public interface LiveLockScreen {
	void show();

	void LiveLockhide();

	void onLiveLockScreenOn();

	void onLiveLockScreenOff();

	void onLiveLockStart(Intent intent);

	/**
	 * isUnlock is true when the user unlocked; the service is then told to stop.
	 */
	void onLiveLockStop(boolean isUnlock);
}

/*
 * Binds UserPreferenceManager to the app's private preferences file as soon as the process starts,
 * so its static calls work before any screen or service reads a setting.
 */
package com.elrerel.live.lockscreen;

import android.app.Application;

/**
 * Sets up the preferences once per process, as the lock also runs from services started at boot.
 */
public class LiveLockApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		UserPreferenceManager.init(this);
	}
}

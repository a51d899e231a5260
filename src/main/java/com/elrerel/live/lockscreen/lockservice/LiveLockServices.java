/*
 * Runs the lock screen as a service that owns one LiveLockScreen and forwards four app-internal
 * actions to it: SHOW and HIDE, gated by the static isStarted flag, and SCREEN_ON and SCREEN_OFF.
 * Each start command passes its intent to the lock screen, and the service stops itself when the
 * lock screen reports an unlock.
 */
package com.elrerel.live.lockscreen.lockservice;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import com.elrerel.live.lockscreen.livelocker.LiveLockScreen;
import com.elrerel.live.lockscreen.livelocker.LiveLockScreenImpl;

public class LiveLockServices extends Service {
	private BroadcastReceiver mBroadcastReceiver;
	private LiveLockScreen mLiveLock;
	/**
	 * Static, so it outlives instances; SHOW acts only when it is false, HIDE only when it is
	 * true, and onDestroy resets it.
	 */
	public static boolean isStarted;


	public interface ILockerService {
		void onUnlock();

		Context getContext();
	}

	/**
	 * Handed to the lock screen so it can stop this service on unlock and reach the application
	 * context.
	 */
	private final ILockerService mLockerService = new ILockerService() {
		@Override
		public void onUnlock() {
			LiveLockServices.this.stopSelf();
		}

		@Override
		public Context getContext() {
			return LiveLockServices.this.getApplicationContext();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		mLiveLock = new LiveLockScreenImpl(mLockerService);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.elrerel.live.lockscreen.LockerService.HIDE");
		intentFilter.addAction("com.elrerel.live.lockscreen.LockerService.SHOW");
		intentFilter.addAction("com.elrerel.live.lockscreen.LockerService.SCREEN_ON");
		intentFilter.addAction("com.elrerel.live.lockscreen.LockerService.SCREEN_OFF");
		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(mLiveLock == null){
					return;
				}
				String action = intent.getAction();
				if (action.equals("com.elrerel.live.lockscreen.LockerService.SHOW")) {
					if (!isStarted) {
						mLiveLock.show();
					}
				} else if (action.equals("com.elrerel.live.lockscreen.LockerService.HIDE")) {
					if (isStarted) {
						mLiveLock.LiveLockhide();
					}
				} else if (action.equals("com.elrerel.live.lockscreen.LockerService.SCREEN_ON")) {
					if (mLiveLock != null) {
						mLiveLock.onLiveLockScreenOn();
					}
				} else if (action.equals("com.elrerel.live.lockscreen.LockerService.SCREEN_OFF")) {
					if (mLiveLock != null) {
						mLiveLock.onLiveLockScreenOff();
					} else if (mLiveLock == null) {
						mLiveLock = new LiveLockScreenImpl(mLockerService);
						mLiveLock.onLiveLockStart(intent);
					}
				}
			}
		};
		// On API 33 and later the receiver is registered as not exported, so only broadcasts sent
		// by this app reach it.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mBroadcastReceiver, intentFilter);
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (mLiveLock == null) {
			mLiveLock = new LiveLockScreenImpl(mLockerService);
		}
		mLiveLock.onLiveLockStart(intent);
		// START_STICKY asks the system to recreate the service after it is killed, and the intent
		// passed on may then be null.
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Cleared first so a SHOW after a restart is allowed; the lock screen is then stopped and
		// dropped before the receiver is unregistered.
		isStarted = false;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			stopForeground(true);
		}

		if (mLiveLock != null) {
			mLiveLock.onLiveLockStop(false);
			mLiveLock = null;
		}

		if (mBroadcastReceiver != null)
			unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}

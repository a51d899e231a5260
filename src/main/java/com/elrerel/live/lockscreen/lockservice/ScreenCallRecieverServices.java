/*
 * Keeps a foreground service that turns off the system keyguard while it runs and drives the lock
 * service from screen and call events. Screen-off, when enabled and with no call ringing or
 * active, makes sure the lock service runs and, if it already did, broadcasts SCREEN_OFF to it;
 * screen-on is forwarded as SCREEN_ON. A ringing call broadcasts HIDE and the return to idle after
 * it broadcasts SHOW. Every broadcast it sends is limited to this app's package.
 */
package com.elrerel.live.lockscreen.lockservice;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.elrerel.live.lockscreen.R;

public class ScreenCallRecieverServices extends Service {

	private BroadcastReceiver mBroadcastReceiver;
	/**
	 * Static, so call-state updates from every instance's listener are handled one at a time.
	 */
	private static Object mCallStateLock = new Object();


	private PhoneListener mPhoneListener;
	private TelephonyManager mTelephoneManager;
	private KeyguardManager mKeyguardManager;
	private KeyguardManager.KeyguardLock mLock;
	private boolean enabled = true;
	/**
	 * Set when a call rings and cleared only on idle, so it stays true through an answered call.
	 */
	private boolean isOnCall = false;

	@Override
	public void onCreate() {
		super.onCreate();

		mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		// The keyguard stays disabled until onDestroy re-enables it through this same lock object.
		mLock = mKeyguardManager.newKeyguardLock("LIVE_LOCK_KEYGAURD");
		mLock.disableKeyguard();
		enabled = true;

		mTelephoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		mPhoneListener = new PhoneListener();
		mTelephoneManager.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction("com.elrerel.live.lockscreen.ScreenRecieverService.DISABLE");
		intentFilter.addAction("com.elrerel.live.lockscreen.ScreenRecieverService.ENABLE");
		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.endsWith("com.elrerel.live.lockscreen.ScreenRecieverService.ENABLE")) {
					enabled = true;
				} else if (action.contains("com.elrerel.live.lockscreen.ScreenRecieverService.DISABLE")) {
					// Disabling also stops the service, whose onDestroy restores the keyguard.
					enabled = false;
					stopSelf();
				} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
					Intent i = new Intent("com.elrerel.live.lockscreen.LockerService.SCREEN_ON").setPackage(context.getPackageName());
					sendBroadcast(i);
				} else if(action.equals(Intent.ACTION_SCREEN_OFF))
				{
					if (!enabled) {
						return;
					}
					onPhoneScreenOff(context);
				}
			}
		};
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mBroadcastReceiver, intentFilter);
		}
		initForegroundNotification();
	}

	/**
	 * Below API 24 the service never enters the foreground. On API 26 and later the
	 * minimum-importance channel is created only if missing; on 24 and 25 the builder uses maximum
	 * priority instead.
	 */
	private void initForegroundNotification() {
		try {
			if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
				return;
			}
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			Notification.Builder builder;
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				if (manager.getNotificationChannel("lockscreen_service") == null) {
					NotificationChannel notificationChannel = new NotificationChannel("lockscreen_service", "Lockscreen avoid kill", NotificationManager.IMPORTANCE_MIN);
					manager.createNotificationChannel(notificationChannel);
				}
				builder = new Notification.Builder(this, "lockscreen_service");
			} else {
				builder = new Notification.Builder(this);
				builder.setPriority(Notification.PRIORITY_MAX);
			}
			builder.setContentTitle(getString(R.string.app_name))
					.setContentText("Lockscreen is Running").setSmallIcon(R.drawable.ic_launcher);
			startForeground(1222, builder.build());

		} catch (Exception e) {
			// On API 26 and later a service started with startForegroundService must call
			// startForeground, so if building or posting the notification fails the service stops
			// itself instead.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				stopSelf();
			}
		}
	}

	/**
	 * API 26 and later need startForegroundService; any exception, such as one from background
	 * start limits, is swallowed and the service stays down.
	 */
	public static void start(Context ctx) {
		try {
			Intent i = new Intent(ctx, ScreenCallRecieverServices.class);
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				ctx.startForegroundService(i);
			} else {
				ctx.startService(i);
			}
		} catch (Exception e) {
			//can't start service here
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (mBroadcastReceiver != null) {
			unregisterReceiver(mBroadcastReceiver);
			mBroadcastReceiver = null;
		}
		if (mPhoneListener != null) {
			mTelephoneManager.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
		}

		if (mLock != null) {
			mLock.reenableKeyguard();
		}
		super.onDestroy();
	}


	/**
	 * Returns true only if a running service already has the class's name; otherwise it tries a
	 * start and returns false, so the caller skips its broadcast and the new service handles it in
	 * onStartCommand.
	 */
	boolean checkAndStartService(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		try {
			startService(new Intent(this, serviceClass));
		} catch (Exception e) {
			//can't start service here
		}
		return false;
	}

	class PhoneListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			// Call-state changes are serialized on the shared mCallStateLock.
			synchronized (mCallStateLock) {
				onCallStates(state);
			}
		}
	}
	private void onCallStates(int state) {
		// Idle after a ringing call asks for the lock screen again; idle without one only clears
		// the flag. OFFHOOK is not handled here.
		if (state == TelephonyManager.CALL_STATE_IDLE) {
			if (isOnCall) {
				sendBroadcast(new Intent("com.elrerel.live.lockscreen.LockerService.SHOW").setPackage(getPackageName()));
			}
			isOnCall = false;
		} else if (state == TelephonyManager.CALL_STATE_RINGING) {
			isOnCall = true;
			Intent iPhone = new Intent("com.elrerel.live.lockscreen.LockerService.HIDE").setPackage(getPackageName());
			sendBroadcast(iPhone);
		}
	}

	private void onPhoneScreenOff(Context context) {
		// Outgoing calls never ring, so the OFFHOOK check covers them where isOnCall does not.
		if (!isOnCall
				&& mTelephoneManager.getCallState() != TelephonyManager.CALL_STATE_OFFHOOK) {
			if(checkAndStartService(LiveLockServices.class)) {
				sendBroadcast(new Intent("com.elrerel.live.lockscreen.LockerService.SCREEN_OFF").setPackage(context.getPackageName()));
			}
		}
	}
}

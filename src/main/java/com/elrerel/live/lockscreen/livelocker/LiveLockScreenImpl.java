/*
 * Owns the overlay window that holds the lock screen. show builds a full-screen LiveLockMainView
 * once and adds it to the WindowManager. LiveLockhide removes it and drops the view, so the next
 * show builds a fresh one. Both keep LiveLockServices.isStarted in step with whether the lock is
 * up. Stopping always hides the window; an unlock also fires the stored PendingIntent once and
 * then reports to the service.
 */
package com.elrerel.live.lockscreen.livelocker;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.WindowManager;

import com.elrerel.live.lockscreen.R;
import com.elrerel.live.lockscreen.lockerview.TitliView;
import com.elrerel.live.lockscreen.lockservice.LiveLockServices;

/**
 * Shows a LiveLockMainView full-screen in an overlay window. _instance is the lock that is up.
 */
public class LiveLockScreenImpl implements LiveLockScreen {

	/**
	 * Set by the newest constructor and never cleared here, so it can point at a lock whose window
	 * is already gone.
	 */
	public static LiveLockScreenImpl _instance;

	private final LiveLockServices.ILockerService mLockerService;
	private final Context mContext;
	private final WindowManager mWindowManager;
	private WindowManager.LayoutParams mLayoutParams;
	private LiveLockMainView mMainView;
	private PendingIntent mPendingIntent;

	public LiveLockScreenImpl(LiveLockServices.ILockerService lockerService) {
		mLockerService = lockerService;
		mContext = lockerService.getContext();
		mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		_instance = this;
	}

	@Override
	public void show() {
		// The guard stops a second show from adding a second window while the lock is up;
		// isStarted is set either way.
		if (mMainView == null) {
			// From API 26, TYPE_APPLICATION_OVERLAY is the window type an app may use for an
			// overlay; older releases get TYPE_SYSTEM_ERROR.
			int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
					? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
					: WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
			mLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.MATCH_PARENT, type,
					WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
					PixelFormat.TRANSLUCENT);
			mMainView = new LiveLockMainView(mContext);
			mWindowManager.addView(mMainView, mLayoutParams);
		}
		LiveLockServices.isStarted = true;
	}

	@Override
	public void LiveLockhide() {
		if (mMainView != null) {
			mWindowManager.removeView(mMainView);
			// The view and its params are cleared right after removal, so a repeated hide skips
			// removeView and only resets the flag.
			mMainView = null;
			mLayoutParams = null;
		}
		LiveLockServices.isStarted = false;
	}

	@Override
	public void onLiveLockScreenOn() {
		// Screen on and off change nothing while the lock is hidden, since no view exists then.
		if (mMainView != null)
			((TitliView) mMainView.findViewById(R.id.titli_view)).resume();
	}

	@Override
	public void onLiveLockScreenOff() {
		if (mMainView != null)
			((TitliView) mMainView.findViewById(R.id.titli_view)).pause();
	}

	@Override
	public void onLiveLockStart(Intent intent) {
		show();
	}

	@Override
	public void onLiveLockStop(boolean isUnlock) {
		LiveLockhide();
		if (isUnlock) {
			// Sent at most once, because it is cleared after sending; a canceled intent is only
			// logged, and the unlock still reaches the service.
			if (mPendingIntent != null) {
				try {
					mPendingIntent.send();
				} catch (PendingIntent.CanceledException e) {
					e.printStackTrace();
				}
				mPendingIntent = null;
			}
			// Only a user unlock reaches the service; a stop with false only hides the window.
			mLockerService.onUnlock();
		}
	}

	public WindowManager.LayoutParams getWindowLayoutParams() {
		// Null while the lock is hidden, because LiveLockhide clears it.
		return mLayoutParams;
	}

	public void updateLayoutParam(WindowManager.LayoutParams params) {
		// Ignored while no view is up, since updateViewLayout needs a view that is in the window.
		if (mMainView != null)
			mWindowManager.updateViewLayout(mMainView, params);
	}

	public void setPendingIntent(PendingIntent pendingIntent) {
		mPendingIntent = pendingIntent;
	}
}

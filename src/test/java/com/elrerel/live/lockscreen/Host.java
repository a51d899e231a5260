/*
 * Test helpers that stand in for the device around the app under Robolectric. idle moves the main
 * looper's clock so that posted and delayed work runs. launch and runStartedService turn the app's
 * own intents into built activities and services. running and surface feed the ActivityManager
 * list and the SurfaceView callbacks that no real system provides here.
 */
package com.elrerel.live.lockscreen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSurfaceView;

import com.elrerel.live.lockscreen.lockerview.TitliView;

/**
 * Does the host's part that Robolectric leaves to a test: it creates the services that the app
 * starts and gives the lock screen's TitliView its surface.
 */
public final class Host {

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static void idle(long millis) {
		// idleFor moves the paused main looper's clock forward by the given time and runs every
		// task due by then; 0 runs only what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The activity that the launcher entry of the manifest opens. */
	public static Activity launch() throws Exception {
		// Follows the manifest's launcher entry, so the result is whichever activity the manifest
		// marks for the launcher.
		Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup drives the activity through create, start, resume and visible, so its layout is
		// inflated and its listeners are set.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Creates and starts the service that the app started last, or returns null for none. */
	public static ServiceController<? extends Service> runStartedService() throws Exception {
		// Idles first, so a start posted by a receiver or a service has been queued before the
		// queue is read.
		idle(0);
		// Each call takes one queued intent off the list, so repeated calls walk through every
		// service the app started.
		Intent intent = shadowOf(app()).getNextStartedService();
		if (intent == null)
			return null;
		Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		// onStartCommand gets flags 0 and start id 1, once, as if the system had just started the
		// service.
		ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
		// Idled again, so work the service posts while starting, such as putting the lock up, has
		// run before the caller looks.
		idle(0);
		return service;
	}

	/** Lists these services as running, as the system does for started services. */
	public static void running(Class<?>... types) {
		List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
		for (Class<?> type : types) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(app(), type);
			services.add(info);
		}
		// Each call sets the full list, so every service meant to be running must be passed in one
		// call.
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
	}

	public static void surface(TitliView view, boolean created) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		// Every callback the view registered gets the same fake holder on the calling thread:
		// surfaceCreated for true, surfaceDestroyed for false.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			if (created)
				callback.surfaceCreated(holder);
			else
				callback.surfaceDestroyed(holder);
		}
	}
}

/*
 * Runs the app's start-up path end to end in Robolectric. It opens the launcher activity, sends a
 * boot broadcast and runs every service that queues, then sends a screen-off and checks that the
 * lock view is in a window. Host supplies the parts a device would, such as starting queued
 * services, listing them as running and giving the TitliView a surface.
 */
package com.elrerel.live.lockscreen;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import com.elrerel.live.lockscreen.livelocker.LiveLockMainView;
import com.elrerel.live.lockscreen.lockerview.TitliView;
import com.elrerel.live.lockscreen.lockservice.LiveLockServices;
import com.elrerel.live.lockscreen.lockservice.ScreenCallRecieverServices;

/**
 * The app's start here, with Robolectric as its host (mvn -B test -Dtest=AppStart): the launcher
 * entry, a boot, then a screen-off, as on a phone.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		// Reports the overlay window as allowed, as if the user had granted it.
		ShadowSettings.setCanDrawOverlays(true);
		System.out.println("Launcher opens " + Host.launch().getClass().getSimpleName());

		Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Boot queues ScreenCallRecieverServices and LiveLockServices, as SettingsTest checks, and
		// the loop builds each one until no queued start is left.
		for (ServiceController<?> service; (service = Host.runStartedService()) != null; )
			System.out.println("Boot started " + service.get().getClass().getSimpleName());
		// Lists both services as running for ActivityManager queries, as a phone would for started
		// services.
		Host.running(ScreenCallRecieverServices.class, LiveLockServices.class);
		// Gives the TitliView its surface, which only a real window system would otherwise supply.
		Host.surface((TitliView) LiveLockMainView.getInstance().findViewById(R.id.titli_view), true);

		Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// Lets the screen-off receivers run before the lock's state is read.
		Host.idle(0);
		boolean shown = LiveLockMainView.getInstance().isAttachedToWindow();
		System.out.println("After a screen-off the lock screen is " + (shown ? "up" : "not up"));
		assertTrue(shown);
	}
}

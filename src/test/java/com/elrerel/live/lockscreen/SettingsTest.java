/*
 * Checks ManageSettingActivity and the boot path. The lock switch must start and stop
 * ScreenCallRecieverServices, and must refuse to turn on without the overlay grant. The passcode
 * switch must refuse to turn on without a code, and a boot broadcast must start both services. The
 * system keyguard's state is read through the shadow of a KeyguardLock made only for that check.
 */
package com.elrerel.live.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.CompoundButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import com.elrerel.live.lockscreen.lockservice.LiveLockServices;
import com.elrerel.live.lockscreen.lockservice.ScreenCallRecieverServices;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private static boolean keyguardEnabled() {
		KeyguardManager keyguard = (KeyguardManager) Host.app().getSystemService(Context.KEYGUARD_SERVICE);
		// A new KeyguardLock is made only to read the keyguard state through its shadow; its tag
		// plays no part.
		return shadowOf(keyguard.newKeyguardLock("probe")).isEnabled();
	}

	@Test
	public void launcherOpensSettingsThatSwitchTheLockOnAndOff() throws Exception {
		ShadowSettings.setCanDrawOverlays(true);
		Activity settings = Host.launch();
		assertTrue(settings instanceof ManageSettingActivity);
		CompoundButton lockSwitch = (CompoundButton) settings.findViewById(R.id.switch_lock);

		// One click turns the lock on. The queued service must be ScreenCallRecieverServices, in
		// the foreground with its running notification, and the system keyguard must be disabled.
		lockSwitch.performClick();
		ServiceController<?> screen = Host.runStartedService();
		assertTrue(screen.get() instanceof ScreenCallRecieverServices);
		Notification running = shadowOf(screen.get()).getLastForegroundNotification();
		assertEquals("Lockscreen is Running", running.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertFalse(keyguardEnabled());

		// The second click sends the DISABLE broadcast. After idling, the service has stopped
		// itself, and destroying it turns the keyguard back on.
		lockSwitch.performClick();
		Host.idle(0);
		assertTrue(shadowOf(screen.get()).isStoppedBySelf());
		screen.destroy();
		assertTrue(keyguardEnabled());
	}

	@Test
	public void switchingTheLockOnWithoutTheOverlayWindowOpensItsSystemScreen() throws Exception {
		// The overlay is not reported as allowed here, so isLockAllowed stops at its first check.
		Activity settings = Host.launch();
		CompoundButton lockSwitch = (CompoundButton) settings.findViewById(R.id.switch_lock);

		lockSwitch.performClick();
		// The switch goes back off, the overlay permission screen is the next activity started,
		// and no service is queued.
		assertFalse(lockSwitch.isChecked());
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(settings).getNextStartedActivity().getAction());
		assertNull(Host.runStartedService());
	}

	@Test
	public void passcodeCannotBeTurnedOnWithoutACode() throws Exception {
		Activity settings = Host.launch();
		CompoundButton passcodeSwitch = (CompoundButton) settings.findViewById(R.id.switch_passcode);

		// The passcode field is left empty, so the switch stays off, nothing is saved, and the
		// empty-code toast shows.
		passcodeSwitch.performClick();
		assertFalse(passcodeSwitch.isChecked());
		assertFalse(UserPreferenceManager.getBoolean("ENABLE_PASSCODE", false));
		assertEquals(settings.getString(R.string.passcode_empty), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bootStartsBothServices() throws Exception {
		// The boot receiver queues two starts, read here in order: the screen receiver service
		// first, then the lock service.
		Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

		assertTrue(Host.runStartedService().get() instanceof ScreenCallRecieverServices);
		assertTrue(Host.runStartedService().get() instanceof LiveLockServices);
	}
}

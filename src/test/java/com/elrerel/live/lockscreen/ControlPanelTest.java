/*
 * Checks the lock screen's quick-settings panel by clicking its controls in a live
 * LiveLockServices and reading back what the system services report. Each test starts from a newly
 * started lock with a camera flash present, music volume 5 and the ringer on normal. click idles
 * the main looper after each tap, so any posted work has run before the asserts. The toggles are
 * checked against WifiManager, BluetoothAdapter, Settings.System and AudioManager. The brightness
 * bar is checked against the window's attributes and the stored setting. The wallpaper and
 * settings buttons are checked for stopping the lock before their screens start.
 */
package com.elrerel.live.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import com.elrerel.live.lockscreen.livelocker.ControlPanelControler;
import com.elrerel.live.lockscreen.livelocker.LiveLockMainView;
import com.elrerel.live.lockscreen.lockservice.LiveLockServices;

@RunWith(RobolectricTestRunner.class)
public class ControlPanelTest {

	private final ContentResolver settings = Host.app().getContentResolver();
	private final AudioManager audio = (AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE);
	private ServiceController<LiveLockServices> lock;
	private LiveLockMainView shown;

	@Before
	public void showLock() {
		// The flash feature is reported as present so the flashlight box has a torch to switch.
		shadowOf(Host.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		// Fixed starting values: the volume tests count from 5, and the ringer cycle starts from
		// normal.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		// Started directly rather than through a screen-off, then idled so the lock window is up
		// before the view is read.
		lock = Robolectric.buildService(LiveLockServices.class).create().startCommand(0, 1);
		Host.idle(0);
		// The view this service just built; calling showLock again inside a test picks up the
		// newer one.
		shown = LiveLockMainView.getInstance();
	}

	private void click(int id) {
		shown.findViewById(id).performClick();
		Host.idle(0);
	}

	@Test
	public void boxesSwitchWifiBluetoothRotationAndAutoBrightness() {
		WifiManager wifi = (WifiManager) Host.app().getSystemService(Context.WIFI_SERVICE);
		// Read first, because the test only expects each radio to flip from whatever state
		// Robolectric starts with.
		boolean wifiOn = wifi.isWifiEnabled();
		boolean bluetoothOn = BluetoothAdapter.getDefaultAdapter().isEnabled();

		click(R.id.cb_wifi);
		click(R.id.cb_blutooth);
		click(R.id.cb_autorotation);
		click(R.id.relative_brightness);

		assertEquals(!wifiOn, wifi.isWifiEnabled());
		assertEquals(!bluetoothOn, BluetoothAdapter.getDefaultAdapter().isEnabled());
		// After one click each, rotation and automatic brightness are expected on from
		// Robolectric's default settings.
		assertEquals(1, Settings.System.getInt(settings, Settings.System.ACCELEROMETER_ROTATION, 0));
		assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
		// With automatic brightness on, the manual brightness bar is disabled.
		assertFalse(shown.findViewById(R.id.seekbar_brightness).isEnabled());
	}

	@Test
	public void torchFollowsItsBox() {
		click(R.id.cb_flashlight);
		// The torch state is read from a static field of ControlPanelControler.
		assertTrue(ControlPanelControler.isFlashLightOn);
		click(R.id.cb_flashlight);
		assertFalse(ControlPanelControler.isFlashLightOn);
	}

	@Test
	public void muteUnmuteToTwoThirdsAndTheVolumeBarSetsTheVolume() {
		SeekBar bar = (SeekBar) shown.findViewById(R.id.seekbar_volume);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		// relative_volume mutes music and zeroes the bar. cb_volume then unmutes to (int) (max *
		// 0.67f); if max were 15, that would be (int) 10.05 = 10.
		click(R.id.relative_volume);
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(0, bar.getProgress());
		click(R.id.cb_volume);
		assertEquals((int) (max * 0.67f), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		bar.setProgress(3);
		// The volume is expected only after onStopTrackingTouch, which the test calls itself
		// because no real drag ends here.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void brightnessBarLightsTheWindowWhileDraggingAndSavesOnRelease() {
		SeekBar bar = (SeekBar) shown.findViewById(R.id.seekbar_brightness);
		bar.setProgress(51);
		// Progress 51 of 255 gives a window brightness of 51 / 255 = 0.2 during the drag, while
		// the stored setting stays unset (-1). fromUser is passed as true, as for a touch.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 51, true);
		Host.idle(0);
		// Reads the overlay window's live layout params from its view root.
		assertEquals(0.2f, shown.getViewRootImpl().mWindowAttributes.screenBrightness, 0.001f);
		assertEquals(-1, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS, -1));

		// Releasing the bar writes its 51 to SCREEN_BRIGHTNESS.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		assertEquals(51, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS, -1));
	}

	@Test
	public void ringerBoxCyclesNormalSilentVibrate() {
		// Each click moves the ringer one step: normal to silent, silent to vibrate, vibrate back
		// to normal.
		click(R.id.cb_vibration);
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		click(R.id.cb_vibration);
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
		click(R.id.cb_vibration);
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
	}

	@Test
	public void backHidesThePanelAndItsButtonShowsItWithTheVolume() {
		View pannel = shown.findViewById(R.id.sortcut_pannel);
		// Changed after showLock, so the test can see the panel button reread the volume instead
		// of keeping the 5 set at start.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
		click(R.id.btn_pannel);
		assertEquals(View.VISIBLE, pannel.getVisibility());
		assertEquals(4, ((SeekBar) shown.findViewById(R.id.seekbar_volume)).getProgress());

		click(R.id.btn_back);
		// Back leaves the panel INVISIBLE rather than GONE.
		assertEquals(View.INVISIBLE, pannel.getVisibility());
	}

	@Test
	public void wallpaperAndSettingsButtonsUnlockThenOpenTheirScreens() {
		// With no passcode set, the wallpaper button takes the lock down, the service stops
		// itself, and WallpaperOnScreenActivity is the next activity started.
		click(R.id.btn_wallpaper);
		assertFalse(shown.isAttachedToWindow());
		assertTrue(shadowOf(lock.get()).isStoppedBySelf());
		assertEquals(WallpaperOnScreenActivity.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());

		// With a passcode on, showLock builds a second lock. Its settings button leaves the lock
		// up and starts nothing until the right code is entered.
		UserPreferenceManager.putString("PASSCODE", "12");
		UserPreferenceManager.putBoolean("ENABLE_PASSCODE", true);
		showLock();
		click(R.id.btn_setting);
		assertTrue(shown.isAttachedToWindow());
		assertNull(shadowOf(Host.app()).getNextStartedActivity());
		((EditText) shown.findViewById(R.id.passcode)).setText("12");
		// The correct code takes the lock down, and only then does ManageSettingActivity start.
		click(R.id.btn_unlock);
		assertFalse(shown.isAttachedToWindow());
		assertEquals(ManageSettingActivity.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
	}
}

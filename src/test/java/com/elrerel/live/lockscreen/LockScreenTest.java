/*
 * Follows the lock screen through its main paths in Robolectric. These are a screen-off starting
 * it, screen on and off pausing its drawing, a ringing call hiding it, and a drop unlocking it
 * with or without a passcode. TitliView's drawing is checked through the shadow canvas's text
 * description of each draw call. Touches go straight to the TitliView. Timing is checked by moving
 * the main looper's clock with Host.idle rather than by sleeping.
 */
package com.elrerel.live.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import com.elrerel.live.lockscreen.livelocker.LiveLockMainView;
import com.elrerel.live.lockscreen.lockerview.TitliView;
import com.elrerel.live.lockscreen.lockservice.LiveLockServices;
import com.elrerel.live.lockscreen.lockservice.ScreenCallRecieverServices;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

	private static ServiceController<LiveLockServices> startLock() {
		// Builds the service as the system would after a start request, then idles so the lock
		// window is added before the caller looks.
		ServiceController<LiveLockServices> lock = Robolectric.buildService(LiveLockServices.class).create().startCommand(0, 1);
		Host.idle(0);
		return lock;
	}

	private static TitliView titli() {
		return (TitliView) LiveLockMainView.getInstance().findViewById(R.id.titli_view);
	}

	/** Draws one frame of the lock screen on a 480 x 800 canvas and tells what it drew. */
	private static String frame() {
		// The 480 x 800 size fixes where the drop sits, which lift's coordinates depend on.
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		titli().draw(canvas);
		return shadowOf(canvas).getDescription();
	}

	/** Lifts a finger at x, y after a first frame has placed the drop 42% across and 82% down. */
	private static void lift(float x, float y) {
		frame();
		// Only an ACTION_UP is sent, with no down or move before it, and with down time and event
		// time 0.
		titli().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void screenOffStartsTheLockScreen() throws Exception {
		// Only the receiver service is created here; the lock service has to come from its
		// reaction to the broadcast.
		Robolectric.buildService(ScreenCallRecieverServices.class).create();
		Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));

		// The start queued by the screen-off must be LiveLockServices, with its window already up.
		Service lock = Host.runStartedService().get();
		assertTrue(lock instanceof LiveLockServices);
		assertTrue(LiveLockMainView.getInstance().isAttachedToWindow());
		assertTrue(LiveLockServices.isStarted);
	}

	@Test
	public void screenOffAndOnPauseAndResumeTheDrawingOfARunningLock() throws Exception {
		Robolectric.buildService(ScreenCallRecieverServices.class).create();
		startLock();
		// With both services listed as running, a screen-off is expected to pause the existing
		// lock rather than start another one.
		Host.running(ScreenCallRecieverServices.class, LiveLockServices.class);
		Host.surface(titli(), true);

		Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Host.idle(0);
		assertNull(Host.runStartedService());
		// The test takes drawable/star missing from a frame as paused drawing, and its return
		// after screen-on as resumed drawing.
		assertFalse(frame().contains("drawable/star"));

		Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		Host.idle(0);
		assertTrue(frame().contains("drawable/star"));

		// The surface goes while drawing is paused; destroying it must not wait forever.
		Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Host.idle(0);
		// The surface is destroyed on another thread and joined with a 5 second limit, so a
		// surfaceDestroyed that blocks fails the test instead of hanging it.
		Thread destroy = new Thread(() -> Host.surface(titli(), false));
		destroy.start();
		destroy.join(5000);
		assertFalse(destroy.isAlive());
	}

	@Test
	public void ringingCallHidesTheLockAndItsEndShowsItAgain() throws Exception {
		Robolectric.buildService(ScreenCallRecieverServices.class).create();
		startLock();
		View shown = LiveLockMainView.getInstance();
		TelephonyManager telephony = (TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE);

		// The shadow telephony manager reports the new call state to listeners, and the idle lets
		// them run. While the phone rings, the lock is gone and a screen-off starts nothing.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		Host.idle(0);
		assertFalse(shown.isAttachedToWindow());
		assertFalse(LiveLockServices.isStarted);
		Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertNull(Host.runStartedService());

		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		Host.idle(0);
		// A new LiveLockMainView is shown once the call ends, because hiding dropped the old one;
		// getInstance is read again rather than reusing shown.
		assertTrue(LiveLockMainView.getInstance().isAttachedToWindow());
		assertTrue(LiveLockServices.isStarted);
	}

	@Test
	public void liftingAFingerOnTheDropUnlocks900msLater() {
		ServiceController<LiveLockServices> lock = startLock();
		View shown = LiveLockMainView.getInstance();

		// A lift at (10, 10), far from the drop, leaves the lock up even after a second.
		lift(10, 10);
		Host.idle(1000);
		assertTrue(shown.isAttachedToWindow());

		// The drop sits near (0.42 x 480, 0.82 x 800) = (201.6, 656), so a lift at (211.6, 666)
		// lands on it. The lock is still up 800 ms later, gone at 900 ms, and the service has
		// stopped itself.
		lift(480 * 0.42f + 10, 800 * 0.82f + 10);
		Host.idle(800);
		assertTrue(shown.isAttachedToWindow());
		Host.idle(100);
		assertFalse(shown.isAttachedToWindow());
		assertTrue(shadowOf(lock.get()).isStoppedBySelf());
	}

	@Test
	public void passcodeSetInSettingsIsAskedForOnUnlock() throws Exception {
		// The passcode is set through the real settings screen: typing 1234 and turning the
		// passcode switch on saves both the code and the flag.
		Activity settings = Host.launch();
		((EditText) settings.findViewById(R.id.edit_passcode)).setText("1234");
		settings.findViewById(R.id.switch_passcode).performClick();
		ServiceController<LiveLockServices> lock = startLock();
		LiveLockMainView shown = LiveLockMainView.getInstance();
		EditText passcode = (EditText) shown.findViewById(R.id.passcode);

		lift(480 * 0.42f + 10, 800 * 0.82f + 10);
		// The lock stays up after the 900 ms because the drop opens the passcode box instead.
		Host.idle(900);
		assertTrue(shown.isAttachedToWindow());
		assertEquals(View.VISIBLE, shown.findViewById(R.id.passcode_box).getVisibility());

		// A wrong code leaves the lock up and empties the field.
		passcode.setText("9999");
		shown.findViewById(R.id.btn_unlock).performClick();
		Host.idle(0);
		assertTrue(shown.isAttachedToWindow());
		assertEquals("", passcode.getText().toString());

		passcode.setText("1234");
		shown.findViewById(R.id.btn_unlock).performClick();
		Host.idle(0);
		assertFalse(shown.isAttachedToWindow());
		assertTrue(shadowOf(lock.get()).isStoppedBySelf());
	}

	@Test
	public void titliDrawsTheBackgroundTheDropAndAButterflyThatMovesWithinTheView() {
		startLock();
		// The drawing sizes itself to this 100 x 100 canvas. The background is scaled to fit it,
		// and each butterfly position must lie within 0 to 60 on both axes.
		Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
		titli().draw(canvas);
		Host.idle(500);
		for (int i = 0; i < 100; i++)
			titli().draw(canvas);

		String drawn = shadowOf(canvas).getDescription();
		assertTrue(drawn.contains("drawable/bg scaled to 100 x 100"));
		assertTrue(drawn.contains("drawable/star"));
		Set<String> places = new HashSet<>();
		// The pattern also admits negative numbers, so a draw off the canvas fails the range check
		// instead of going unmatched.
		Matcher butterfly = Pattern.compile("drawable/butterfly at \\((-?\\d+),(-?\\d+)\\)").matcher(drawn);
		while (butterfly.find()) {
			int x = Integer.parseInt(butterfly.group(1));
			int y = Integer.parseInt(butterfly.group(2));
			assertTrue(x >= 0 && x <= 60 && y >= 0 && y <= 60);
			places.add(x + "," + y);
		}
		// More than 50 different places across 101 frames means the butterfly keeps moving rather
		// than sitting still.
		assertTrue(places.size() > 50);
	}
}

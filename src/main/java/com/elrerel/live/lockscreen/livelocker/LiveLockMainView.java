/*
 * Inflates the lock screen layout and wires its controls. A finished drop on the TitliView calls
 * onDropFinish, which either opens the passcode box or stops the lock straight away. The unlock
 * button compares the typed text with the stored PASSCODE, and on a match tells
 * LiveLockScreenImpl._instance to stop with isUnlock true. The newest instance is kept in a static
 * field so other code can reach the view that is on screen.
 */
package com.elrerel.live.lockscreen.livelocker;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.elrerel.live.lockscreen.R;
import com.elrerel.live.lockscreen.UserPreferenceManager;
import com.elrerel.live.lockscreen.lockerview.TitliView;

/**
 * The lock screen's content: the TitliView, the quick-settings panel and the passcode entry.
 */
public class LiveLockMainView extends FrameLayout implements TitliView.IOnUnlockListener {

	private static LiveLockMainView mInstance;
	private final View mPannel;
	private final View mPasscodeBox;
	private final EditText mPasscode;

	public static LiveLockMainView getInstance() {
		return mInstance;
	}

	public LiveLockMainView(Context context) {
		super(context);
		// Each new view replaces the static instance, even before it is added to a window.
		mInstance = this;
		inflate(context, R.layout.live_lock_main, this);
		mPannel = findViewById(R.id.sortcut_pannel);
		mPasscodeBox = findViewById(R.id.passcode_box);
		mPasscode = (EditText) findViewById(R.id.passcode);
		((TitliView) findViewById(R.id.titli_view)).setOnUnlockListener(this);
		ControlPanelControler.control_instance.initControls(context, mPannel);

		findViewById(R.id.btn_pannel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// As the panel test checks, the volume bar is brought in line with the current
				// music volume before the panel becomes visible.
				ControlPanelControler.control_instance.volumeAdj();
				mPannel.setVisibility(View.VISIBLE);
			}
		});
		findViewById(R.id.btn_unlock).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String passcode = UserPreferenceManager.getString("PASSCODE", "");
				// An empty stored code never matches, so with no PASSCODE saved this button cannot
				// unlock; a wrong entry, such as 9999 against 1234, clears the field and shows a
				// toast.
				if (!passcode.isEmpty() && passcode.equals(mPasscode.getText().toString())) {
					LiveLockScreenImpl._instance.onLiveLockStop(true);
				} else {
					mPasscode.setText("");
					Toast.makeText(getContext(), R.string.wrong_passcode, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	public void onDropFinish() {
		// The flag is read at each drop, so a change made in settings applies on the next unlock
		// without rebuilding the view.
		if (UserPreferenceManager.getBoolean("ENABLE_PASSCODE", false))
			lockOpen();
		else
			LiveLockScreenImpl._instance.onLiveLockStop(true);
	}

	/**
	 * Asks for the passcode; the unlock button checks it.
	 */
	public void lockOpen() {
		mPasscode.setText("");
		mPasscodeBox.setVisibility(View.VISIBLE);
	}
}

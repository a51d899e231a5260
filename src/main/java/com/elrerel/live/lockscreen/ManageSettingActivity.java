/*
 * Shows the stored lock and passcode flags on two switches and writes them back when the user
 * flips them. Turning the lock on first checks the overlay and write-settings grants. If a grant
 * is missing, the switch goes back off and the system screen for that grant opens. Otherwise
 * ENABLE_LOCK is saved and ScreenCallRecieverServices is started. Turning the lock off saves false
 * and sends a DISABLE broadcast scoped to this package. The passcode switch saves the field's code
 * as PASSCODE and will not turn on while the field is empty.
 */
package com.elrerel.live.lockscreen;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.elrerel.live.lockscreen.lockservice.ScreenCallRecieverServices;

/**
 * The settings screen: switches the lock on and off and sets the passcode.
 */
public class ManageSettingActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manage_setting);

		CompoundButton lockSwitch = (CompoundButton) findViewById(R.id.switch_lock);
		CompoundButton passcodeSwitch = (CompoundButton) findViewById(R.id.switch_passcode);
		final EditText passcodeEdit = (EditText) findViewById(R.id.edit_passcode);
		// The switches get their stored state before any listener is attached, so setting them
		// here neither saves anything nor starts the service.
		lockSwitch.setChecked(UserPreferenceManager.getBoolean("ENABLE_LOCK", false));
		passcodeSwitch.setChecked(UserPreferenceManager.getBoolean("ENABLE_PASSCODE", false));

		lockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked && !isLockAllowed()) {
					// The switch is put back so it does not show the lock as on while a grant is
					// missing; the return means nothing is saved in this call.
					buttonView.setChecked(false);
					return;
				}
				UserPreferenceManager.putBoolean("ENABLE_LOCK", isChecked);
				if (isChecked) {
					ScreenCallRecieverServices.start(ManageSettingActivity.this);
				} else {
					// The service's receiver is not exported, so the broadcast goes to this app only.
					sendBroadcast(new Intent("com.elrerel.live.lockscreen.ScreenRecieverService.DISABLE").setPackage(getPackageName()));
				}
			}
		});

		passcodeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// The code is read from the field only when the switch turns on, so later
					// edits to the field are not saved until the switch is turned on again.
					String passcode = passcodeEdit.getText().toString();
					if (passcode.isEmpty()) {
						Toast.makeText(ManageSettingActivity.this, R.string.passcode_empty, Toast.LENGTH_SHORT).show();
						buttonView.setChecked(false);
						return;
					}
					UserPreferenceManager.putString("PASSCODE", passcode);
				}
				// Turning the switch off only clears the flag; the stored PASSCODE is kept.
				UserPreferenceManager.putBoolean("ENABLE_PASSCODE", isChecked);
			}
		});
	}

	/**
	 * The lock needs the overlay window and the system settings that the panel writes; where one
	 * is not allowed yet, the system screen that allows it is opened instead.
	 */
	private boolean isLockAllowed() {
		// Before API 23 these grants have no runtime check, so the lock is always allowed.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		// The package: uri makes each system screen open on this app's own entry.
		Uri uri = Uri.parse("package:" + getPackageName());
		// The overlay is checked first, so with both grants missing only the overlay screen opens,
		// and the write-settings screen comes on a later try.
		if (!Settings.canDrawOverlays(this)) {
			startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri));
			return false;
		}
		if (!Settings.System.canWrite(this)) {
			startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, uri));
			return false;
		}
		return true;
	}
}

/*
 * Drives the lock screen's quick-settings panel. initControls binds the checkboxes, seek bars and
 * buttons inside a given root view and seeds each one from the current system state. Only after
 * that does it attach listeners that write changes back to Wi-Fi, Bluetooth, auto-rotation,
 * brightness, media volume, ringer mode and the camera flash. The single shared instance,
 * control_instance, holds the bound views, the context and the open Camera, so initControls must
 * run before any panel listener exists. The static helpers read and write Settings.System and the
 * radio adapters on their own and need no setup. Brightness reaches the screen through an Activity
 * window or through LiveLockScreenImpl._instance, and the wallpaper and settings buttons leave the
 * lock screen through that same instance.
 */
package com.elrerel.live.lockscreen.livelocker;

import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.elrerel.live.lockscreen.ManageSettingActivity;
import com.elrerel.live.lockscreen.R;
import com.elrerel.live.lockscreen.UserPreferenceManager;
import com.elrerel.live.lockscreen.WallpaperOnScreenActivity;

public class ControlPanelControler 
{
	private CheckBox wifiCheckBox,flashLightCheckBox,autoBrightnessCheckBox,autoRotateCheckBox,bluetoothCheckBox,controlvolumeCheckBox,ringingCheckBox;
	private ImageView wallpaperButton,btn_back,settingButton;
	/**
	 * Created eagerly with a private constructor, so every caller shares these view and camera
	 * fields; calling initControls again rebinds them to the newer root view.
	 */
	public static ControlPanelControler control_instance=new ControlPanelControler();
	private RelativeLayout relative_brightness,relative_volume;
    private Camera mCamera;
	private  SeekBar brightnessSeekBar,volumeSeekBar;
	private  Context mContext;
	private AudioManager mAudioManager;
	/**
	 * Static, so it survives a rebind and lets initControls show the flashlight checkbox as on
	 * when the torch was left running.
	 */
	public static boolean isFlashLightOn=false;
	static Handler mHandler=new Handler();
	
	private ControlPanelControler()
	{ 
		
	}
	
    /**
     * One listener serves six checkboxes, told apart by view id; the ringer checkbox has its own
     * listener.
     */
    private CompoundButton.OnCheckedChangeListener ChangeCheckListener=new CompoundButton.OnCheckedChangeListener() 
    {
		
		 public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) 
			{

				switch (buttonView.getId())
				{
					case R.id.cb_blutooth:
						
						setBluetooth(mContext, isChecked);
						break;
	
					case R.id.cb_wifi:
						
						toggleButtonWiFiConection(mContext, isChecked);
						break;
						
					case R.id.cb_flashlight:
						
						if(isFlashLightSupport(mContext.getPackageManager()))
						{
							// Only a change of state reaches flashLightControl; a checkbox
							// unchecked while the flag already reads off just releases any camera
							// still held.
							if(isChecked!=isFlashLightOn)
							flashLightControl(isChecked);
							else if(!isChecked)
							cameraRelease();
						}	
						break;
						
					case R.id.cb_volume:
						
						// Checked means muted, so media volume goes to 0. Unchecked restores two
						// thirds of the bar's maximum and writes it to both bar and stream, e.g.
						// max 15 gives (int)(15*0.67f) = 10.
						if(isChecked)
						{
							mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
							volumeSeekBar.setProgress(0);
						}
						else
						{
							int value=(int)(volumeSeekBar.getMax()*0.67f);
							volumeSeekBar.setProgress(value);
							mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
						}
						break;
					case R.id.cb_autorotation:
						
						setAutoOrientationEnabled(mContext, isChecked);
						break;
					case R.id.cb_brightness:
						
						// Checked means automatic mode, so manual brightness dragging is disabled
						// while it is on.
						brightnessSeekBar.setEnabled(isChecked?false:true);
						setPhoneAutoBrightness(mContext,isChecked);
						break;	
				}
			}
    };
    
    /**
     * Takes the current ringer mode and moves to the next one: silent to vibrate, vibrate to
     * normal, normal to silent; anything else becomes normal. The icon shows the new mode.
     */
    private void ringingModeAdj(int mode)
	{
		// The icon defaults to sound-on, which covers both the vibrate-to-normal step and the
		// default case.
		int d=R.drawable.ic_sound_on_pressed_icon;
		switch(mode)
		{
			case AudioManager.RINGER_MODE_SILENT:
				mode=AudioManager.RINGER_MODE_VIBRATE;
				d=R.drawable.ic_sound_vibrate_pressed_icon;
				break;
			case AudioManager.RINGER_MODE_VIBRATE:
				mode=AudioManager.RINGER_MODE_NORMAL;
				break;
			case AudioManager.RINGER_MODE_NORMAL:
				mode=AudioManager.RINGER_MODE_SILENT;	
				d=R.drawable.ic_sound_off_pressed_icon;
				break;
			default:
				mode=AudioManager.RINGER_MODE_NORMAL;
				break;
		}
		mAudioManager.setRingerMode(mode);
		ringingCheckBox.setCompoundDrawablesWithIntrinsicBounds( 0, d, 0, 0);
	}
    
    /**
     * Shows the icon for the current mode: silent, vibrate or normal.
     */
    private void initRingMode(int mode)
	{
		// A mode outside the three keeps the sound-off icon.
		int d=R.drawable.ic_sound_off_pressed_icon;
		switch(mode)
		{
			case AudioManager.RINGER_MODE_SILENT:
				d=R.drawable.ic_sound_off_pressed_icon;
				break;
			case AudioManager.RINGER_MODE_VIBRATE:
				d=R.drawable.ic_sound_vibrate_pressed_icon;
				break;
			case AudioManager.RINGER_MODE_NORMAL:
				d=R.drawable.ic_sound_on_pressed_icon;	
				break;
		}
		ringingCheckBox.setCompoundDrawablesWithIntrinsicBounds( 0, d, 0, 0);
	}
    
    /**
     * Frees the camera and nulls the field, so the next turn-on opens a fresh one.
     */
    private void cameraRelease()
	{
		if(mCamera!=null)
		{
	        mCamera.release();
	        mCamera=null;
		}
	}
    
	/**
	 * Turning on opens the camera if none is held, sets torch mode, starts a preview and then sets
	 * the flag. Turning off switches the flash off, stops the preview, clears the flag and
	 * releases the camera. Any exception clears the flag and releases the camera only on the off
	 * path.
	 */
	public void flashLightControl(boolean isChecked)
	{
		try
		{
			if(!isChecked)
			{
				if(mCamera!=null)
				{
					Camera.Parameters mParameters=mCamera.getParameters();
					mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					mCamera.setParameters(mParameters);
					mCamera.stopPreview();
				}
				isFlashLightOn=isChecked;
				cameraRelease();
			}
			else
			{
				if(mCamera==null)
				mCamera=Camera.open();
				Camera.Parameters mParameters=mCamera.getParameters();
				mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				mCamera.setParameters(mParameters);
				// A running preview needs a target; texture 0 gives it one without any visible
				// surface.
				mCamera.setPreviewTexture(new SurfaceTexture(0));
				mCamera.startPreview();
				isFlashLightOn=isChecked;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			isFlashLightOn=false;
			if(!isChecked)
			cameraRelease();
		}
	}
	
	/**
	 * Returns the stored brightness in the 0..255 system range, or full brightness 255 when the
	 * setting does not exist.
	 */
	public static int getVelueOfBrightness(Context context)
	{
		try
		{
			return Settings.System.getInt(context.getContentResolver(),Settings.System.SCREEN_BRIGHTNESS);
		}
		catch (Settings.SettingNotFoundException e)
		{
			e.printStackTrace();
			return 255;
		}
	}
	
	/**
	 * Returns true only for automatic mode; a missing setting counts as manual.
	 */
	public static boolean isPhoneAutoBrightness(Context context)
	{
		try 
		{
			return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE)==Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC?true:false;
		} 
		catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}
		
	public static void setPhoneAutoBrightness(Context context,boolean on)
	{
		try
		{
			Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 
					on ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static boolean isAutoPhoneOrientaitonEnable(Context context)
	{
		try
		{
			// An absent setting reads as 0, and any failure also reports false.
			return Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0)==1?true:false;
		}
		catch(Exception e)
		{
			return false;
		}
	}
	
	public static boolean isFlashLightSupport(PackageManager pm)
	{
		if(pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
			return true;
		else
			return false;
	}
	
	public static boolean isWifiStateEnble(Context context)
	{
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		return wifi.isWifiEnabled();
	}
	
	public static void setAutoOrientationEnabled(Context context, boolean enabled) 
	{
		Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, enabled ? 1 : 0);
	}
	
	/**
	 * With saveChnage the value is also written to the system setting. Either way it is applied to
	 * a window at once: the Activity's own window when context is an Activity, otherwise the lock
	 * screen's parameters. Nothing is applied when that instance or its parameters are null.
	 */
	public static void setPhoneBrightness(Context context,int brigness,boolean saveChnage) 
	{
		if(saveChnage)
		Settings.System.putInt(context.getContentResolver(),Settings.System.SCREEN_BRIGHTNESS, brigness);
		
		if(context!=null && context instanceof Activity)
		{
			Window win=((Activity)context).getWindow();
			WindowManager.LayoutParams mLayoutParam=win.getAttributes();
			// The float cast avoids integer division: 128 gives about 0.502 and 255 gives 1.0, the
			// window's full range.
			mLayoutParam.screenBrightness =(float)brigness/255;
			win.setAttributes(mLayoutParam);
		}
		else
		{
				if(LiveLockScreenImpl._instance==null)
					return;
				
				WindowManager.LayoutParams mLayoutParam=LiveLockScreenImpl._instance.getWindowLayoutParams();
				if(mLayoutParam==null)
					return;
				mLayoutParam.screenBrightness=(float)brigness/255;
				LiveLockScreenImpl._instance.updateLayoutParam(mLayoutParam);
		}
	}
	
	/**
	 * Calls setWifiEnabled only when the current state differs from the requested one.
	 */
	public static void toggleButtonWiFiConection(Context context, boolean enabled) 
	{
        if(enabled) 
        {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if(!wifi.isWifiEnabled()) 
            {
                wifi.setWifiEnabled(true);
            }
        } 
        else 
        {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if(wifi.isWifiEnabled()) 
            {
                wifi.setWifiEnabled(false);
            }
        }
	}	
	
	/**
	 * Pulls the bar back to the current media volume, and does nothing until initControls has set
	 * the bar and the audio manager.
	 */
	public void volumeAdj()
	{
		if(volumeSeekBar!=null && mAudioManager!=null)
		{
			volumeSeekBar.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		}
	}
	
	/**
	 * Returns the result of enable or disable when a change is requested, and true when the
	 * adapter is already in the requested state.
	 */
	public static boolean setBluetooth(Context context,boolean enable)
	{
		BluetoothAdapter bAdapter=BluetoothAdapter.getDefaultAdapter();
		boolean isenable=bAdapter.isEnabled();
		if(enable && !isenable)
		return bAdapter.enable();
		else
		if(!enable && isenable)
		return bAdapter.disable();
		else
			return true;
	}
	
	public static boolean isBluetoothEnble(Context context)
	{
		return BluetoothAdapter.getDefaultAdapter().isEnabled();	
	}
	
	/**
	 * rootControl must hold every view id looked up below; mContext and mAudioManager are set
	 * first because the listeners read them.
	 */
	public void initControls(Context context,View rootControl)
	{
		mContext=context;	
		mAudioManager=(AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		relative_brightness=(RelativeLayout) rootControl.findViewById(R.id.relative_brightness);
		relative_volume=(RelativeLayout) rootControl.findViewById(R.id.relative_volume);
		wallpaperButton=(ImageView) rootControl.findViewById(R.id.btn_wallpaper);
		btn_back=(ImageView)rootControl.findViewById(R.id.btn_back);
		settingButton=(ImageView) rootControl.findViewById(R.id.btn_setting);
		wifiCheckBox=(CheckBox) rootControl.findViewById(R.id.cb_wifi);
		flashLightCheckBox=(CheckBox) rootControl.findViewById(R.id.cb_flashlight);
		autoRotateCheckBox=(CheckBox) rootControl.findViewById(R.id.cb_autorotation);
		autoBrightnessCheckBox=(CheckBox) rootControl.findViewById(R.id.cb_brightness);
		controlvolumeCheckBox=(CheckBox) rootControl.findViewById(R.id.cb_volume);
		ringingCheckBox=(CheckBox) rootControl.findViewById(R.id.cb_vibration);
		brightnessSeekBar=(SeekBar) rootControl.findViewById(R.id.seekbar_brightness);
		volumeSeekBar=(SeekBar) rootControl.findViewById(R.id.seekbar_volume);
		bluetoothCheckBox=(CheckBox) rootControl.findViewById(R.id.cb_blutooth);
		
		// States are seeded before any listener is attached, so these setChecked calls write
		// nothing back to the system.
		boolean isAutoBrightness= isPhoneAutoBrightness(mContext);
		autoBrightnessCheckBox.setChecked(isAutoBrightness);
        int currVolume=mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        controlvolumeCheckBox.setChecked(currVolume==0?true:false);
        wifiCheckBox.setChecked(isWifiStateEnble(mContext));
        autoRotateCheckBox.setChecked(isAutoPhoneOrientaitonEnable(mContext));
        flashLightCheckBox.setEnabled(isFlashLightSupport(mContext.getPackageManager()));
        flashLightCheckBox.setChecked(isFlashLightOn);
        bluetoothCheckBox.setChecked(isBluetoothEnble(context));
        wifiCheckBox.setOnCheckedChangeListener(ChangeCheckListener);
        flashLightCheckBox.setOnCheckedChangeListener(ChangeCheckListener);
        autoRotateCheckBox.setOnCheckedChangeListener(ChangeCheckListener);
        autoBrightnessCheckBox.setOnCheckedChangeListener(ChangeCheckListener);
        controlvolumeCheckBox.setOnCheckedChangeListener(ChangeCheckListener);
        bluetoothCheckBox.setOnCheckedChangeListener(ChangeCheckListener);
        initRingMode(mAudioManager.getRingerMode());
        // Its isChecked is ignored: every toggle advances the ringer one step from the mode read
        // at that moment.
        ringingCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
        {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				ringingModeAdj(mAudioManager.getRingerMode());
			}
		});
        
        brightnessSeekBar.setEnabled(isAutoBrightness? false:true);
        // A max of 255 matches the brightness setting range, so the bar's progress is used as the
        // raw setting value.
        brightnessSeekBar.setMax(255);
        brightnessSeekBar.setProgress(getVelueOfBrightness(mContext));
        volumeSeekBar.setMax(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeSeekBar.setProgress(currVolume);
        // While dragging, brightness is applied to the window only; the setting is written once,
        // when the finger lifts.
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
        {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) 
			{
				setPhoneBrightness(mContext,seekBar.getProgress(),true);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) 
			{

			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean formUser) 
			{
				// Skips programmatic changes, so setProgress calls do not alter the window.
				if(formUser)
				{
					setPhoneBrightness(mContext,seekBar.getProgress(),false);
				}
			}
		});
        
        // Volume is applied only when dragging stops; moving the bar alone changes nothing.
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
        {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) 
			{
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, seekBar.getProgress(), 0);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) 
			{

			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean formUser) 
			{

			}
		});
        
        wallpaperButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) 
			{
				// Creates a one-shot pending intent with request code 12 for the wallpaper screen
				// and hands it to the lock screen. The lock screen is then sent to lockOpen when
				// ENABLE_PASSCODE is set, or stopped with onLiveLockStop(true). Nothing happens
				// when the lock screen instance is null.
				PendingIntent pendingIntent=PendingIntent.getActivity(mContext, 12, new Intent(mContext,WallpaperOnScreenActivity.class) .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				,PendingIntent.FLAG_ONE_SHOT);
				if(LiveLockScreenImpl._instance!=null)
				{
					LiveLockScreenImpl._instance.setPendingIntent(pendingIntent);
					if(UserPreferenceManager.getBoolean("ENABLE_PASSCODE", false))
					LiveLockMainView.getInstance().lockOpen();
					else
						LiveLockScreenImpl._instance.onLiveLockStop(true);
				}
			}
		});
        
        btn_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) 
			{
				LinearLayout linearlayout=(LinearLayout) rootControl.findViewById(R.id.sortcut_pannel);
				// INVISIBLE keeps the panel's layout space, unlike GONE.
				linearlayout.setVisibility(View.INVISIBLE);
			}

		});
        
        settingButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) 
			{
				// Same hand-off as the wallpaper button, with request code 13 so its pending
				// intent differs from the wallpaper one.
				PendingIntent pendingIntent=PendingIntent.getActivity(mContext, 13, new Intent(mContext,ManageSettingActivity.class) .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				,PendingIntent.FLAG_ONE_SHOT);
				if(LiveLockScreenImpl._instance!=null)
				{
					LiveLockScreenImpl._instance.setPendingIntent(pendingIntent);
					if(UserPreferenceManager.getBoolean("ENABLE_PASSCODE", false))
					LiveLockMainView.getInstance().lockOpen();
					else
						LiveLockScreenImpl._instance.onLiveLockStop(true);
				}
			}
		});
        
		// Tapping the whole row toggles its checkbox, which then goes through ChangeCheckListener
		// like a direct tap.
		relative_brightness.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				autoBrightnessCheckBox.toggle();
			}
		});
		
		relative_volume.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				controlvolumeCheckBox.toggle();
			}
		});
	}
}

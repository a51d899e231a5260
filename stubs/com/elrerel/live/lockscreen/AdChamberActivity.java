/*
 * Abstract activity whose ad methods do nothing.
 */
package com.elrerel.live.lockscreen;

import android.app.Activity;

/**
 * Stand-in for the ad service's base activity: the ad service is not rebuilt here, so this shows
 * no ad.
 */
public abstract class AdChamberActivity extends Activity {

	abstract Activity getmyactivity();

	void inIt() {
	}

	void permanentShowAd() {
	}

	void shouldShowAd() {
	}
}

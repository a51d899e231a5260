/*
 * Base for animation listeners that supplies empty start and repeat callbacks, leaving subclasses
 * to write only onAnimationEnd.
 */
package com.elrerel.live.lockscreen.livelocker;

import android.view.animation.Animation;

public abstract class AnimationListener implements Animation.AnimationListener{

	@Override
	public void onAnimationRepeat(Animation animation) {}

	@Override
	public void onAnimationStart(Animation animation) {}

	

}

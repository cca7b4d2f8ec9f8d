package com.mirabex.tunekast3.utils.animation;

import android.view.animation.Animation;

/**
 * Animation listener that does nothing, so a subclass overrides only the callbacks it needs.
 */
public class EmptyAnimationAdapter implements Animation.AnimationListener {
	/**
	 * Empty bodies: a subclass overriding one callback gets no effect from the other two.
	 */
	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}

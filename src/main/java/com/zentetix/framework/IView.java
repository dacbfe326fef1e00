package com.zentetix.framework;

import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

/**
 * A view helper.
 */
public interface IView {

	/** Interpolator of the progress spinners: constant speed. */
	Interpolator ANIMATION_INTERPOLATOR = new LinearInterpolator();
}

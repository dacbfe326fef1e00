/*
 * Behaves exactly as ViewPager; its two constructors pass straight through, and the second lets
 * XML layouts inflate it.
 */
package com.zentetix.framework;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * ViewPager of the tutorial pages (TutorialActivity).
 */
public class HackyViewPager extends ViewPager {

	public HackyViewPager(Context context) {
		super(context);
	}

	public HackyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

package com.zentetix.framework;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

/**
 * Navigation bar button (back, menu) showing a FontAwesome glyph set with setIcon(code). It is
 * centred, 24 sp, and tinted with app_settings "app_std_android_menu_tint_color" (darker while
 * pressed) when that setting exists.
 */
public class CustomNavButton extends AwesomeTextView {

	public CustomNavButton(Context context) {
		super(context);
		init();
	}

	public CustomNavButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setGravity(Gravity.CENTER);
		setIconSize(24);
		setIconColorByKey("app_std_android_menu_tint_color", true);
	}
}

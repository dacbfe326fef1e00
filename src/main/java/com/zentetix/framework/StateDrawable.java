package com.zentetix.framework;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;

/**
 * Tab bar icon that follows the tab title's colours: tinted with app_settings
 * "app_tabbar_selected_text_color" while selected, with "app_tabbar_text_color"
 * otherwise. A state whose colour setting is missing shows the image untinted.
 */
public class StateDrawable extends LayerDrawable {

	public StateDrawable(Drawable[] layers) {
		super(layers);
	}

	@Override
	public boolean isStateful() {
		return true;
	}

	@Override
	protected boolean onStateChange(int[] states) {
		boolean selected = false;
		for (int state : states) {
			if (state == android.R.attr.state_selected)
				selected = true;
		}
		String color = IPConstants.app_settings == null ? null : IPConstants.app_settings
				.get(selected ? "app_tabbar_selected_text_color" : "app_tabbar_text_color");
		if (TextUtils.isEmpty(color)) {
			clearColorFilter();
		} else {
			setColorFilter(ColorParser.parseColor(color), PorterDuff.Mode.SRC_ATOP);
		}
		invalidateSelf();
		super.onStateChange(states);
		return true;
	}
}

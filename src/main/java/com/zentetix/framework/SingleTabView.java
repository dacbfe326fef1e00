package com.zentetix.framework;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * One entry of the category breadcrumb (DynamicTabView): the level's name, in app_settings
 * "app_std_title_header_color" (dark gray without it), faded unless selected.
 */
public class SingleTabView extends TextView {

	public SingleTabView(Context context) {
		super(context);
		init();
	}

	public SingleTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// 10 dp converted and rounded to whole pixels; at a density of 1.5 this gives 15 px.
		int padding = Math.round(10 * getResources().getDisplayMetrics().density);
		setPadding(padding, padding, padding, padding);
		setGravity(Gravity.CENTER);
		setSingleLine(true);
		setTextSize(15);
		int color = Color.DKGRAY;
		// app_settings may be null before the settings load; dark gray is then kept.
		if (IPConstants.app_settings != null) {
			String value = IPConstants.app_settings.get("app_std_title_header_color");
			if (!TextUtils.isEmpty(value)) {
				color = ColorParser.parseColor(value);
			}
		}
		// Unselected text keeps 3/5 of the alpha with the same RGB: an opaque 255 becomes 765 / 5
		// = 153 by integer division.
		int faded = Color.argb(Color.alpha(color) * 3 / 5, Color.red(color), Color.green(color),
				Color.blue(color));
		// The first state set that matches wins, and the empty set matches every state, so the
		// selected entry must come first.
		setTextColor(new ColorStateList(new int[][] { new int[] { android.R.attr.state_selected },
				new int[] {} }, new int[] { color, faded }));
	}

	public String getTabName() {
		return getText().toString();
	}
}

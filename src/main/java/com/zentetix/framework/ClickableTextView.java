package com.zentetix.framework;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text of a link row (ClickableLayout): one colour for the normal state, the same colour darkened
 * to 80% brightness while pressed.
 */
public class ClickableTextView extends TextView {

	public ClickableTextView(Context context) {
		super(context);
	}

	public ClickableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Pressed state gets ClickableLayout.getDarkencolor(color), every other state the plain color.
	 */
	public void setStateColors(int color) {
		setTextColor(new ColorStateList(new int[][] {
				new int[] { android.R.attr.state_pressed }, new int[] {} },
				new int[] { ClickableLayout.getDarkencolor(color), color }));
	}
}

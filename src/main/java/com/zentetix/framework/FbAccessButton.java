package com.zentetix.framework;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The Facebook login / logout button of the account screen: white text on Facebook blue,
 * with rounded corners. The screen sets its text and click action from the session state.
 */
public class FbAccessButton extends Button {

	public FbAccessButton(Context context) {
		super(context);
		init();
	}

	public FbAccessButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		GradientDrawable background = new GradientDrawable();
		background.setColor(getResources().getColor(R.color.com_facebook_blue));
		background.setCornerRadius(5 * getResources().getDisplayMetrics().density);
		setBackgroundDrawable(background);
		setTextColor(Color.WHITE);
	}
}

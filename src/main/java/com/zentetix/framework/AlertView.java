package com.zentetix.framework;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Message box in one row: a warning glyph, the message and, once setButton() is called, a button
 * (id R.id.btn) whose click the caller handles.
 */
public class AlertView extends LinearLayout {

	/** FontAwesome "exclamation-triangle". */
	private static final String ICON_WARNING = "f071";

	private final AwesomeTextView mIcon;
	private final TextView mMessage;
	private final CustomButton mButton;

	public AlertView(Context context) {
		this(context, null);
	}

	public AlertView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		int pad = dp(8);
		setPadding(pad, pad, pad, pad);

		mIcon = new AwesomeTextView(context);
		mIcon.setIcon(ICON_WARNING);
		LayoutParams iconParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		iconParams.rightMargin = pad;
		addView(mIcon, iconParams);

		mMessage = new TextView(context);
		addView(mMessage, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

		mButton = new CustomButton(context);
		mButton.setId(R.id.btn);
		mButton.setVisibility(View.GONE);
		LayoutParams btnParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		btnParams.leftMargin = pad;
		addView(mButton, btnParams);
	}

	public void setAlertMessage(String message) {
		mMessage.setText(message);
	}

	public void setMessageColor(int color) {
		mMessage.setTextColor(color);
	}

	/** Message text size in sp. */
	public void setMessageSize(float size) {
		mMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
	}

	public void setIconColor(int color) {
		mIcon.setIconColor(color);
	}

	/** Glyph size in sp. */
	public void setIconSize(int size) {
		mIcon.setIconSize(size);
	}

	public void hideIcon() {
		mIcon.setVisibility(View.GONE);
	}

	/**
	 * Shows the button with the given text, coloured by the CustomButton style.
	 * 
	 * @param style CustomButton style name, e.g. "inforyou_login"
	 */
	public void setButton(String style, int text) {
		mButton.setText(text);
		mButton.setBackgroundStateColors(style, true, false);
		mButton.setVisibility(View.VISIBLE);
	}

	private int dp(int value) {
		return Math.round(value * Utils.getDensity(getContext()));
	}
}

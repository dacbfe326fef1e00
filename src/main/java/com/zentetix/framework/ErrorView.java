package com.zentetix.framework;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shown in place of a screen's content when it has nothing to show: a large FontAwesome symbol, a
 * message for the kind of error (setSymbolicImage) and the retry button R.id.tvButtonRetry, whose
 * click listener the screen sets. The children are built here; a layout only declares the view.
 */
public class ErrorView extends LinearLayout {

	private static final int TEXT_COLOR = 0xFF888888;

	private AwesomeTextView mSymbol;
	private TextView mMessage;

	public ErrorView(Context context) {
		super(context);
		init();
	}

	public ErrorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		Context context = getContext();
		int padding = Math.round(20 * getResources().getDisplayMetrics().density);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		setPadding(padding, padding, padding, padding);

		mSymbol = new AwesomeTextView(context);
		mSymbol.setIconSize(64);
		mSymbol.setIconColor(TEXT_COLOR);
		mSymbol.setGravity(Gravity.CENTER);
		addView(mSymbol, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		mMessage = new TextView(context);
		mMessage.setTextSize(16);
		mMessage.setTextColor(TEXT_COLOR);
		mMessage.setGravity(Gravity.CENTER);
		mMessage.setPadding(0, padding / 2, 0, padding);
		addView(mMessage, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		Button retry = new Button(context);
		retry.setId(R.id.tvButtonRetry);
		retry.setText(R.string.error_view_retry);
		addView(retry, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		setSymbolicImage("nodata");
	}

	/**
	 * Shows the symbol and message of type: nodata, nonet, nofavorite, notloggedin,
	 * nolocationdata, noevents or disableduser (ignoring case); any other type shows "nodata".
	 */
	public void setSymbolicImage(String type) {
		String glyph = "f05a"; // info-circle
		int message = R.string.error_view_nodata;
		if ("nonet".equalsIgnoreCase(type)) {
			glyph = "f1eb"; // wifi
			message = R.string.error_view_nonet;
		} else if ("nofavorite".equalsIgnoreCase(type)) {
			glyph = "f006"; // star-o
			message = R.string.error_view_nofavorite;
		} else if ("notloggedin".equalsIgnoreCase(type)) {
			glyph = "f023"; // lock
			message = R.string.error_view_notloggedin;
		} else if ("nolocationdata".equalsIgnoreCase(type)) {
			glyph = "f041"; // map-marker
			message = R.string.error_view_nolocationdata;
		} else if ("noevents".equalsIgnoreCase(type)) {
			glyph = "f073"; // calendar
			message = R.string.error_view_noevents;
		} else if ("disableduser".equalsIgnoreCase(type)) {
			glyph = "f05e"; // ban
			message = R.string.error_view_disableduser;
		}
		mSymbol.setIcon(glyph);
		mMessage.setText(message);
	}
}

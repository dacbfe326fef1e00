package com.zentetix.framework;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Toast with a FontAwesome glyph and a message on a rounded box coloured by the kind of message.
 */
public class CustomToast {

	private static final int COLOR_POSITIVE = 0xE62E7D32;
	private static final int COLOR_NEGATIVE = 0xE6C62828;
	private static final int COLOR_NEUTRAL = 0xE6424242;

	/**
	 * Builds (does not show) the toast. The view is built in code, so root (the screen's root
	 * layout) is not needed.
	 * 
	 * @param icon glyph hex code ("f058"); null or empty shows the message alone
	 * @param gravity Gravity of the toast, yOffset its vertical offset in px
	 * @param type "+ve" green box, "-ve" red box, anything else ("neutral") dark gray box
	 */
	public static Toast getToast(Context context, RelativeLayout root, String msg, int duration,
			String icon, int gravity, int yOffset, String type) {
		float density = context.getResources().getDisplayMetrics().density;
		int padding = Math.round(12 * density);

		LinearLayout box = new LinearLayout(context);
		box.setOrientation(LinearLayout.HORIZONTAL);
		box.setGravity(Gravity.CENTER_VERTICAL);
		box.setPadding(padding, padding, padding, padding);

		GradientDrawable bg = new GradientDrawable();
		bg.setCornerRadius(8 * density);
		if ("+ve".equals(type)) {
			bg.setColor(COLOR_POSITIVE);
		} else if ("-ve".equals(type)) {
			bg.setColor(COLOR_NEGATIVE);
		} else {
			bg.setColor(COLOR_NEUTRAL);
		}
		box.setBackgroundDrawable(bg);

		if (!TextUtils.isEmpty(icon)) {
			AwesomeTextView iconView = new AwesomeTextView(context);
			iconView.setIcon(icon);
			iconView.setIconSize(22);
			iconView.setIconColor(Color.WHITE);
			LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			iconParams.rightMargin = padding;
			box.addView(iconView, iconParams);
		}

		TextView text = new TextView(context);
		text.setText(msg);
		text.setTextSize(16);
		text.setTextColor(Color.WHITE);
		box.addView(text);

		Toast toast = new Toast(context);
		toast.setView(box);
		toast.setDuration(duration);
		toast.setGravity(gravity, 0, yOffset);
		return toast;
	}
}

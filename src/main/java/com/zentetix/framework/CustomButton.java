package com.zentetix.framework;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button coloured by a named style of the app settings: app_std_btn_color_&lt;style&gt; is its
 * background, darkened while it is pressed. Styles in use: login, inforyou_login, reserve, enqueue,
 * dequeue, cancelbooking, cancelRegistration, buy_now, redemp_now, facebook_share, android_share.
 */
public class CustomButton extends Button {

	private static final String COLOR_KEY = "app_std_btn_color_";

	/** Corner radius (dp) of a rounded button when the settings give no app_std_border_radius. */
	private static final int DEFAULT_RADIUS_DP = 5;

	public CustomButton(Context context) {
		super(context);
	}

	public CustomButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Square-cornered or rounded background of the style, without a border.
	 * 
	 * @see #setBackgroundStateColors(String, boolean, boolean)
	 */
	public void setBackgroundStateColors(String style, boolean rounded) {
		setBackgroundStateColors(style, rounded, false);
	}

	/**
	 * Sets the background to the colour app_std_btn_color_&lt;style&gt; (a darker shade while
	 * pressed). A style without a colour setting leaves the background as it is.
	 * 
	 * @param rounded corners rounded by app_std_border_radius (px), else square
	 * @param bordered a 1 dp border in the pressed shade
	 */
	public void setBackgroundStateColors(String style, boolean rounded, boolean bordered) {
		if (IPConstants.app_settings == null)
			return;
		String value = IPConstants.app_settings.get(COLOR_KEY + style);
		if (TextUtils.isEmpty(value))
			return;
		int normal = ColorParser.parseColor(value);
		int pressed = ClickableLayout.getDarkencolor(normal);

		float density = Utils.getDensity(getContext());
		float radius = 0;
		if (rounded) {
			radius = DEFAULT_RADIUS_DP * density;
			String setting = IPConstants.app_settings.get("app_std_border_radius");
			if (Utils.isNumericString(setting))
				radius = Integer.parseInt(setting);
		}
		int borderWidth = bordered ? Math.max(1, Math.round(density)) : 0;

		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] { android.R.attr.state_pressed },
				shape(radius, pressed, pressed, borderWidth));
		states.addState(new int[] {}, shape(radius, normal, pressed, borderWidth));
		setBackgroundDrawable(states);
	}

	private static GradientDrawable shape(float radius, int fill, int border, int borderWidth) {
		return CustomGradientDrawable.getShapedDrawable(radius, fill, border, borderWidth, null);
	}
}

package com.zentetix.framework;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;

/**
 * Layout helpers for the list title header (cc_table_header).
 */
public class CustomTableHeader {

	/**
	 * Aligns the header and its title as app_settings "app_std_title_header_alignment" says:
	 * "center", "right", anything else (or none) left; always vertically centred.
	 */
	public static LinearLayout alignTableHeader(LinearLayout tableHeader, MarqueeTextView title) {
		String alignment = IPConstants.app_settings.get("app_std_title_header_alignment");
		int gravity = Gravity.LEFT;
		if (alignment != null && alignment.trim().equalsIgnoreCase("center")) {
			gravity = Gravity.CENTER_HORIZONTAL;
		} else if (alignment != null && alignment.trim().equalsIgnoreCase("right")) {
			gravity = Gravity.RIGHT;
		}
		tableHeader.setGravity(gravity | Gravity.CENTER_VERTICAL);
		title.setGravity(gravity | Gravity.CENTER_VERTICAL);
		return tableHeader;
	}

	/**
	 * Header background: for a component with its own header (component not null) the image of
	 * the setting "app_custom_&lt;component&gt;_header_bg" when it exists; otherwise the colour
	 * "app_std_title_header_bg_color" ("clear" = transparent). Without either the background is
	 * left as it is.
	 */
	public static LinearLayout setBackGroundOfTableHeader(Activity activity,
			LinearLayout tableHeader, String component) {
		if (component != null) {
			String image = IPConstants.app_settings.get("app_custom_" + component + "_header_bg");
			if (!TextUtils.isEmpty(image)) {
				Drawable background = BitmapLoader.getImage(image, activity);
				if (background != null) {
					tableHeader.setBackgroundDrawable(background);
					return tableHeader;
				}
			}
		}
		String color = IPConstants.app_settings.get("app_std_title_header_bg_color");
		if (!TextUtils.isEmpty(color)) {
			tableHeader.setBackgroundColor("clear".equalsIgnoreCase(color) ? 0 : ColorParser
					.parseColor(color));
		}
		return tableHeader;
	}
}

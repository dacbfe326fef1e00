package com.zentetix.framework;

import android.app.Activity;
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
	 * The location home's section headers follow the same alignment setting as the lists'.
	 */
	public static LinearLayout alignLocationHomeTableHeader(LinearLayout tableHeader, MarqueeTextView title) {
		return alignTableHeader(tableHeader, title);
	}

	/**
	 * Header background: the colour "app_std_title_header_bg_color" (component headers too);
	 * without it the background is left as it is.
	 */
	public static LinearLayout setBackGroundOfTableHeader(Activity activity,
			LinearLayout tableHeader, String component) {
		String color = IPConstants.app_settings.get("app_std_title_header_bg_color");
		if (!TextUtils.isEmpty(color))
			tableHeader.setBackgroundColor(ColorParser.parseColor(color));
		return tableHeader;
	}
}

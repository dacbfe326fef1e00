package com.zentetix.framework;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Styles the "last synced" bar that the detail screens show offline (R.id.sync with tvSync and
 * tvSyncTime) like the lists' footer bar: the same progress-bar settings give its background, the
 * label's text style and the sync time's text style.
 */
public final class CustomSyncLayoutView {

	private CustomSyncLayoutView() {
	}

	/**
	 * Background colour app_std_progressbar_bg_color ("clear": transparent), replaced by the image
	 * app_std_progressbar_bg_image when there is one.
	 */
	public static LinearLayout setSyncBarLayoutBG(LinearLayout syncBar, Activity activity) {
		String color = IPConstants.app_settings.get("app_std_progressbar_bg_color");
		if (Utils.isNotEmpty(color) && !color.equalsIgnoreCase("clear"))
			syncBar.setBackgroundColor(ColorParser.parseColor(color));
		if (IPConstants.app_settings.containsKey("app_std_progressbar_bg_image")) {
			BitmapDrawable bg = (BitmapDrawable) BitmapLoader.getImage(
					IPConstants.app_settings.get("app_std_progressbar_bg_image"), activity);
			if (bg != null)
				syncBar.setBackgroundDrawable(bg);
		}
		return syncBar;
	}

	/** The label in the app_std_progressbar_text_* style. */
	public static TextView setCustomSyncBarText(TextView label, Activity activity) {
		return CustomProgressBar.setCustomPBarText(label, activity);
	}

	/** The sync time in the app_std_progressbar_date_text_* style. */
	public static TextView setCustomSyncBarTime(TextView time, Activity activity) {
		return CustomProgressBar.setCustomPBarDateText(time, activity);
	}
}

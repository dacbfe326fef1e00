package com.zentetix.framework;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * A points-of-interest screen: a map whose markers carry the POI's icon glyph and whose info
 * window shows the POI's title, address and small picture.
 */
public interface IPoi {

	/**
	 * Fills the marker's info window (info_window_layout) with the POI's title, address and the
	 * picture named imgSmall.
	 */
	void bindInfoMarkerView(String title, String address, String imgSmall, ImageView iv);

	/**
	 * @return a copy of the marker bitmap with the icon-font glyph gText (hex code) drawn on it
	 */
	Bitmap drawTextToBitmap(Bitmap bitmap, String gText);
}

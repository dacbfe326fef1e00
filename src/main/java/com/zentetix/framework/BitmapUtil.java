package com.zentetix.framework;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

/**
 * Bitmap helpers for the map pins.
 */
public class BitmapUtil {

	/**
	 * Paints the bitmap's shape (its opaque pixels) with a vertical gradient from colors[0] at the
	 * top to colors[1] at the bottom; one colour paints it flat. The source is left unchanged.
	 *
	 * @return a new mutable bitmap of the same size
	 */
	public static Bitmap colorifyBitmap(Bitmap src, int[] colors) {
		Bitmap.Config config = src.getConfig() != null ? src.getConfig() : Bitmap.Config.ARGB_8888;
		Bitmap out = src.copy(config, true);
		if (colors == null || colors.length == 0)
			return out;
		int top = colors[0];
		int bottom = colors.length > 1 ? colors[1] : colors[0];

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new LinearGradient(0, 0, 0, out.getHeight(), top, bottom, Shader.TileMode.CLAMP));
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		new Canvas(out).drawRect(0, 0, out.getWidth(), out.getHeight(), paint);
		return out;
	}
}

package com.zentetix.framework;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

import java.util.ArrayList;

/**
 * Builds the GradientDrawable shapes used as box, list and button backgrounds. Sizes are in px.
 * The corner argument "round_top" rounds only the two top corners; null rounds all four.
 */
public class CustomGradientDrawable {

	public static final GradientDrawable.Orientation TOP_BOTTOM = GradientDrawable.Orientation.TOP_BOTTOM;

	/**
	 * Rectangle filled with fill and bordered borderWidth px wide in border.
	 */
	public static GradientDrawable getShapedDrawable(float radius, int fill, int border,
			int borderWidth, String corners) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setShape(GradientDrawable.RECTANGLE);
		drawable.setColor(fill);
		drawable.setStroke(borderWidth, border);
		setCorners(drawable, radius, corners);
		return drawable;
	}

	/**
	 * As above, with the fill and the border made fillAlpha / borderAlpha (0..255) opaque; a
	 * transparent colour stays transparent.
	 */
	public static GradientDrawable getShapedDrawable(float radius, int fill, int border,
			int fillAlpha, int borderAlpha, int borderWidth, String corners) {
		return getShapedDrawable(radius, withAlpha(fill, fillAlpha), withAlpha(border, borderAlpha),
				borderWidth, corners);
	}

	private static int withAlpha(int color, int alpha) {
		return (color & 0x00FFFFFF) | ((Color.alpha(color) * alpha / 255) << 24);
	}

	/**
	 * Shape from the values of a button style (see StyleJSONParser): numbers and colours may be
	 * Strings or Numbers. colors are the fill, a gradient in orientation when there are several;
	 * null means no fill. A null border colour or width means no border,
	 * a null radius square corners.
	 * 
	 * @param shape GradientDrawable.RECTANGLE, OVAL...
	 * @throws NumberFormatException on a value that is not a number or a colour
	 */
	public static GradientDrawable getShapedDrawable(int shape, Object radius,
			ArrayList<String> colors, GradientDrawable.Orientation orientation,
			Object borderColor, Object borderWidth, String corners) {
		int[] fill;
		if (colors == null || colors.isEmpty()) {
			fill = new int[] { 0, 0 };
		} else if (colors.size() == 1) {
			int color = ColorParser.parseColor(colors.get(0));
			fill = new int[] { color, color };
		} else {
			fill = new int[colors.size()];
			for (int i = 0; i < fill.length; i++) {
				fill[i] = ColorParser.parseColor(colors.get(i));
			}
		}
		GradientDrawable drawable = new GradientDrawable(orientation, fill);
		drawable.setShape(shape);
		if (borderColor != null && borderWidth != null) {
			drawable.setStroke(Math.round(Float.parseFloat(String.valueOf(borderWidth))),
					ColorParser.parseColor(String.valueOf(borderColor)));
		}
		setCorners(drawable, radius == null ? 0 : Float.parseFloat(String.valueOf(radius)), corners);
		return drawable;
	}

	private static void setCorners(GradientDrawable drawable, float radius, String corners) {
		if ("round_top".equals(corners)) {
			drawable.setCornerRadii(new float[] { radius, radius, radius, radius, 0, 0, 0, 0 });
		} else {
			drawable.setCornerRadius(radius);
		}
	}
}

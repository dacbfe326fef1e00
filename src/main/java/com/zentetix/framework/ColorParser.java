package com.zentetix.framework;

import android.graphics.Color;

/**
 * Colors of the settings: hex with or without '#', as RGB, RRGGBB or AARRGGBB ("333",
 * "e7e7e7", "#a2000000"), or "clear" (transparent).
 *
 * @throws NumberFormatException for anything else
 */
public class ColorParser {

	public static int parseColor(String color) {
		if (color == null)
			throw new NumberFormatException("no color");
		String hex = color.trim();
		if (hex.equalsIgnoreCase("clear"))
			return Color.TRANSPARENT;
		if (hex.startsWith("#"))
			hex = hex.substring(1);
		if (hex.length() == 3)
			hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
		if (hex.length() == 6)
			return (int) (0xFF000000L | Long.parseLong(hex, 16));
		if (hex.length() == 8)
			return (int) Long.parseLong(hex, 16);
		throw new NumberFormatException("not a color: " + color);
	}

	/** The color with its alpha replaced by alpha (0..1). */
	public static int parseColor(String color, float alpha) {
		return (parseColor(color) & 0x00FFFFFF) | (Math.round(alpha * 255) << 24);
	}
}

package com.zentetix.framework;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

/**
 * TextView that shows one FontAwesome glyph of the bundled "webFont.ttf". Glyphs are given by
 * their hex code ("f053"), directly or through an app setting that holds the code.
 */
public class AwesomeTextView extends ClickableTextView {

	private static final String WEB_FONT = "webFont.ttf";

	public AwesomeTextView(Context context) {
		super(context);
		init();
	}

	public AwesomeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setTypeface(FontManager.getInstance(getContext()).getFont(WEB_FONT));
	}

	/**
	 * Shows the glyph with the given hex code, e.g. "f0c9". A value that is not a hex number is
	 * shown as it is (it may already be the glyph character).
	 */
	public void setIcon(String iconCode) {
		setText(getGlyph(iconCode));
	}

	/**
	 * Shows the glyph whose code is stored in app_settings under settingKey. A missing or empty
	 * value leaves the current glyph.
	 */
	public void setIconByKey(String settingKey) {
		if (IPConstants.app_settings == null)
			return;
		String code = IPConstants.app_settings.get(settingKey);
		if (!TextUtils.isEmpty(code)) {
			setIcon(code);
		}
	}

	public void setIconColor(int color) {
		setTextColor(color);
	}

	/** Colours the glyph with a colour of the settings' form (see ColorParser), e.g. "a2000000". */
	public void setIconColor(String color) {
		setIconColor(ColorParser.parseColor(color));
	}

	/**
	 * Colours the glyph with the colour stored in app_settings under settingKey. With
	 * pressedState true the pressed state is darkened (setStateColors), otherwise one plain
	 * colour is used. A missing or empty value leaves the current colour.
	 */
	public void setIconColorByKey(String settingKey, boolean pressedState) {
		if (IPConstants.app_settings == null)
			return;
		String value = IPConstants.app_settings.get(settingKey);
		if (TextUtils.isEmpty(value))
			return;
		int color = ColorParser.parseColor(value);
		if (pressedState) {
			setStateColors(color);
		} else {
			setIconColor(color);
		}
	}

	/** Colours the glyph with the plain colour stored in app_settings under settingKey. */
	public void setIconColorByKey(String settingKey) {
		setIconColorByKey(settingKey, false);
	}

	/**
	 * Colours the glyph (darkened while pressed); with bgState the background also marks the
	 * pressed state with a translucent wash of the colour (transparent otherwise).
	 */
	public void setIconColorWithBgState(int color, boolean bgState) {
		setStateColors(color);
		if (bgState) {
			android.graphics.drawable.StateListDrawable bg = new android.graphics.drawable.StateListDrawable();
			bg.addState(new int[] { android.R.attr.state_pressed },
					new android.graphics.drawable.ColorDrawable((color & 0x00FFFFFF) | 0x40000000));
			bg.addState(new int[] {}, new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
			setBackgroundDrawable(bg);
		}
	}

	/** Glyph size in sp. */
	public void setIconSize(int size) {
		setTextSize(size);
	}

	/**
	 * "f053" gives the character U+F053. Codes are trimmed; anything that does not parse as hex
	 * is returned unchanged, null gives "".
	 */
	static String getGlyph(String iconCode) {
		if (iconCode == null)
			return "";
		try {
			return new String(Character.toChars(Integer.parseInt(iconCode.trim(), 16)));
		} catch (IllegalArgumentException e) {
			// NumberFormatException (not hex) or an invalid code point
			return iconCode;
		}
	}
}

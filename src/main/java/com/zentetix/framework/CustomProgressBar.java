/*
 * Styles the parts of a progress indicator from string settings read from
 * IPConstants.app_settings: text colour, font and size for several labels, a background colour or
 * image for a footer layout, a bordered background for a centred view, a spinner image, and an
 * endless spin animation. Each static method checks each key with containsKey and skips that
 * attribute when the key is absent, then returns the view it was given so calls can be chained. No
 * state is kept between calls. getSpinnerImageView falls back on getPBarScalingFactor for its
 * default image scale.
 */
package com.zentetix.framework;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class CustomProgressBar implements IView {

	/**
	 * Builds two full turns (0 to 720 degrees) about the view's own centre, lasting one second per
	 * cycle and restarting forever. Null is returned if construction throws, so callers should
	 * check before starting it.
	 */
	public static Animation getAnimation() {
		Animation mRotateAnimation = null;
		try {
			// Set animation
			mRotateAnimation = new RotateAnimation(0f, 720f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			// ANIMATION_INTERPOLATOR is not declared in this class, so it comes through the IView
			// interface.
			mRotateAnimation.setInterpolator(ANIMATION_INTERPOLATOR);
			mRotateAnimation.setDuration(1000L);
			mRotateAnimation.setRepeatCount(Animation.INFINITE);
			mRotateAnimation.setRepeatMode(Animation.RESTART);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mRotateAnimation;
	}

	/**
	 * Applies colour, font and size in that order. A size value that Float.valueOf cannot parse is
	 * caught, and the colour and font already set stay in place. setTextSize(float) treats the
	 * number as scaled pixels, so "14" gives 14sp.
	 */
	public static TextView setCustomPBarText(TextView mPBarTextView, Context mContext) {
		try {
			if (IPConstants.app_settings.containsKey("app_std_progressbar_text_color"))
				mPBarTextView.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_progressbar_text_color")));

			if (IPConstants.app_settings.containsKey("app_std_progressbar_text_font_android")) {
				Typeface tvHeaderTypeface = FontManager.getInstance(mContext).getFont(
						IPConstants.app_settings.get("app_std_progressbar_text_font_android"));
				mPBarTextView.setTypeface(tvHeaderTypeface);
			}
			if (IPConstants.app_settings.containsKey("app_std_progressbar_text_size"))
				mPBarTextView.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_progressbar_text_size")));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return mPBarTextView;
	}

	/**
	 * Only the colour key differs from setCustomPBarText. Font and size come from the same
	 * standard keys, so changing those keys restyles both labels. The key is spelled "centerted"
	 * and must match the settings exactly.
	 */
	public static TextView setCustomCentertedPBarText(TextView mPBarTextView, Context mContext) {
		try {
			if (IPConstants.app_settings.containsKey("centerted_progressbar_text_color"))
				mPBarTextView.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("centerted_progressbar_text_color")));

			if (IPConstants.app_settings.containsKey("app_std_progressbar_text_font_android")) {
				Typeface tvHeaderTypeface = FontManager.getInstance(mContext).getFont(
						IPConstants.app_settings.get("app_std_progressbar_text_font_android"));
				mPBarTextView.setTypeface(tvHeaderTypeface);
			}
			if (IPConstants.app_settings.containsKey("app_std_progressbar_text_size"))
				mPBarTextView.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_progressbar_text_size")));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return mPBarTextView;
	}

	/**
	 * Uses its own footer colour key but shares the standard font and size keys with the other
	 * progress-bar labels.
	 */
	public static TextView setCustomPBarFooterText(TextView mPBarTextView, Context mContext) {
		try {
			if (IPConstants.app_settings.containsKey("app_std_progressbar_footer_text_color"))
				mPBarTextView.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_progressbar_footer_text_color")));

			if (IPConstants.app_settings.containsKey("app_std_progressbar_text_font_android")) {
				Typeface tvHeaderTypeface = FontManager.getInstance(mContext).getFont(
						IPConstants.app_settings.get("app_std_progressbar_text_font_android"));
				mPBarTextView.setTypeface(tvHeaderTypeface);
			}
			if (IPConstants.app_settings.containsKey("app_std_progressbar_text_size"))
				mPBarTextView.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_progressbar_text_size")));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return mPBarTextView;
	}

	/**
	 * The date label is the only one with its own colour, font and size keys, so it can be styled
	 * on its own.
	 */
	public static TextView setCustomPBarDateText(TextView mPBarDateTextView, Context mContext) {
		try {
			if (IPConstants.app_settings.containsKey("app_std_progressbar_date_text_color"))
				mPBarDateTextView.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_progressbar_date_text_color")));

			if (IPConstants.app_settings.containsKey("app_std_progressbar_date_text_font_android")) {
				Typeface tvHeaderTypeface = FontManager.getInstance(mContext).getFont(
						IPConstants.app_settings.get("app_std_progressbar_date_text_font_android"));
				mPBarDateTextView.setTypeface(tvHeaderTypeface);
			}
			if (IPConstants.app_settings.containsKey("app_std_progressbar_date_text_size"))
				mPBarDateTextView.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_progressbar_date_text_size")));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return mPBarDateTextView;
	}

	/**
	 * The scaleFactor argument is used only for a configured icon. The built-in spinner_icon
	 * fallback uses the header scaling factor instead. For example, a header factor of "1.5"
	 * scales the fallback by 1.5 whatever scaleFactor is. If the configured icon loads as null,
	 * the ImageView keeps its current drawable.
	 */
	public static ImageView getSpinnerImageView(ImageView iv, Context mContext, float scaleFactor) {
		BitmapDrawable image = null;
		Float scale = getPBarScalingFactor("header");
		if (IPConstants.app_settings.containsKey("centered_progressbar_spinner_icon")) {
			image = (BitmapDrawable) BitmapLoader.getScaledImage(IPConstants.app_settings.get("centered_progressbar_spinner_icon"), scaleFactor,
					mContext);
			if (image != null) {
				iv.setImageDrawable(image);
			}
		} else {
			iv.setImageDrawable(BitmapLoader.getScaledImageDrawable(R.drawable.spinner_icon, scale, mContext));
		}
		return iv;
	}

	public static LinearLayout setPBarLayoutBG(LinearLayout footerLayout, Context mContext) {
		LinearLayout pBarLayout;
		int headerColor = 0;
		try {
			if (IPConstants.app_settings.containsKey("app_std_progressbar_bg_color")) {
				// "clear", in any letter case, leaves headerColor at 0. As an ARGB int that is
				// fully transparent, and it is applied to both layouts.
				if (!IPConstants.app_settings.get("app_std_progressbar_bg_color").equalsIgnoreCase("clear")) {
					headerColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_progressbar_bg_color"));
				}
				pBarLayout = (LinearLayout) footerLayout.findViewById(R.id.pBar_layout);
				pBarLayout.setBackgroundColor(headerColor);
				footerLayout.setBackgroundColor(headerColor);
			}
			// Setting background image if exists
			if (IPConstants.app_settings.containsKey("app_std_progressbar_bg_image")) {
				BitmapDrawable pBarBg = (BitmapDrawable) BitmapLoader.getImage(IPConstants.app_settings.get("app_std_progressbar_bg_image"), mContext);
				if (pBarBg != null)
					footerLayout.setBackgroundDrawable(pBarBg);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return footerLayout;
	}

	public static Float getPBarScalingFactor(String scale_type) {
		try {
			// The value is trimmed before matching, so " footer " selects the footer key. Any
			// other value selects the header key.
			if (scale_type.trim().equals("footer")) {
				if (IPConstants.app_settings.containsKey("app_footer_std_progressbar_spinner_scaling_factor")) {
					return Float.valueOf(IPConstants.app_settings.get("app_footer_std_progressbar_spinner_scaling_factor"));
				}
			} else {
				if (IPConstants.app_settings.containsKey("app_header_std_progressbar_spinner_scaling_factor")) {
					return Float.valueOf(IPConstants.app_settings.get("app_header_std_progressbar_spinner_scaling_factor"));
				}
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
			// A missing key or an unparseable number both give 1.0, which leaves the image
			// unscaled.
			return 1.0f;
		}
		return 1.0f;
	}

	public static View setBg(View view) {
		// A null view is returned as null without styling.
		if (view != null) {
			// These gray and black defaults are used for any colour key that is not set.
			int fill = Color.GRAY;
			int stroke = Color.BLACK;
			try {
				if (IPConstants.app_settings.containsKey("centered_progressbar_bg_color")) {
					fill = ColorParser.parseColor(IPConstants.app_settings.get("centered_progressbar_bg_color"));
				}

				if (IPConstants.app_settings.containsKey("centered_progressbar_stroke_color")) {
					stroke = ColorParser.parseColor(IPConstants.app_settings.get("centered_progressbar_stroke_color"));
				}
				// The fill and stroke colours go in with fixed arguments 6.0f and 3. Any exception
				// here or in colour parsing leaves the view's old background in place.
				GradientDrawable gd = CustomGradientDrawable.getShapedDrawable(6.0f, fill, stroke, 3, null);
				view.setBackgroundDrawable(gd);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return view;
	}

}

/*
 * Builds a tappable row, inflated from clickable_layout, that holds an image icon, a font icon, a
 * link text and a separate trigger button, styled from app-wide settings and a button style map.
 * init runs a fixed sequence: it reads the width settings, looks up the child views, loads the
 * style map and the trigger background, paints the link text's pressed and normal backgrounds, and
 * then applies padding. setTexts later sets the text and applies the icon and text styles, which
 * read the same btnStyleMap, so it relies on init having filled it. Clicks on the container and
 * its three content views share one listener, while the trigger has its own.
 */
package com.zentetix.framework;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.joanzapata.android.iconify.Iconify;

import java.util.ArrayList;
import java.util.HashMap;

public final class ClickableLayout extends FrameLayout implements IWidget, IAppViewJSON {
	
	/**
	 * Style values filled by setStyles. The style methods cast colour lists to ArrayList<String>
	 * and cast font sizes and colours to String.
	 */
	private HashMap<String, Object> btnStyleMap = new HashMap<String, Object>();
	/**
	 * Left and right padding in pixels. controlLayoutWidth sets it to 0 for full-width boxes.
	 */
	private int offSet = 10;
	/**
	 * Bottom padding, used whenever the bottom bar is not visible.
	 */
	private int bottomOffSet = 5;
	protected int cornerRadius = 0;
	protected int strokeWidth = 2;
	private final Context mContext;
	private AwesomeImageView ivIcon;
	private ClickableTextView tvLinkText;
	private AwesomeTextView tvIcon;
	/**
	 * Empty by default, which makes getButtonJSONKey return null, so no component-specific style
	 * key is passed.
	 */
	private String mButtonComponent = "";
	private Button trigger;

	public ClickableLayout(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public ClickableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}
	
	public ClickableLayout(Context context, String component) {
		super(context);
		mContext = context;
		mButtonComponent = component;
		init();
	}

	/**
	 * The steps depend on their order. findViews must come before setStyles and
	 * setBackgroundDrawables, which use the views. setStyles must fill btnStyleMap before the
	 * drawables read it. One catch covers the whole sequence, so an exception in an early step
	 * leaves the later steps unrun.
	 */
	public void init() {
		try {
			LayoutInflater.from(mContext).inflate(R.layout.clickable_layout, this,
					true);
			controlLayoutWidth();
			findViews();
			setStyles();
			setBackgroundDrawables();
			setMainLayoutParams(bottomOffSet);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setAwesomeFontIcon(Iconify.IconValue icon) {
	    ivIcon.setAwesomeFontIcon(icon);
	}

	/**
	 * Integer.parseInt throws NumberFormatException if app_std_border_radius is not an integer,
	 * and init catches it. When app_std_box_full_width is YES in any letter case, padding, stroke
	 * and radius all become 0.
	 */
	private void controlLayoutWidth() {
		cornerRadius = Integer.parseInt(IPConstants.app_settings
				.get("app_std_border_radius"));
		// set full width
		if (IPConstants.app_settings.get("app_std_box_full_width")
				.equalsIgnoreCase("YES")) {
			this.offSet = 0;
			this.strokeWidth = 0;
			this.cornerRadius = 0;
		}
	}

	/**
	 * The pressed state is added first because StateListDrawable picks the first matching state
	 * set. The empty set matches every state, so if it came first it would hide the pressed look.
	 */
	private void setBackgroundDrawables() {
		try {
			GradientDrawable gdDefault = CustomGradientDrawable.getShapedDrawable(GradientDrawable.RECTANGLE,
					btnStyleMap.get("border_radius"),
					(ArrayList<String>) btnStyleMap.get("bgcolor"),
					CustomGradientDrawable.TOP_BOTTOM,
					btnStyleMap.get("border_color"),
					btnStyleMap.get("border_width"), null);
			GradientDrawable gdPressed = CustomGradientDrawable.getShapedDrawable(GradientDrawable.RECTANGLE,
					btnStyleMap.get("border_radius"),
					(ArrayList<String>) btnStyleMap.get("selected_bgcolor"),
					CustomGradientDrawable.TOP_BOTTOM,
					btnStyleMap.get("border_color"),
					btnStyleMap.get("border_width"), null);
			StateListDrawable stateList = new StateListDrawable();
			stateList.addState(new int[] { android.R.attr.state_pressed }, gdPressed);
			stateList.addState(new int[] {}, gdDefault);
			tvLinkText.setBackgroundDrawable(stateList);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Works like setBackgroundDrawables but takes its base style from default_style_location
	 * instead of the style loaded at init. It leaves btnStyleMap untouched.
	 */
	public void setBackgroundDrawablesLocation() {
		try {
			HashMap<String, Object> btnStyleMapLocation = new HashMap<String, Object>();
			btnStyleMapLocation = StyleJSONParser.getButtonStyleMap(getButtonJSONKey("default_style_location"), getButtonJSONKey(mButtonComponent));
			GradientDrawable gdDefault = CustomGradientDrawable.getShapedDrawable(GradientDrawable.RECTANGLE,
					btnStyleMapLocation.get("border_radius"),
					(ArrayList<String>) btnStyleMapLocation.get("bgcolor"),
					CustomGradientDrawable.TOP_BOTTOM,
					btnStyleMapLocation.get("border_color"),
					btnStyleMapLocation.get("border_width"), null);
			GradientDrawable gdPressed = CustomGradientDrawable.getShapedDrawable(GradientDrawable.RECTANGLE,
					btnStyleMapLocation.get("border_radius"),
					(ArrayList<String>) btnStyleMapLocation.get("selected_bgcolor"),
					CustomGradientDrawable.TOP_BOTTOM,
					btnStyleMapLocation.get("border_color"),
					btnStyleMapLocation.get("border_width"), null);
			StateListDrawable stateList = new StateListDrawable();
			stateList.addState(new int[] { android.R.attr.state_pressed }, gdPressed);
			stateList.addState(new int[] {}, gdDefault);
			tvLinkText.setBackgroundDrawable(stateList);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Multiplies the HSV value by 0.8 and keeps hue and saturation. A colour at value 1.0 becomes
	 * 0.8, and one at 0.5 becomes 0.4.
	 */
	public static int getDarkencolor(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hsv[2] *= 0.8f; // value component
		color = Color.HSVToColor(hsv);
		return (color);
	}

	/**
	 * Same darkening as getDarkencolor. setLinkTextColors uses it for the pressed text colour.
	 */
	private int getDarkenTextColor(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hsv[2] *= 0.8f;
		color = Color.HSVToColor(hsv);
		return color;
	}

	public void setTexts(String iconText, int linkText) {
		setTexts(iconText, mContext.getString(linkText));
	}
	/**
	 * A string that Utils.isNotEmpty rejects leaves the current icon or text, and its styles,
	 * unchanged. Styles are applied only when content is set.
	 */
	public void setTexts(String iconText, String linkText) {
		try {
			if (Utils.isNotEmpty(iconText)) {
				tvIcon.setIcon(iconText);
				setIconStyles();
			}
			if (Utils.isNotEmpty(linkText)) {
				tvLinkText.setText(linkText);
				setLinkTextStyles();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only adjusts padding. A visible bottom bar removes the bottom padding, and any other value,
	 * INVISIBLE included, restores bottomOffSet.
	 */
	public void setVisibilityOfBottomBar(int visibility) {
		try {
			if(visibility == VISIBLE) {
				setMainLayoutParams(0);
			} else {
				setMainLayoutParams(bottomOffSet);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setIconStyles() {
		try {
			// Colour and size are applied only when both icon keys exist. The oval background is
			// built whenever the map is non-empty, whatever those keys hold.
			if (btnStyleMap != null && btnStyleMap.size() > 0) {
				if (btnStyleMap.containsKey("icon_font_color")
						&& btnStyleMap.containsKey("icon_font_size")) {
					tvIcon.setStateColors(ColorParser
							.parseColor((String) btnStyleMap
									.get("icon_font_color")));
					tvIcon.setTextSize(Integer
							.valueOf((String) btnStyleMap.get("icon_font_size")));
				}
				 GradientDrawable iocnBg = CustomGradientDrawable.getShapedDrawable(GradientDrawable.OVAL,
						btnStyleMap.get("icon_border_radius"),
						(ArrayList<String>) btnStyleMap.get("icon_bgcolor"),
						CustomGradientDrawable.TOP_BOTTOM,
						btnStyleMap.get("icon_border_color"),
						btnStyleMap.get("icon_border_width"), null);
				tvIcon.setBackgroundDrawable(iocnBg);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	private void setLinkTextStyles() {
		try {
			if (btnStyleMap.containsKey("font_family")) {
				String font_s = "";
				try {
					font_s = (String) btnStyleMap.get("font_family");
				} catch (Exception e) {
				}
				Typeface font = FontManager.getInstance(mContext)
						.getFont(font_s);
				if (font != null) {
					tvLinkText.setTypeface(font);
				}
			}
			if (btnStyleMap.containsKey("font_size")) {
				tvLinkText
						.setTextSize(Float.valueOf((String) btnStyleMap.get("font_size")));
			}
			int linkTextColor = getLinkTextColor();
			tvLinkText.setStateColors(linkTextColor);
			// Mirrors the check in setIconStyles: when the icon got no colour of its own there, it
			// takes the link text colour.
			if (!(btnStyleMap.containsKey("icon_font_color")
					&& btnStyleMap.containsKey("icon_font_size"))) {
				tvIcon.setStateColors(linkTextColor);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The value clear, in any letter case, maps to transparent; any other value goes to
	 * ColorParser.
	 */
	private int getLinkTextColor() {
		String fontColor = (String) btnStyleMap.get("font_color");
		return fontColor.equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser
				.parseColor(fontColor);
	}

	private void setStyles() {
		tvIcon.setSingleLine(true);
		tvLinkText.setSingleLine(true);
		btnStyleMap = StyleJSONParser.getButtonStyleMap(getButtonJSONKey("default_style"), getButtonJSONKey(mButtonComponent));
		setTriggerBackground("app_std_comments_post_button");
	}
	
	/**
	 * A component of share gives customButton_share, and an empty component gives null.
	 */
	private String getButtonJSONKey(String component) {
		return Utils.isNotEmpty(component) ? "customButton_"+component : null;
	}

	private void findViews() {
		trigger = (Button)findViewById(R.id.trigger);
		ivIcon = (AwesomeImageView) findViewById(R.id.ivIcon);
		tvIcon = (AwesomeTextView) findViewById(R.id.tvIcon);
		tvLinkText = (ClickableTextView) findViewById(R.id.tvLinkText);
	}

	/**
	 * The pressed state gets the darker shade. It is listed first because a ColorStateList, like
	 * the background state list, uses the first matching state set.
	 */
	private void setLinkTextColors() {
		try {
			tvIcon.setTextColor(new ColorStateList(new int[][] {
					new int[] { android.R.attr.state_pressed }, new int[] {} },
					new int[] {	getDarkenTextColor(getLinkTextColor()), getLinkTextColor() }));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setMainLayoutParams(int bottomOffset) {
		try {
			// Padding in pixels: offSet on the left and right, the given bottom value, and none on
			// top.
			setPadding(offSet, 0, offSet, bottomOffset);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets both margins to 0. The casts require the parents of the two views to use
	 * LinearLayout.LayoutParams.
	 */
	private void setLayoutElementsParameters() {
		try {
			LinearLayout.LayoutParams iconParams = (android.widget.LinearLayout.LayoutParams) tvIcon
					.getLayoutParams();
			iconParams.setMargins(0, 0, 0, 0);
			tvIcon.setLayoutParams(iconParams);

			LinearLayout.LayoutParams linkParams = (android.widget.LinearLayout.LayoutParams) tvLinkText
					.getLayoutParams();
			linkParams.setMargins(0, 0, 0, 0);
			tvLinkText.setLayoutParams(linkParams);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Forwards the listener to the image icon, the font icon and the link text, so a tap on any of
	 * them acts like a tap on the row. The trigger is left out and gets its listener from
	 * setOnTriggerClickListener.
	 */
	@Override
	public void setOnClickListener(OnClickListener l) {
		super.setOnClickListener(l);
		ivIcon.setOnClickListener(l);
		tvIcon.setOnClickListener(l);
		tvLinkText.setOnClickListener(l);
	}
	
	public void setOnTriggerClickListener(OnClickListener onClickListener){
		trigger.setOnClickListener(onClickListener);
	}
	
	/**
	 * Uses GONE rather than INVISIBLE, so a hidden trigger takes up no space.
	 */
	public void setTriggerVisible(boolean visible){
		if(trigger != null){
			if(visible){
				trigger.setVisibility(VISIBLE);
			}else{
				trigger.setVisibility(GONE);
			}
		}
	}
	
	/**
	 * If the setting is missing, the current background stays. Otherwise the trigger gets a state
	 * drawable built from the style's first normal background colour and first selected background
	 * colour.
	 */
	public void setTriggerBackground(String setting_name){
		if(trigger != null){
			String comment_post_button = IPConstants.app_settings.get(setting_name);
			if(comment_post_button != null){
				StyleModel post_button_style = StyleJSONParser.getButtonStyleMap(comment_post_button);
				StateListDrawable drawable = Utils.getButtonStateDrawable(Utils.parseColorFromString(post_button_style.getFirstBgcolor()), Utils.parseColorFromString(post_button_style.getSelected_first_bgcolor()));
				trigger.setBackgroundDrawable(drawable);
			}
		}
	}
	
	public void setTriggerText(String text){
		if(trigger != null){
			trigger.setText(text);
		}
	}
	
	/**
	 * Only VISIBLE and GONE are applied to the image icon; INVISIBLE or any other value leaves it
	 * as it is. Whenever the image icon ends up visible, the font icon is hidden so that only one
	 * icon shows.
	 */
	private void setVisibilityOfImageIcon(int visibility) {
		try {
			View iconTextView = tvIcon;
			View iconImageView = ivIcon;
			if (iconImageView != null
					&& (visibility == View.VISIBLE || visibility == View.GONE)) {
				iconImageView.setVisibility(visibility);
			}
			// the text icon is hidden while the image icon is shown
			if (iconTextView != null && iconImageView.getVisibility() == View.VISIBLE) {
				iconTextView.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Showing an image icon by key also hides the font icon, through setVisibilityOfImageIcon.
	 */
	public void setIconByKey(String key){
		ivIcon.setImageByKey(key);
		setVisibilityOfImageIcon(View.VISIBLE);
	}

	
}

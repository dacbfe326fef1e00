/*
 * Adapts menu entries into side-menu rows, styled from keys in IPConstants.app_settings. getView
 * reuses or inflates a row (newView builds a ViewHolder stored as the view's tag), then picks the
 * row's data from the section items when mFao is empty, or from the map list otherwise.
 * setCustomView paints the background for the row's view type, then bindView fills in the title,
 * icon and indicator and applies selected or normal styling. getView stores the position in
 * actual_pos and bindView reads it to find the selected row, so bindView is meant to run from
 * getView for the same position.
 */
package com.zentetix.framework;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;

public class SlidingMenuArrayAdapter extends CustomArrayAdapter {

	AppPreference mAppPreference;
	private  Bitmap row_indicator_image;
	/**
	 * An empty value makes getView read rows from mObjDataSet; any other value makes it read from
	 * mDataSet.
	 */
	private String mFao = "";
	private int selected_position = 0;
	/**
	 * Written by getView before each bind and compared with selected_position in bindView.
	 */
	private int actual_pos = 0;
	/**
	 * Indexed by the row's view type, so getItemViewType must return 0 or 1; init replaces these
	 * white defaults.
	 */
	private ColorDrawable[] menuRowColors = {
			new ColorDrawable(android.graphics.Color.WHITE),
			new ColorDrawable(android.graphics.Color.WHITE) };
	private ImageManager im;

	final private static class ViewHolder {
		ImageView icon;
		TextView tvViewName;
		LinearLayout rowContainer, selection_container;
		ImageView row_indicator;
	}

	public SlidingMenuArrayAdapter(final Context context, int layoutId,
			CopyOnWriteArrayList<SectionListItem> items) {
		super(context, layoutId, items);
		im = new ImageManager(context);
		init();
	}

	/**
	 * Unlike the first constructor, this one sets mFao, so a non-empty fao switches getView to the
	 * map data set.
	 */
	public SlidingMenuArrayAdapter(final Context context, int layoutId,
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet,
			String fao, int row_selected) {
		super(context, layoutId, dataSet, "");
		this.selected_position = row_selected;
		im = new ImageManager(context);
		mFao = fao;
		init();
	}

	@Override
	public void init() {
		String ROW_COLOR = "app_std_menu_row_table_color";
		String ROW_ALTERNATE_COLOR = "app_std_menu_row_table_alternate_color";
		int[] colors = new int[2];

		// Neither key is checked with containsKey, so both must exist in app_settings; the value
		// "clear", in any case, becomes 0, a fully transparent color.
		colors[0] =
				IPConstants.app_settings.get(ROW_COLOR).equalsIgnoreCase(
						"clear") ? 0 : ColorParser
						.parseColor(IPConstants.app_settings.get(ROW_COLOR));
		colors[1] =
				IPConstants.app_settings.get(ROW_ALTERNATE_COLOR)
						.equalsIgnoreCase("clear") ? 0
						: ColorParser.parseColor(IPConstants.app_settings
								.get(ROW_ALTERNATE_COLOR));

		menuRowColors =
				new ColorDrawable[] { new ColorDrawable(colors[0]),
						new ColorDrawable(colors[1]) };

		mAppPreference = AppPreference.getInstance(mContext);

	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		View view = null;

		// Recorded for bindView, which has no position parameter of its own.
		actual_pos = position;

		if (convertView == null) {
			view = newView(parent);
		} else {
			view = convertView;
		}

		final int type = getItemViewType(position);

		if (Utils.isEmpty(mFao)) {
			final SectionListItem sectItem = mObjDataSet
					.get(position);
			final Map<String, String> currentItem = sectItem.map;
			if (currentItem != null) {
				setCustomView(view, type, currentItem);
			}
		} else {
			final ConcurrentHashMap<String, String> currentItem = mDataSet
					.get(position);

			if (currentItem != null) {
				setCustomView(view, type, currentItem);
			}
		}
		return view;
	}

	@Override
	protected void setCustomView(View v, final int type,
			Map<String, String> currentItem) {
		// Relies on newView having stored a ViewHolder as the tag.
		final ViewHolder holder = (ViewHolder) v.getTag();

		// row bg
		if (menuRowColors.length > 0) {
			// The same ColorDrawable is shared by every row of this type, so setAlpha changes the
			// background of all of them.
			ColorDrawable color = menuRowColors[type];
			color.setAlpha(alpha);
			holder.rowContainer.setBackgroundDrawable(color);

		}

		bindView(v, currentItem);

	}

	@Override
	protected View newView(ViewGroup parent) {
		View v = mInflater.inflate(mRowLayout, parent, false);
		ViewHolder holder = new ViewHolder();

		try {
			// The holder is filled in order; if a number fails to parse below, the views already
			// found stay in the holder and the steps after the failure are skipped.
			holder.icon = (ImageView) v.findViewById(R.id.row_icon);

			holder.tvViewName = (TextView) v.findViewById(R.id.row_title);

			holder.rowContainer = (LinearLayout) v.findViewById(R.id.row_layout);

			holder.selection_container = (LinearLayout) v
					.findViewById(R.id.selection_container);

			holder.row_indicator = (ImageView) v
					.findViewById(R.id.row_indicator);

			// apply title fonts
			if (IPConstants.app_settings
					.containsKey("app_std_menubar_title_table_font_android")) {
				Typeface tvTitleTypeface = FontManager.getInstance(mContext)
						.getFont(
								IPConstants.app_settings.get(
										"app_std_menubar_title_table_font_android")
								);
				holder.tvViewName.setTypeface(tvTitleTypeface);
			}

			// Defaults to 0 when the key is missing; a value that is not an integer throws
			// NumberFormatException, caught below, so the margin and the font size are left unset
			// for that row.
			int left_margin = 0;

			if (IPConstants.app_settings
					.containsKey("app_std_menubar_title_margin_left")) {
				left_margin = Integer.valueOf(IPConstants.app_settings
						.get("app_std_menubar_title_margin_left"));
			}

			LinearLayout.LayoutParams selectionParams =
					(android.widget.LinearLayout.LayoutParams) holder.selection_container
							.getLayoutParams();
			// Only the left margin is set, in pixels; the other three are forced to 0.
			selectionParams.setMargins(left_margin, 0, 0, 0);
			holder.selection_container.setLayoutParams(selectionParams);

			if (IPConstants.app_settings
					.containsKey("app_std_menubar_title_table_font_size")) {
				holder.tvViewName.setTextSize(Float
						.valueOf(IPConstants.app_settings
								.get("app_std_menubar_title_table_font_size")));
			}

		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		// Set even after a caught parse failure, so setCustomView and bindView always find a
		// holder.
		v.setTag(holder);

		return v;
	}

	@Override
	protected void bindView(View view, Map<String, String> currentItem) {
		// Any exception is only printed, which leaves the row with whatever was bound before the
		// failure.
		try {

			final ViewHolder holder = (ViewHolder) view.getTag();
			// The item holds a settings key, not text: the title shown is the app_settings value
			// stored under title_key.
			String titleKey = currentItem.get("title_key");

			holder.tvViewName
					.setText(IPConstants.app_settings
							.get(titleKey));

			String iconKey = currentItem.get("icon_key");


			// Stays null when no tint color is set or the value is empty; otherwise the one color
			// is passed twice.
			int[] colors = null;

			if(IPConstants.app_settings.containsKey("navigation_icon_tint_color")) {
				String tintColorValue = IPConstants.app_settings.get("navigation_icon_tint_color");
				if(StringUtils.isNotEmpty(tintColorValue)) {
					int color = ColorParser.parseColor(IPConstants.app_settings.get("navigation_icon_tint_color"));
					colors = new int[] {color, color };
				}
			}
			// icon, tinted when a tint color is configured
			Drawable ico =
                        BitmapLoader.getMaskedImage(IPConstants.app_settings
										.get(iconKey), mContext, colors);

			if (ico != null) {
				holder.icon.setImageDrawable(ico);
			} else {
				holder.icon.setImageDrawable(null);
			}

			// hide menu icon
			if (IPConstants.app_settings
					.containsKey("app_std_sidemenu_use_icon")
					&& IPConstants.app_settings
							.get("app_std_sidemenu_use_icon")
							.compareToIgnoreCase("NO") == 0) {

				// The match ignores case, so "no" also hides the icon.
				holder.icon.setVisibility(View.GONE);
			}

			// init row indicator
			row_indicator_image = im.getImageF("app_std_side_menu_row_indicator");

			if (row_indicator_image == null) {
				holder.row_indicator.setVisibility(View.GONE);
			} else {
				holder.row_indicator.setImageBitmap(row_indicator_image);
			}

			// Every style is set in both branches because rows are recycled. For example, with
			// selected_position 2, a view last used for row 2 and then reused for row 5 must have
			// its background, indicator, font and color reset.
			if (actual_pos == selected_position) {

				Drawable bg_drawable = null;

				if (IPConstants.app_settings
						.containsKey("app_std_side_menu_item_selected_bg_color")) {
					// If the key is missing, bg_drawable stays null, which clears the background.
					bg_drawable =
							StyleJSONParser
									.parseJSONShape(IPConstants.app_settings.get("app_std_side_menu_item_selected_bg_color"));
				}

				holder.selection_container.setBackgroundDrawable(bg_drawable);

				// show selection indicator
				holder.row_indicator.setVisibility(View.VISIBLE);

				// apply title fonts for selected item
				if (IPConstants.app_settings
						.containsKey("app_std_menubar_title_table_font_android_selected")) {
					Typeface tvTitleTypeface =
							FontManager
									.getInstance(mContext)
									.getFont(
											IPConstants.app_settings
													.get("app_std_menubar_title_table_font_android_selected"));
					holder.tvViewName.setTypeface(tvTitleTypeface);
				}

				if (IPConstants.app_settings
						.containsKey("app_std_menubar_title_table_font_color_selected")) {
					holder.tvViewName.setTextColor(ColorParser
							.parseColor(IPConstants.app_settings
									.get("app_std_menubar_title_table_font_color_selected")));
				}

				if (IPConstants.app_settings
						.containsKey("app_std_menubar_title_table_font_size_selected")) {
					holder.tvViewName.setTextSize(Float
							.valueOf(IPConstants.app_settings
									.get("app_std_menubar_title_table_font_size_selected")));
				}
			} else {

				holder.selection_container.setBackgroundDrawable(null);
				holder.row_indicator.setVisibility(View.GONE);

				// apply title fonts
				if (IPConstants.app_settings
						.containsKey("app_std_menubar_title_table_font_android")) {
					Typeface tvTitleTypeface = FontManager.getInstance(mContext)
							.getFont(
									IPConstants.app_settings.get(
											"app_std_menubar_title_table_font_android")
									);
					holder.tvViewName.setTypeface(tvTitleTypeface);
				}

				if (IPConstants.app_settings
						.containsKey("app_std_menubar_title_table_font_color")) {
					holder.tvViewName.setTextColor(ColorParser
							.parseColor(IPConstants.app_settings
									.get("app_std_menubar_title_table_font_color")));
				}

				if (IPConstants.app_settings
						.containsKey("app_std_menubar_title_table_font_size")) {
					holder.tvViewName.setTextSize(Float
							.valueOf(IPConstants.app_settings
									.get("app_std_menubar_title_table_font_size")));
				}
			}

			// Stored under its own tag id so it does not replace the ViewHolder tag.
			view.setTag(R.id.uniqueid, currentItem.get("android_controller"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public Object resolveLayoutItems(Object holder, View view) {
		// Returns nothing for any input.
		return null;

	}

	public int getSelected_position() {
		return selected_position;
	}

	/**
	 * Only updates the field; rows show the new selection once getView binds them again.
	 */
	public void setSelected_position(int selected_position) {
		this.selected_position = selected_position;
	}

}

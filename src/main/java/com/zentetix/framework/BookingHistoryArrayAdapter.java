/*
 * Shows a booking history list in which each row holds a date split into day and short month name,
 * a user name, an hour range and a location, all styled from IPConstants.app_settings. getView
 * reuses a recycled row or inflates one through newView, which caches child views in a ViewHolder
 * and applies setting-driven fonts, colors and margins once per inflated row. setCustomView then
 * picks the row background and disclosure icon by view type and calls bindView, which fills the
 * item's text and colors the date by status. The isEditBtnClicked flag is read on every getView,
 * so a change made through setEditBtnClicked shows only once rows are next rebound.
 */
package com.zentetix.framework;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BookingHistoryArrayAdapter extends CustomArrayAdapter {

	/**
	 * Child views found once in newView and kept as the row's default tag, so recycled rows skip
	 * repeated findViewById lookups.
	 */
	private static class ViewHolder {
		ImageView cancelBtn;
		TextView dayOfMonth;
		TextView month;
		LinearLayout bar0;

		TextView courseName;
		TextView hourRange;
		TextView locationName;
		LinearLayout rowContainer;
		ImageView disclosureIcon;
	}
	/**
	 * When true every bound row shows its cancel icon; when false the icon is removed from layout.
	 */
	private boolean isEditBtnClicked;

	public BookingHistoryArrayAdapter(final Context context,
			final int rowLayoutResId,
			final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> ipResult) {

		super(context, rowLayoutResId, ipResult, "");
	}

	@SuppressLint("ViewTag")
	@Override
	public View getView(final int position, View v, final ViewGroup parent) {
		// Read before any inflating, so position must lie within mDataSet.
		final ConcurrentHashMap<String, String> currentItem = mDataSet
				.get(position);
		// A null view means nothing can be recycled; newView builds the row and attaches the
		// ViewHolder that setCustomView and bindView cast back from getTag.
		if (v == null) {
			v = newView(parent);
		}
		// The type is used as an index into rowBackgrounds, colorDrawables and disclosureIcons in
		// setCustomView, so it must be within their bounds.
		final int type = getItemViewType(position);
		this.setCustomView(v, type, currentItem);
		final ImageView ivCancel = (ImageView) v
				.findViewById(R.id.cancel_from_list);
		// This runs after setCustomView, so it replaces the value bindView stored under the same
		// key; keyed tags leave the default ViewHolder tag untouched.
		v.setTag(R.id.uniqueid, currentItem.get("uniqueid"));
		// Visibility is set on each bind, so a recycled row never keeps the previous edit state.
		if (isEditBtnClicked) {
			ivCancel.setVisibility(View.VISIBLE);
		} else {
			ivCancel.setVisibility(View.GONE);
		}
		return v;
	}

	@Override
	public void init(){
	}
	@Override
	public Object resolveLayoutItems(Object holder, View v) {
		return null;
	}
	@Override
	protected void setCustomView(View v, int type, Map<String, String> currentItem) {

		// Relies on newView having stored the ViewHolder as the default tag.
		final ViewHolder holder = (ViewHolder) v.getTag();

		// A bitmap for this type is used when rowBackgrounds is non-empty and its entry is
		// non-null; otherwise the type's color drawable with the shared alpha. For example, an
		// empty rowBackgrounds and type 1 give colorDrawables[1].
		final int rowBgSize = rowBackgrounds.size();
		boolean isNullBg = false;
		if (rowBgSize > 0) {
			final BitmapDrawable bitmap = rowBackgrounds.get(type);
			if (bitmap != null) {
				holder.rowContainer.setBackgroundDrawable(bitmap);
			} else {
				isNullBg = true;
			}
		}
		if (rowBgSize == 0 || isNullBg) {
			final ColorDrawable color = colorDrawables[type];
			color.setAlpha(alpha);
			holder.rowContainer.setBackgroundDrawable(color);
		}
		if (disclosureIcons.size() > 0) {
			holder.disclosureIcon.setImageDrawable(disclosureIcons.get(type));
		}
		// Item data is bound after the background and icon are chosen.
		bindView(v, currentItem);

	}

	@Override
	protected View newView(final ViewGroup parent) {
		// Inflating against the parent gives correct layout params, while attaching is left to the
		// list.
		final View v = mInflater.inflate(mRowLayout, parent, false);
		final ViewHolder holder = new ViewHolder();
		holder.cancelBtn = (ImageView) v.findViewById(R.id.cancel_from_list);
		holder.dayOfMonth = (TextView) v.findViewById(R.id.tvDayOfMonth);
		holder.month = (TextView) v.findViewById(R.id.tvMonth);
		holder.bar0 = (LinearLayout) v.findViewById(R.id.bar0);
		holder.courseName = (TextView) v.findViewById(R.id.course_title);
		holder.hourRange = (TextView) v.findViewById(R.id.time_range);
		holder.locationName = (TextView) v.findViewById(R.id.location_name);
		holder.rowContainer = (LinearLayout) v
				.findViewById(R.id.booking_history_layout);
		holder.disclosureIcon = (ImageView) v
				.findViewById(R.id.disclosure_icon);

		// Gray stays the line color unless the setting is present and non-null.
		int bar_color = Color.GRAY;
		if (IPConstants.app_settings
				.containsKey("app_std_booking_layout_line_color")
				&& IPConstants.app_settings
						.get("app_std_booking_layout_line_color") != null) {
			bar_color = ColorParser.parseColor(IPConstants.app_settings
					.get("app_std_booking_layout_line_color"));
			holder.bar0.setBackgroundColor(bar_color);
		}
		holder.bar0.setBackgroundColor(bar_color);
		// This gray is applied to the hour and location text here, and bindView looks up the same
		// setting for non-interactive dates.
		int gray_color = Color.GRAY;
		if (IPConstants.app_settings
				.containsKey("app_std_booking_texts_color_gray")
				&& IPConstants.app_settings
						.get("app_std_booking_texts_color_gray") != null) {
			gray_color = ColorParser.parseColor(IPConstants.app_settings
					.get("app_std_booking_texts_color_gray"));
		}
		holder.hourRange.setTextColor(gray_color);
		holder.locationName.setTextColor(gray_color);

		// Fonts are applied by role: normal for the day and month, bold for the name and hours,
		// italic for the location.
		if (IPConstants.app_settings
				.containsKey("app_std_booking_texts_font_normal")) {
			final Typeface font = FontManager.getInstance(mContext).getFont(
					IPConstants.app_settings
							.get("app_std_booking_texts_font_normal"));
			holder.dayOfMonth.setTypeface(font);
			holder.month.setTypeface(font);
		}
		if (IPConstants.app_settings
				.containsKey("app_std_booking_texts_font_bold")) {
			final Typeface tvTitleTypeface = FontManager.getInstance(mContext)
					.getFont(
							IPConstants.app_settings
									.get("app_std_booking_texts_font_bold"));
			holder.courseName.setTypeface(tvTitleTypeface);
			holder.hourRange.setTypeface(tvTitleTypeface);
		}
		if (IPConstants.app_settings
				.containsKey("app_std_booking_texts_font_italic")) {
			final Typeface tvTitleTypeface = FontManager.getInstance(mContext)
					.getFont(
							IPConstants.app_settings
									.get("app_std_booking_texts_font_italic"));
			holder.locationName.setTypeface(tvTitleTypeface);
		}
		// The value is parsed as a float and, through setTextSize's default unit, taken as scaled
		// pixels.
		if (IPConstants.app_settings.containsKey("app_std_title_table_size")) {
			holder.courseName.setTextSize(Float
					.valueOf(IPConstants.app_settings
							.get("app_std_title_table_size")));
		}
		if (IPConstants.app_settings
				.containsKey("app_std_booked_user_name_text_color")) {
			holder.courseName
					.setTextColor(ColorParser
							.parseColor(IPConstants.app_settings
									.get("app_std_booked_user_name_text_color")));
		}

		// With full width set to NO, the configured margins get 20 added on the right and 22 on
		// the left, otherwise 5 each. For example, a right setting of "10" gives 30 in the first
		// case and 15 in the second.
		int left_margin = 0, right_margin = 0;

		// Any value other than NO, compared ignoring case, takes the else branch.
		if (IPConstants.app_settings.containsKey("app_std_table_full_width")
				&& IPConstants.app_settings.get("app_std_table_full_width")
						.equalsIgnoreCase("NO")) {
			if (IPConstants.app_settings
					.containsKey("app_std_table_row_right_margin_android")) {
				right_margin = Integer.valueOf(IPConstants.app_settings
						.get("app_std_table_row_right_margin_android")) + 20;
			}
			if (IPConstants.app_settings
					.containsKey("app_std_table_row_left_margin_android")) {
				left_margin = Integer.valueOf(IPConstants.app_settings
						.get("app_std_table_row_left_margin_android")) + 22;
			}
		} else {
			if (IPConstants.app_settings
					.containsKey("app_std_table_row_right_margin_android")) {
				right_margin = Integer.valueOf(IPConstants.app_settings
						.get("app_std_table_row_right_margin_android")) + 5;
			}
			if (IPConstants.app_settings
					.containsKey("app_std_table_row_left_margin_android")) {
				left_margin = Integer.valueOf(IPConstants.app_settings
						.get("app_std_table_row_left_margin_android")) + 5;
			}
		}

		final RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(
				Math.round(Integer.parseInt(IPConstants.app_settings
						.get("app_std_table_row_image_width")) * mDensity),
				Math.round(Integer.parseInt(IPConstants.app_settings
						.get("app_std_table_row_image_height")) * mDensity));
		imgParams.setMargins(left_margin, 5, 5, 5);

		// The right margin keeps the disclosure icon away from the row edge, with a fixed 10 on
		// its left.
		final RelativeLayout.LayoutParams disclosureParams = (RelativeLayout.LayoutParams) holder.disclosureIcon
				.getLayoutParams();
		disclosureParams.setMargins(10, 0, right_margin, 0);
		holder.disclosureIcon.setLayoutParams(disclosureParams);

		// Stored as the default tag so later binds can reach the cached views.
		v.setTag(holder);
		return v;
	}

	@Override
	@SuppressLint("ViewTag")
	protected void bindView(final View view,
			final Map<String, String> currentItem) {

		final ViewHolder holder = (ViewHolder) view.getTag();

		// The date is expected as three hyphen-separated numbers, year, month and day. For parts
		// "…", "3", "07", the day shows "07" as written and the month shows the short name for
		// calendar index 2.
		String date = currentItem.get("date");
		// Only a NumberFormatException is caught; if one occurs after the day text is set, the
		// month keeps whatever text the row showed before.
		try {
			String[] splitted = date.split("\\-");
			holder.dayOfMonth.setText(splitted[2]);
			final Calendar cal = Calendar.getInstance(Locale.getDefault());
			cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(splitted[2]));
			// Calendar months are zero-based, hence the minus one.
			cal.set(Calendar.MONTH, Integer.parseInt(splitted[1]) - 1);
			cal.set(Calendar.YEAR, Integer.parseInt(splitted[0]));
			final String month_n = cal.getDisplayName(Calendar.MONTH,
					Calendar.SHORT, Locale.getDefault());
			holder.month.setText(month_n);
		} catch (final NumberFormatException e) {
			e.printStackTrace();
		}

		String userfullname = currentItem.get("name");
		// Names are upper-cased only when the setting is YES, ignoring case; otherwise each word
		// gets a capital first letter.
		if (IPConstants.app_settings
				.containsKey("app_std_booked_user_name_uppercase")
				&& IPConstants.app_settings
						.get("app_std_booked_user_name_uppercase")
						.equalsIgnoreCase("YES")) {

			holder.courseName.setText(userfullname.toUpperCase());
		} else {
			holder.courseName.setText(Utils
					.capitalizeFirstLetters(userfullname));
		}
		final String hour_start = currentItem.get("hour");
		final String hour_stop = currentItem.get("hour_stop");
		// For example, "09:00" and "10:00" become "09:00 - 10:00".
		holder.hourRange.setText(hour_start.concat(" - ").concat(hour_stop));

		final String location = currentItem.get("location");
		final String room = currentItem.get("area");
		String fullLocationName = "";

		// recycled rows may have hidden the location line before
		holder.locationName.setVisibility(View.VISIBLE);
		// Both parts give "Location - Area", one part shows alone, and none hides the line with
		// empty text.
		if (Utils.isNotEmpty(location) && Utils.isNotEmpty(room)) {
			fullLocationName =

			Utils.capitalizeFirstLetters(location).concat(" - ")
					.concat(Utils.capitalizeFirstLetters(room));

		} else if (Utils.isNotEmpty(location)) {
			fullLocationName = Utils.capitalizeFirstLetters(location);

		} else if (Utils.isNotEmpty(room)) {
			fullLocationName = Utils.capitalizeFirstLetters(room);

		} else {
			holder.locationName.setVisibility(View.GONE);
		}
		holder.locationName.setText(fullLocationName);

		final String user_status = currentItem.get("status");

		// The raw status is kept on the row under its own key.
		view.setTag(R.id.task_name, user_status);
		final String canUserInteract = currentItem.get("user_can_interact");
		// Date colors apply only when user_can_interact is "1". Any status other than "booked" or
		// "enqueued" gets the gray text color. A null status throws
		// in this branch.
		if (Utils.isNotEmpty(canUserInteract)
				&& canUserInteract.equalsIgnoreCase("1")) {

			// Rows start from the hour line's colors, so a status other than booked or enqueued
			// matches it.
			holder.dayOfMonth.setTextColor(holder.hourRange.getTextColors());
			holder.month.setTextColor(holder.hourRange.getTextColors());
			if (user_status.equalsIgnoreCase("booked")) {

				// Green is used unless a non-null color is configured.
				int available_color = Color.GREEN;
				if (IPConstants.app_settings
						.containsKey("app_std_booking_available_item_color")
						&& IPConstants.app_settings
								.get("app_std_booking_available_item_color") != null) {
					available_color = ColorParser
							.parseColor(IPConstants.app_settings
									.get("app_std_booking_available_item_color"));
				}
				holder.dayOfMonth.setTextColor(available_color);
				holder.month.setTextColor(available_color);
			}
			if (user_status.equalsIgnoreCase("enqueued")) {

				// Yellow is used unless a non-null color is configured.
				int queue_color = Color.YELLOW;
				if (IPConstants.app_settings
						.containsKey("app_std_booking_queue_item_color")
						&& IPConstants.app_settings
								.get("app_std_booking_queue_item_color") != null) {
					queue_color = ColorParser
							.parseColor(IPConstants.app_settings
									.get("app_std_booking_queue_item_color"));
				}
				holder.dayOfMonth.setTextColor(queue_color);
				holder.month.setTextColor(queue_color);

			}
		} else {

			// Rows the user cannot interact with get the same configurable gray that newView
			// reads.
			int gray_color = Color.GRAY;
			if (IPConstants.app_settings
					.containsKey("app_std_booking_texts_color_gray")
					&& IPConstants.app_settings
							.get("app_std_booking_texts_color_gray") != null) {
				gray_color = ColorParser.parseColor(IPConstants.app_settings
						.get("app_std_booking_texts_color_gray"));
			}
			holder.dayOfMonth.setTextColor(gray_color);
			holder.month.setTextColor(gray_color);
		}
		view.setTag(R.id.uniqueid, currentItem.get("uniqid"));
		// The cancel icon is kept on the row under R.id.id, so it can be reached from the row
		// view.
		view.setTag(R.id.id, holder.cancelBtn);

	}

	public boolean isEditBtnClicked() {
		return isEditBtnClicked;
	}

	/**
	 * Takes effect when rows are next bound through getView.
	 */
	public void setEditBtnClicked(boolean isEditBtnClicked) {
		this.isEditBtnClicked = isEditBtnClicked;
	}

}

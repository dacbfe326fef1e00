/*
 * Draws the category rows from settings read once at construction. init stores colour, font, size,
 * case and padding in fields, and the constructor calls it after super, so they are set before any
 * row is inflated. newView applies that fixed styling once per inflated row and keeps the views in
 * a ViewHolder tag. getView reuses a recycled row or inflates one, then bindView sets the per-item
 * title and icon. add and clear change the shared data set and refresh the list.
 */
package com.zentetix.framework;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Rows of CategoriesListActivity (layout category_list_row: category_icon, category_title,
 * category_arrow). A row shows the category "name", its FontAwesome "icon" code in its "color"
 * when the row has one, and a disclosure chevron. Titles use the list title settings
 * (app_std_title_table_color/_font_android/_size/_uppercase, app_std_table_row_left_margin_android
 * in px).
 */
public class CategoryArrayAdapter extends CustomArrayAdapter {

	/**
	 * This is the icon code passed to AwesomeTextView.setIcon for the arrow on every row.
	 */
	private static final String ICON_DISCLOSURE = "f054";

	/**
	 * Stays dark grey when the setting is absent or empty. It also colours the arrow and any icon
	 * whose row has no "color".
	 */
	private int mTitleColor = Color.DKGRAY;
	private Typeface mTitleTypeface;
	/**
	 * 0 means the setting is absent, so newView leaves the layout's text size.
	 */
	private float mTitleSize;
	private boolean mUpperCase;
	private int mLeftPadding;

	private static class ViewHolder {
		AwesomeTextView icon;
		TextView title;
		AwesomeTextView arrow;
	}

	public CategoryArrayAdapter(Context context, int rowLayout,
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {
		super(context, rowLayout, dataSet, "");
		init();
	}

	@Override
	public void init() {
		// The default is 10 dp in pixels, e.g. 20 px at density 2.0. A numeric setting replaces it
		// as raw pixels, so "16" gives 16 px at any density. A non-integer value is logged and the
		// dp default is kept.
		mLeftPadding = Math.round(10 * mContext.getResources().getDisplayMetrics().density);
		String color = IPConstants.app_settings.get("app_std_title_table_color");
		if (!TextUtils.isEmpty(color)) {
			mTitleColor = ColorParser.parseColor(color);
		}
		if (IPConstants.app_settings.containsKey("app_std_title_table_font_android")) {
			mTitleTypeface = FontManager.getInstance(mContext).getFont(
					IPConstants.app_settings.get("app_std_title_table_font_android"));
		}
		if (IPConstants.app_settings.containsKey("app_std_title_table_size")) {
			mTitleSize = FontManager.getInstance(mContext).parseTextSize(
					IPConstants.app_settings.get("app_std_title_table_size"));
		}
		mUpperCase = "yes".equalsIgnoreCase(IPConstants.app_settings
				.get("app_std_title_table_uppercase"));
		try {
			if (IPConstants.app_settings.containsKey("app_std_table_row_left_margin_android")) {
				mLeftPadding = Integer.parseInt(IPConstants.app_settings
						.get("app_std_table_row_left_margin_android"));
			}
		} catch (NumberFormatException e) {
			Logger.logD(CategoryArrayAdapter.class.getSimpleName(), e);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row keeps the styling newView gave it, since the settings do not change after
		// init, so only bindView's data needs to be redone.
		View view = convertView == null ? newView(parent) : convertView;
		setCustomView(view, getItemViewType(position), mDataSet.get(position));
		return view;
	}

	@Override
	protected View newView(ViewGroup parent) {
		View v = mInflater.inflate(mRowLayout, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.icon = (AwesomeTextView) v.findViewById(R.id.category_icon);
		holder.title = (TextView) v.findViewById(R.id.category_title);
		holder.arrow = (AwesomeTextView) v.findViewById(R.id.category_arrow);

		// Only the left padding is replaced; the top, right and bottom padding come from the row
		// layout.
		v.setPadding(mLeftPadding, v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom());
		holder.title.setTextColor(mTitleColor);
		if (mTitleTypeface != null) {
			holder.title.setTypeface(mTitleTypeface);
		}
		if (mTitleSize > 0) {
			holder.title.setTextSize(mTitleSize);
		}
		holder.arrow.setIcon(ICON_DISCLOSURE);
		holder.arrow.setIconColor(mTitleColor);
		v.setTag(holder);
		return v;
	}

	/** Rows look the same for both view types. */
	@Override
	protected void setCustomView(View v, int type, Map<String, String> currentItem) {
		bindView(v, currentItem);
	}

	@Override
	protected void bindView(View view, Map<String, String> currentItem) {
		ViewHolder holder = (ViewHolder) view.getTag();
		String name = currentItem.get("name");
		if (name != null && mUpperCase) {
			name = name.toUpperCase(Locale.getDefault());
		}
		holder.title.setText(name);

		String icon = currentItem.get("icon");
		// Visibility is set in both branches because a recycled row may have been hidden for an
		// earlier item without an icon.
		if (TextUtils.isEmpty(icon)) {
			holder.icon.setVisibility(View.GONE);
		} else {
			holder.icon.setIcon(icon);
			String color = currentItem.get("color");
			holder.icon.setIconColor(TextUtils.isEmpty(color) ? mTitleColor : ColorParser
					.parseColor(color));
			holder.icon.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public Object resolveLayoutItems(Object holder, View view) {
		// rows use ViewHolder
		return null;
	}

	/** Appends a row (next page) and refreshes the list. */
	public void add(ConcurrentHashMap<String, String> item) {
		// Each call refreshes the list at once, so adding a page item by item redraws once per
		// item.
		mDataSet.add(item);
		notifyDataSetChanged();
	}

	/** Removes every row from the data set given to the constructor and refreshes the list. */
	public void clear() {
		mDataSet.clear();
		notifyDataSetChanged();
	}
}

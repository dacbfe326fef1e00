/*
 * Builds and binds the rows of a photo gallery list. newView inflates the row layout, keeps its
 * views in a ViewHolder stored as the row's tag, and applies fonts, text sizes and picture size
 * once per inflated row. setCustomView then applies the colours, background and arrow for the row
 * type and calls bindView, which fills in the title, the date subtitle and the picture from the
 * row's map. The upper-case flag is read in init, so a later change to the setting only reaches
 * rows bound by a new adapter.
 */
package com.zentetix.framework;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Rows of PhotoGalleriesListActivity (photo_galleries_list_row): the gallery's picture ("image",
 * from the CDN at app_std_table_row_image_width x _height dp, the app icon without one), its
 * "title" (or "name"), its "date" and the arrow. Titles are upper-cased when
 * app_std_title_table_uppercase is yes; colours, fonts and row backgrounds come from the list
 * settings read by CustomArrayAdapter.
 */
public class PhotoGalleriesArrayAdapter extends CustomArrayAdapter {

	/**
	 * True when app_std_title_table_uppercase is "yes" in any letter case; bindView then
	 * upper-cases every title.
	 */
	private boolean mUpperCase;

	/**
	 * The row's views, found once in newView and kept as the row's tag, so setCustomView and
	 * bindView avoid findViewById on every bind.
	 */
	private static class ViewHolder {
		FrameLayout rowContainer;
		ImageView rowBg;
		ImageView smallpic;
		TextView title;
		TextView subtitle;
		ImageView disclosureIcon;
		AwesomeTextView disclosureTvIcon;
	}

	public PhotoGalleriesArrayAdapter(Context context, int layout, CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data) {
		super(context, layout, data, "");
		// Runs after the superclass constructor, so the row picture size and the upper-case flag
		// are set before any row is created.
		init();
	}

	@Override
	public void init() {
		initRowPicture();
		mUpperCase = "yes".equalsIgnoreCase(IPConstants.app_settings.get("app_std_title_table_uppercase"));
	}

	@Override
	protected View newView(ViewGroup parent) {
		View v = mInflater.inflate(mRowLayout, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.rowContainer = (FrameLayout) v.findViewById(R.id.row_layout);
		holder.rowBg = (ImageView) v.findViewById(R.id.row_bg);
		holder.smallpic = (ImageView) v.findViewById(R.id.smallpic);
		holder.title = (TextView) v.findViewById(R.id.name);
		holder.subtitle = (TextView) v.findViewById(R.id.subtitle);
		holder.disclosureIcon = (ImageView) v.findViewById(R.id.disclosure_icon);
		holder.disclosureTvIcon = (AwesomeTextView) v.findViewById(R.id.disclosure_tvicon);

		// These depend only on app settings, not on the item, so they are applied at inflation
		// rather than on each bind.
		setFont("app_std_title_table_font_android", holder.title);
		setTextSize(holder.title, "app_std_title_table_size");
		setFont("app_std_subtitle_table_font_android", holder.subtitle);
		setTextSize(holder.subtitle, "app_std_subtitle_table_size");
		sizeRowPicture(holder.smallpic);

		holder.disclosureTvIcon.setIcon(ICON_DISCLOSURE);
		v.setTag(holder);
		return v;
	}

	/** Colours, row background and arrow of view type type (0 row, 1 alternate row). */
	@Override
	protected void setCustomView(View v, int type, Map<String, String> currentItem) {
		// The cast relies on the tag set in newView; a row inflated some other way would fail
		// here.
		ViewHolder holder = (ViewHolder) v.getTag();
		setTextColor(title_colors, type, holder.title);
		setTextColor(subtitle_colors, type, holder.subtitle);
		setRowBackground(type, holder.rowContainer, holder.rowBg);
		// The arrow is tinted with the title's current colour, so the title colour must be set on
		// the line above first.
		setDisclosure(type, holder.disclosureIcon, holder.disclosureTvIcon, holder.title.getCurrentTextColor());
		bindView(v, currentItem);
	}

	@Override
	protected void bindView(View view, Map<String, String> currentItem) {
		ViewHolder holder = (ViewHolder) view.getTag();
		String title = valueOf(currentItem, "title", "name");
		// toUpperCase() uses the device's default locale.
		holder.title.setText(mUpperCase ? title.toUpperCase() : title);
		String date = currentItem.get("date");
		// A missing or empty date leaves an empty subtitle; otherwise the date is trimmed before
		// it is formatted.
		setOptionalText(holder.subtitle, Utils.isEmpty(date) ? "" : TimeDateUtils.formatDateWithLocale2(date.trim(), mContext));
		holder.disclosureIcon.setVisibility(View.VISIBLE);
		// The picture size passed here comes from initRowPicture, called in init.
		mImageLoader.displayImage(pictureUrl(currentItem.get("image"), mPictureWidth, mPictureHeight), holder.smallpic, mImageOptions);
	}

	@Override
	public Object resolveLayoutItems(Object holder, View view) {
		// rows use ViewHolder
		return null;
	}
}

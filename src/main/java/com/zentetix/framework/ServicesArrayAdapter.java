package com.zentetix.framework;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Rows of ServicesListActivity (services_list_row2): the service's picture ("image", from the CDN
 * at app_std_table_row_image_width x _height dp, the app icon without one), "title" (or "name"),
 * "subtitle", "category", and on the right the "distance" in km (when the list wants GPS, is online
 * and has a fix) or the arrow. Titles are upper-cased when app_std_title_table_uppercase is yes;
 * colours, fonts and row backgrounds come from the list settings read by CustomArrayAdapter. The
 * staff rows are the same with another subtitle field (StaffsArrayAdapter).
 */
public class ServicesArrayAdapter extends CustomArrayAdapter {

	/** The row field shown as the subtitle */
	private final String mSubtitleKey;
	private boolean mUpperCase;

	private static class ViewHolder {
		FrameLayout rowContainer;
		ImageView rowBg;
		ImageView smallpic;
		TextView title;
		TextView subtitle;
		TextView category;
		TextView distance;
		ImageView disclosureIcon;
		AwesomeTextView disclosureTvIcon;
	}

	/**
	 * @param wantGps the list shows distances (has_distance)
	 * @param hasNet the device was online when the rows were loaded
	 * @param gps the user's position
	 */
	public ServicesArrayAdapter(Context context, int layout, CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data,
			boolean wantGps, boolean hasNet, GPSTracker gps) {
		this(context, layout, data, wantGps, hasNet, gps, "subtitle");
	}

	/** @param subtitleKey the row field shown as the subtitle */
	protected ServicesArrayAdapter(Context context, int layout, CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data,
			boolean wantGps, boolean hasNet, GPSTracker gps, String subtitleKey) {
		super(context, layout, data, wantGps, hasNet, gps, "");
		mSubtitleKey = subtitleKey;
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
		holder.category = (TextView) v.findViewById(R.id.category);
		holder.distance = (TextView) v.findViewById(R.id.distance);
		holder.disclosureIcon = (ImageView) v.findViewById(R.id.disclosure_icon);
		holder.disclosureTvIcon = (AwesomeTextView) v.findViewById(R.id.disclosure_tvicon);

		setFont("app_std_title_table_font_android", holder.title);
		setTextSize(holder.title, "app_std_title_table_size");
		setFont("app_std_subtitle_table_font_android", holder.subtitle);
		setTextSize(holder.subtitle, "app_std_subtitle_table_size");
		setFont("app_std_label_table_font_android", holder.category);
		sizeRowPicture(holder.smallpic);

		holder.disclosureTvIcon.setIcon(ICON_DISCLOSURE);
		v.setTag(holder);
		return v;
	}

	/** Colours, row background and arrow of view type type (0 row, 1 alternate row). */
	@Override
	protected void setCustomView(View v, int type, Map<String, String> currentItem) {
		ViewHolder holder = (ViewHolder) v.getTag();
		setTextColor(title_colors, type, holder.title);
		setTextColor(subtitle_colors, type, holder.subtitle);
		setTextColor(label_colors, type, holder.category, holder.distance);
		setRowBackground(type, holder.rowContainer, holder.rowBg);
		setDisclosure(type, holder.disclosureIcon, holder.disclosureTvIcon, holder.title.getCurrentTextColor());
		bindView(v, currentItem);
	}

	@Override
	protected void bindView(View view, Map<String, String> currentItem) {
		ViewHolder holder = (ViewHolder) view.getTag();
		String title = valueOf(currentItem, "title", "name");
		holder.title.setText(mUpperCase ? title.toUpperCase() : title);
		setOptionalText(holder.subtitle, Utils.capitalizeFirstLetters(valueOf(currentItem, mSubtitleKey)));
		setOptionalText(holder.category, Utils.capitalizeFirstLetters(valueOf(currentItem, "category")));

		String distance = distanceOf(currentItem);
		if (distance == null) {
			holder.distance.setVisibility(View.GONE);
			holder.disclosureIcon.setVisibility(View.VISIBLE);
		} else {
			holder.distance.setText(distance + " Km");
			holder.distance.setVisibility(View.VISIBLE);
			holder.disclosureIcon.setVisibility(View.GONE);
			holder.disclosureTvIcon.setVisibility(View.GONE);
		}
		mImageLoader.displayImage(pictureUrl(currentItem.get("image"), mPictureWidth, mPictureHeight), holder.smallpic, mImageOptions);
	}

	/**
	 * @return the row's "distance" rounded to 2 decimals, or null when no distance is shown (GPS not
	 *         wanted, offline, no fix, or no non-zero distance)
	 */
	private String distanceOf(Map<String, String> row) {
		if (!showsDistances())
			return null;
		String distance = row.get("distance");
		if (Utils.isEmpty(distance))
			return null;
		try {
			BigDecimal value = new BigDecimal(distance.trim());
			if (value.signum() == 0)
				return null;
			return NumberUtils.round(value, 2, true).toPlainString();
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	public Object resolveLayoutItems(Object holder, View view) {
		// rows use ViewHolder
		return null;
	}
}

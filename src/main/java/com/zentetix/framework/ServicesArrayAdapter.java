package com.zentetix.framework;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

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

	/** FontAwesome "chevron-right", the arrow when app_arrow_svc_ico gives none */
	private static final String ICON_DISCLOSURE = "f054";
	/** Side of the picture (dp) when app_std_table_row_image_width/height are unset */
	private static final int DEFAULT_PICTURE_SIZE = 60;

	/** The row field shown as the subtitle */
	private final String mSubtitleKey;
	private int mPictureWidth, mPictureHeight;
	private boolean mUpperCase;
	private DisplayImageOptions mImageOptions;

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
		mPictureWidth = Math.round(pictureSize("app_std_table_row_image_width") * mDensity);
		mPictureHeight = Math.round(pictureSize("app_std_table_row_image_height") * mDensity);
		mUpperCase = "yes".equalsIgnoreCase(IPConstants.app_settings.get("app_std_title_table_uppercase"));
		BitmapDrawable appIcon = ImageUtils.getAppIcon(mContext);
		mImageOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(appIcon)
				.showImageOnFail(appIcon).cacheInMemory(true).cacheOnDisc(true).build();
	}

	/** The setting as a number of dp, DEFAULT_PICTURE_SIZE when it is unset or no number. */
	private static int pictureSize(String key) {
		try {
			return Integer.parseInt(IPConstants.app_settings.get(key));
		} catch (NumberFormatException e) {
			return DEFAULT_PICTURE_SIZE;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = newView(parent);
		setCustomView(convertView, getItemViewType(position), mDataSet.get(position));
		return convertView;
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

		FontManager fonts = FontManager.getInstance(mContext);
		if (IPConstants.app_settings.containsKey("app_std_title_table_font_android")) {
			Typeface titleFont = fonts.getFont(IPConstants.app_settings.get("app_std_title_table_font_android"));
			holder.title.setTypeface(titleFont);
		}
		if (IPConstants.app_settings.containsKey("app_std_title_table_size"))
			holder.title.setTextSize(fonts.parseTextSize(IPConstants.app_settings.get("app_std_title_table_size")));
		if (IPConstants.app_settings.containsKey("app_std_subtitle_table_font_android")) {
			Typeface subtitleFont = fonts.getFont(IPConstants.app_settings.get("app_std_subtitle_table_font_android"));
			holder.subtitle.setTypeface(subtitleFont);
		}
		if (IPConstants.app_settings.containsKey("app_std_subtitle_table_size"))
			holder.subtitle.setTextSize(fonts.parseTextSize(IPConstants.app_settings.get("app_std_subtitle_table_size")));
		if (IPConstants.app_settings.containsKey("app_std_label_table_font_android")) {
			Typeface labelFont = fonts.getFont(IPConstants.app_settings.get("app_std_label_table_font_android"));
			holder.category.setTypeface(labelFont);
		}

		RelativeLayout.LayoutParams pictureParams = (RelativeLayout.LayoutParams) holder.smallpic.getLayoutParams();
		pictureParams.width = mPictureWidth;
		pictureParams.height = mPictureHeight;
		holder.smallpic.setLayoutParams(pictureParams);

		holder.disclosureTvIcon.setIcon(ICON_DISCLOSURE);
		v.setTag(holder);
		return v;
	}

	/** Colours, row background and arrow of view type type (0 row, 1 alternate row). */
	@SuppressWarnings("deprecation")
	@Override
	protected void setCustomView(View v, int type, Map<String, String> currentItem) {
		ViewHolder holder = (ViewHolder) v.getTag();
		if (title_colors.length > type)
			holder.title.setTextColor(title_colors[type]);
		if (subtitle_colors.length > type)
			holder.subtitle.setTextColor(subtitle_colors[type]);
		if (label_colors.length > type) {
			holder.category.setTextColor(label_colors[type]);
			holder.distance.setTextColor(label_colors[type]);
		}

		BitmapDrawable rowImage = rowBackgrounds.size() > type ? rowBackgrounds.get(type) : null;
		if (rowImage != null) {
			holder.rowBg.setImageDrawable(rowImage);
			holder.rowContainer.setBackgroundDrawable(null);
		} else {
			holder.rowBg.setImageDrawable(null);
			ColorDrawable color = new ColorDrawable(colorDrawables[type].getColor());
			color.setAlpha(alpha);
			holder.rowContainer.setBackgroundDrawable(color);
		}

		if (disclosureIcons.size() > type) {
			holder.disclosureIcon.setImageDrawable(disclosureIcons.get(type));
			holder.disclosureTvIcon.setVisibility(View.GONE);
		} else {
			holder.disclosureIcon.setImageDrawable(null);
			holder.disclosureTvIcon.setIconColor(holder.title.getCurrentTextColor());
		}
		bindView(v, currentItem);
	}

	@Override
	protected void bindView(View view, Map<String, String> currentItem) {
		ViewHolder holder = (ViewHolder) view.getTag();
		String title = firstOf(currentItem, "title", "name");
		holder.title.setText(mUpperCase ? title.toUpperCase() : title);
		setOptionalText(holder.subtitle, Utils.capitalizeFirstLetters(firstOf(currentItem, mSubtitleKey)));
		setOptionalText(holder.category, Utils.capitalizeFirstLetters(firstOf(currentItem, "category")));

		String distance = distanceOf(currentItem);
		if (distance == null) {
			holder.distance.setVisibility(View.GONE);
			holder.disclosureIcon.setVisibility(View.VISIBLE);
			if (disclosureIcons.isEmpty())
				holder.disclosureTvIcon.setVisibility(View.VISIBLE);
		} else {
			holder.distance.setText(distance + " Km");
			holder.distance.setVisibility(View.VISIBLE);
			holder.disclosureIcon.setVisibility(View.GONE);
			holder.disclosureTvIcon.setVisibility(View.GONE);
		}
		String image = currentItem.get("image");
		String url = Utils.isEmpty(image) ? "" : IPConstants.app_settings.get("base_cdn")
				+ MainApplication.getResourceDescriptor().getUser_id() + "/" + mPictureWidth + "x"
				+ mPictureHeight + "c/" + image;
		mImageLoader.displayImage(url, holder.smallpic, mImageOptions);
	}

	/** The text, or GONE when it is empty. */
	private static void setOptionalText(TextView view, String text) {
		if (Utils.isEmpty(text)) {
			view.setVisibility(View.GONE);
		} else {
			view.setText(text);
			view.setVisibility(View.VISIBLE);
		}
	}

	/** The value of the first key the row has a non-empty value for, or "". */
	private static String firstOf(Map<String, String> row, String... keys) {
		for (String key : keys) {
			if (Utils.isNotEmpty(row.get(key)))
				return row.get(key);
		}
		return "";
	}

	/**
	 * @return the row's "distance" rounded to 2 decimals, or null when no distance is shown (GPS not
	 *         wanted, offline, no fix, or no non-zero distance)
	 */
	private String distanceOf(Map<String, String> row) {
		if (!hasNet || !wantGPS || gpsTracker == null
				|| (gpsTracker.getLatitude() == 0 && gpsTracker.getLongitude() == 0))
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

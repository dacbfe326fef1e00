/*
 * Builds and fills list rows for locations from a list of string maps, leaving view recycling and
 * per-type styling to the CustomArrayAdapter base. newView inflates a row, gathers its views into
 * a ViewHolder through resolveLayoutItems, keeps the holder as the row's tag, and applies fonts,
 * text sizes and picture size from IPConstants.app_settings. setCustomView colours the row by view
 * type and then calls bindView, which writes name, address, city, distance and picture. init runs
 * from the constructor right after the base constructor, so the city image is ready before any row
 * is bound.
 */
package com.zentetix.framework;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * List adapter for location (and point of interest) rows: picture, name, address and city, and on
 * the right either the distance (when wanted, online, with a fix and a distance in the row) or the
 * disclosure icon. Each row is tagged with its uniqueid (R.id.uniqueid).
 */
public class LocationsArrayAdapter extends CustomArrayAdapter {

	/**
	 * Image shown before the city when the settings give app_marker_svc_ico; it stays null
	 * otherwise, and bindView falls back to the marker glyph.
	 */
	private BitmapDrawable cityIcon;

	public LocationsArrayAdapter(Context context, int layout, CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data,
			boolean wantGps, boolean hasNet, GPSTracker gps) {
		super(context, layout, data, wantGps, hasNet, gps, "");
		init();
	}

	@Override
	public void init() {
		// Read only when the base reports hasLabelImage; the cast assumes BitmapLoader returns a
		// bitmap drawable for that setting.
		if (hasLabelImage && Utils.isNotEmpty(IPConstants.app_settings.get("app_marker_svc_ico")))
			cityIcon = (BitmapDrawable) BitmapLoader.getImage(IPConstants.app_settings.get("app_marker_svc_ico"), mContext);
	}

	/** The row, tagged with its uniqueid (R.id.uniqueid). */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		// The uniqueid is stored on the row view itself, so code holding only the view can read
		// the row's id without its position.
		v.setTag(R.id.uniqueid, mDataSet.get(position).get("uniqueid"));
		return v;
	}

	@Override
	protected View newView(ViewGroup parent) {
		View v = mInflater.inflate(mRowLayout, parent, false);
		ViewHolder holder = (ViewHolder) resolveLayoutItems(new ViewHolder(), v);

		// Fonts and sizes depend only on settings, so they are set once per inflated row, not on
		// every bind; the city shares the subtitle font but keeps its own size.
		setFont("app_std_title_table_font_android", holder.title);
		if (IPConstants.app_settings.containsKey("app_std_title_table_size"))
			holder.title.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_title_table_size")));
		setFont("app_std_subtitle_table_font_android", holder.subtitle, holder.city);
		if (IPConstants.app_settings.containsKey("app_std_subtitle_table_size"))
			holder.subtitle.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_subtitle_table_size")));

		// the picture has the configured row image size (dp)
		if (Utils.isNumericString(IPConstants.app_settings.get("app_std_table_row_image_width"))
				&& Utils.isNumericString(IPConstants.app_settings.get("app_std_table_row_image_height"))) {
			RelativeLayout.LayoutParams pictureParams = (RelativeLayout.LayoutParams) holder.smallpic.getLayoutParams();
			// The settings give dp, turned into pixels with the density, e.g. 60 dp at density 2.0
			// gives 120 px; bindView later passes these same pixels to pictureUrl.
			pictureParams.width = Math.round(Integer.parseInt(IPConstants.app_settings.get("app_std_table_row_image_width")) * mDensity);
			pictureParams.height = Math.round(Integer.parseInt(IPConstants.app_settings.get("app_std_table_row_image_height")) * mDensity);
			holder.smallpic.setLayoutParams(pictureParams);
		}

		v.setTag(holder);
		return v;
	}

	@Override
	public Object resolveLayoutItems(Object holder, View view) {
		ViewHolder h = (ViewHolder) holder;
		h.rowContainer = (FrameLayout) view.findViewById(R.id.row_layout);
		h.rowBg = (ImageView) view.findViewById(R.id.row_bg);
		h.smallpic = (ImageView) view.findViewById(R.id.smallpic);
		h.title = (TextView) view.findViewById(R.id.name);
		h.subtitle = (TextView) view.findViewById(R.id.subtitle);
		h.city = (TextView) view.findViewById(R.id.city);
		h.cityIcon = (ImageView) view.findViewById(R.id.row_icon_1);
		h.cityTvIcon = (AwesomeTextView) view.findViewById(R.id.row_tvicon_1);
		h.category = (TextView) view.findViewById(R.id.category);
		h.categoryTvIcon = (AwesomeTextView) view.findViewById(R.id.row_tvicon_2);
		h.distance = (TextView) view.findViewById(R.id.distance);
		h.disclosureIcon = (ImageView) view.findViewById(R.id.disclosure_icon);
		return h;
	}

	/**
	 * Row colours by view type (row / alternate row), then the values.
	 */
	@Override
	protected void setCustomView(View v, int type, Map<String, String> currentItem) {
		ViewHolder holder = (ViewHolder) v.getTag();
		setTextColor(title_colors, type, holder.title);
		setTextColor(subtitle_colors, type, holder.subtitle, holder.city);
		// A per-type list may hold fewer entries than there are view types, so a type past its
		// size keeps the layout's default.
		if (listLabelColors.size() > type)
			holder.cityTvIcon.setIconColor(listLabelColors.get(type).intValue());

		BitmapDrawable rowBackground = rowBackgrounds.size() > type ? rowBackgrounds.get(type) : null;
		if (rowBackground != null) {
			holder.rowBg.setImageDrawable(rowBackground);
		} else {
			// Without a background image the row takes its type's colour drawable; that one object
			// serves every row of the type, so the alpha set here is set on all of them.
			ColorDrawable color = colorDrawables[type];
			color.setAlpha(alpha);
			holder.rowContainer.setBackgroundDrawable(color);
		}
		if (disclosureIcons.size() > type)
			holder.disclosureIcon.setImageDrawable(disclosureIcons.get(type));

		bindView(v, currentItem);
	}

	@Override
	protected void bindView(View view, Map<String, String> currentItem) {
		ViewHolder holder = (ViewHolder) view.getTag();

		holder.title.setText(tableTitle(valueOf(currentItem, "name")));

		String address = valueOf(currentItem, "address");
		holder.subtitle.setVisibility(Utils.isEmpty(address) ? View.GONE : View.VISIBLE);
		holder.subtitle.setText(Utils.capitalizeFirstLetters(address));

		String city = valueOf(currentItem, "city");
		if (Utils.isEmpty(city)) {
			holder.city.setVisibility(View.GONE);
			holder.cityIcon.setVisibility(View.GONE);
			holder.cityTvIcon.setVisibility(View.GONE);
		} else {
			holder.city.setVisibility(View.VISIBLE);
			holder.city.setText(Utils.capitalizeFirstLetters(city));
			// The city mark is either the configured image or, lacking one, the icon-font glyph
			// icon_marker_location at size 13; only one of the two is visible.
			if (cityIcon != null) {
				holder.cityIcon.setImageDrawable(cityIcon);
				holder.cityIcon.setVisibility(View.VISIBLE);
				holder.cityTvIcon.setVisibility(View.GONE);
			} else {
				holder.cityIcon.setVisibility(View.GONE);
				holder.cityTvIcon.setVisibility(View.VISIBLE);
				holder.cityTvIcon.setIconByKey("icon_marker_location");
				holder.cityTvIcon.setIconSize(13);
			}
		}
		// Location rows never show a category, so both views are hidden on every bind, also
		// undoing what a recycled row showed.
		holder.category.setVisibility(View.GONE);
		holder.categoryTvIcon.setVisibility(View.GONE);

		// distance only when wanted, online and with a fix, and the row has one
		String distance = valueOf(currentItem, "distance");
		boolean showDistance = showsDistances() && isDistance(distance);
		if (showDistance) {
			// Locale.US keeps a dot as decimal separator whatever the device language, e.g.
			// "3.14159" becomes "3.14 Km".
			holder.distance.setText(String.format(Locale.US, "%.2f Km", Double.parseDouble(distance)));
			if (IPConstants.app_settings.containsKey("app_std_distance_color"))
				holder.distance.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_distance_color")));
			holder.distance.setVisibility(View.VISIBLE);
			holder.disclosureIcon.setVisibility(View.GONE);
		} else {
			holder.distance.setVisibility(View.GONE);
			holder.disclosureIcon.setVisibility(View.VISIBLE);
		}

		String image = valueOf(currentItem, "image").trim();
		String imageUrl = pictureUrl(image, holder.smallpic.getLayoutParams().width, holder.smallpic.getLayoutParams().height);
		String border = IPConstants.app_settings.get("app_std_img_border_color");
		// A border colour is set only when the row has an image and the setting is neither empty
		// nor "clear"; otherwise the background is reset to transparent, which matters for
		// recycled rows.
		if (Utils.isNotEmpty(image) && Utils.isNotEmpty(border) && !border.equalsIgnoreCase("clear"))
			holder.smallpic.setBackgroundColor(ColorParser.parseColor(border));
		else
			holder.smallpic.setBackgroundColor(0x0);

		mImageLoader.displayImage(imageUrl, holder.smallpic, resettingImageOptions(0));
	}

	/**
	 * A value that doesn't parse, or parses to 0 such as "0.00", counts as no distance, so the
	 * disclosure icon shows instead.
	 */
	private static boolean isDistance(String distance) {
		try {
			return Double.parseDouble(distance) != 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Views of a row.
	 */
	protected static class ViewHolder {
		FrameLayout rowContainer;
		ImageView rowBg;
		ImageView smallpic;
		TextView title;
		TextView subtitle;
		TextView city;
		ImageView cityIcon;
		AwesomeTextView cityTvIcon;
		TextView category;
		AwesomeTextView categoryTvIcon;
		TextView distance;
		ImageView disclosureIcon;
	}
}

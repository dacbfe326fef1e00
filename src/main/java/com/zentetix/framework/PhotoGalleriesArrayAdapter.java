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

	/** FontAwesome "chevron-right", the arrow when app_arrow_svc_ico gives none */
	private static final String ICON_DISCLOSURE = "f054";
	/** Side of the picture (dp) when app_std_table_row_image_width/height are unset */
	private static final int DEFAULT_PICTURE_SIZE = 60;

	private int mPictureWidth, mPictureHeight;
	private boolean mUpperCase;
	private DisplayImageOptions mImageOptions;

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
		String date = currentItem.get("date");
		setOptionalText(holder.subtitle, Utils.isEmpty(date) ? "" : TimeDateUtils.formatDateWithLocale2(date.trim(), mContext));
		holder.disclosureIcon.setVisibility(View.VISIBLE);
		if (disclosureIcons.isEmpty())
			holder.disclosureTvIcon.setVisibility(View.VISIBLE);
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

	@Override
	public Object resolveLayoutItems(Object holder, View view) {
		// rows use ViewHolder
		return null;
	}
}

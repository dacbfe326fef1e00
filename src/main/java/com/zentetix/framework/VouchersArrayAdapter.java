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
 * Rows of VoucherListFragment (vouchers_list_row): the purchased product's picture ("image", from
 * the CDN at app_std_table_row_image_width x _height dp, the app icon without one), its "title",
 * the price ("value" in "currency", with "qty"), the voucher's code ("vcode") and the date that
 * matters for its status: redemption_date for used vouchers (status 1), expiration_date for
 * expired ones (status 2), else creation_date. Colours, fonts and row backgrounds come from the
 * list settings read by CustomArrayAdapter.
 */
public final class VouchersArrayAdapter extends CustomArrayAdapter {

	/** FontAwesome "chevron-right", the arrow when app_arrow_svc_ico gives none */
	private static final String ICON_DISCLOSURE = "f054";
	/** Side of the picture (dp) when app_std_table_row_image_width/height are unset */
	private static final int DEFAULT_PICTURE_SIZE = 60;

	private int mPictureWidth, mPictureHeight;
	private DisplayImageOptions mImageOptions;

	private static class ViewHolder {
		FrameLayout rowContainer;
		ImageView rowBg;
		ImageView smallpic;
		TextView title;
		TextView price;
		TextView code;
		TextView date;
		ImageView disclosureIcon;
		AwesomeTextView disclosureTvIcon;
	}

	public VouchersArrayAdapter(Context context, int layout, CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data,
			boolean wantGps, boolean hasNet, GPSTracker gps) {
		super(context, layout, data, wantGps, hasNet, gps, "");
		init();
	}

	@Override
	public void init() {
		mPictureWidth = Math.round(pictureSize("app_std_table_row_image_width") * mDensity);
		mPictureHeight = Math.round(pictureSize("app_std_table_row_image_height") * mDensity);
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
		holder.price = (TextView) v.findViewById(R.id.subtitle);
		holder.code = (TextView) v.findViewById(R.id.voucher_code);
		holder.date = (TextView) v.findViewById(R.id.voucher_date);
		holder.disclosureIcon = (ImageView) v.findViewById(R.id.disclosure_icon);
		holder.disclosureTvIcon = (AwesomeTextView) v.findViewById(R.id.disclosure_tvicon);

		FontManager fonts = FontManager.getInstance(mContext);
		if (IPConstants.app_settings.containsKey("app_std_title_table_font_android")) {
			Typeface titleFont = fonts.getFont(IPConstants.app_settings.get("app_std_title_table_font_android"));
			holder.title.setTypeface(titleFont);
		}
		if (IPConstants.app_settings.containsKey("app_std_subtitle_table_font_android")) {
			Typeface subtitleFont = fonts.getFont(IPConstants.app_settings.get("app_std_subtitle_table_font_android"));
			holder.price.setTypeface(subtitleFont);
			holder.code.setTypeface(subtitleFont);
			holder.date.setTypeface(subtitleFont);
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
		if (subtitle_colors.length > type) {
			holder.price.setTextColor(subtitle_colors[type]);
			holder.code.setTextColor(subtitle_colors[type]);
		}
		if (subtitle_extra_colors.length > type)
			holder.date.setTextColor(subtitle_extra_colors[type]);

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
			holder.disclosureTvIcon.setVisibility(View.VISIBLE);
			holder.disclosureTvIcon.setIconColor(holder.title.getCurrentTextColor());
		}
		bindView(v, currentItem);
	}

	@Override
	protected void bindView(View view, Map<String, String> currentItem) {
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.title.setText(valueOf(currentItem, "title"));

		String price = "";
		if (Utils.isNotEmpty(currentItem.get("value"))) {
			price = currentItem.get("value");
			if (Utils.isNotEmpty(currentItem.get("currency"))) {
				String symboled = Utils.getFormattedCurrencyByCode(mContext, currentItem.get("currency"), price)
						.get("symboled_currency");
				if (symboled != null)
					price = symboled;
			}
			if (Utils.isNotEmpty(currentItem.get("qty")))
				price += ", " + mContext.getString(R.string.item_quantity, currentItem.get("qty"));
		}
		setOptionalText(holder.price, price);

		String vcode = currentItem.get("vcode");
		setOptionalText(holder.code, Utils.isEmpty(vcode) ? "" : mContext.getString(R.string.voucher_row_code, vcode.toUpperCase()));

		String status = valueOf(currentItem, "status");
		String dateKey = "creation_date";
		int dateText = R.string.voucher_row_created;
		if (status.equals("1")) {
			dateKey = "redemption_date";
			dateText = R.string.voucher_row_redeemed;
		} else if (status.equals("2")) {
			dateKey = "expiration_date";
			dateText = R.string.voucher_row_expired;
		}
		String date = currentItem.get(dateKey);
		setOptionalText(holder.date, Utils.isEmpty(date) ? "" : mContext.getString(dateText, TimeDateUtils.formatDate(date.trim())));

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

	/** The row's value of key, "" when it has none. */
	private static String valueOf(Map<String, String> row, String key) {
		String value = row.get(key);
		return value == null ? "" : value;
	}

	@Override
	public Object resolveLayoutItems(Object holder, View view) {
		// rows use ViewHolder
		return null;
	}
}

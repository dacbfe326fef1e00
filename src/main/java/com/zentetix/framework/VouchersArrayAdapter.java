/*
 * Builds and fills the voucher rows of a list adapter whose inflation, recycling and list settings
 * live in CustomArrayAdapter. newView inflates a row once, looks up its views into a ViewHolder
 * stored as the view's tag, and applies the fonts and picture size that never change.
 * setCustomView then styles a row for its view type before handing it to bindView, which writes
 * the item's values. Text that may be missing goes through setOptionalText with "" when there is
 * nothing to show.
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
 * Rows of VoucherListFragment (vouchers_list_row): the purchased product's picture ("image", from
 * the CDN at app_std_table_row_image_width x _height dp, the app icon without one), its "title",
 * the price ("value" in "currency", with "qty"), the voucher's code ("vcode") and the date that
 * matters for its status: redemption_date for used vouchers (status 1), expiration_date for
 * expired ones (status 2), else creation_date. Colours, fonts and row backgrounds come from the
 * list settings read by CustomArrayAdapter.
 */
public final class VouchersArrayAdapter extends CustomArrayAdapter {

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
		// Runs after the super constructor, so the list settings read there are already available
		// to the row-picture setup.
		init();
	}

	@Override
	public void init() {
		initRowPicture();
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

		// Fonts are set once per inflated view; recycled rows keep them.
		setFont("app_std_title_table_font_android", holder.title);
		setFont("app_std_subtitle_table_font_android", holder.price, holder.code, holder.date);
		sizeRowPicture(holder.smallpic);

		holder.disclosureTvIcon.setIcon(ICON_DISCLOSURE);
		// setCustomView and bindView both cast getTag() back to ViewHolder, so the tag must be set
		// before either runs.
		v.setTag(holder);
		return v;
	}

	/** Colours, row background and arrow of view type type (0 row, 1 alternate row). */
	@Override
	protected void setCustomView(View v, int type, Map<String, String> currentItem) {
		ViewHolder holder = (ViewHolder) v.getTag();
		setTextColor(title_colors, type, holder.title);
		setTextColor(subtitle_colors, type, holder.price, holder.code);
		setTextColor(subtitle_extra_colors, type, holder.date);
		setRowBackground(type, holder.rowContainer, holder.rowBg);
		setDisclosure(type, holder.disclosureIcon, holder.disclosureTvIcon, holder.title.getCurrentTextColor());
		// Values are bound only after the colours and background of the view type are applied.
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
				// An unreadable currency code or value gives an empty map and a null here, so the
				// raw value is shown. E.g. value "12.5", currency "usd" on a US locale gives
				// "$12.50", and qty "2" appends ", " and the quantity text.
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
		// Status "1" shows redemption_date, "2" shows expiration_date, and any other status (e.g.
		// "0") shows creation_date, each with its own label.
		if (status.equals("1")) {
			dateKey = "redemption_date";
			dateText = R.string.voucher_row_redeemed;
		} else if (status.equals("2")) {
			dateKey = "expiration_date";
			dateText = R.string.voucher_row_expired;
		}
		String date = currentItem.get(dateKey);
		setOptionalText(holder.date, Utils.isEmpty(date) ? "" : mContext.getString(dateText, TimeDateUtils.formatDate(date.trim())));

		mImageLoader.displayImage(pictureUrl(currentItem.get("image"), mPictureWidth, mPictureHeight), holder.smallpic, mImageOptions);
	}

	@Override
	public Object resolveLayoutItems(Object holder, View view) {
		// rows use ViewHolder
		return null;
	}
}

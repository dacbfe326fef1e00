/*
 * Binds product maps to grid cells. newView inflates a cell, keeps its picture, title and price in
 * a ViewHolder stored as the view's tag, and applies the settings' fonts. setCustomView colours
 * the cell for its view type and then calls bindView, which fills the title, price and picture.
 * Unlike the list adapter, picture size comes from the fixed IMAGE_SIZE, not from the row-size
 * settings.
 */
package com.zentetix.framework;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Grid adapter for product cells (products and e-commerce products): a square-cropped picture, the
 * title and the price. Cells are the grid's maps (title, price, image, uniqueid).
 */
public final class ProductsGridViewAdapter extends CustomArrayAdapter {

	/** Size segment of the cell pictures' CDN address */
	private static final String IMAGE_SIZE = "300x300c";

	public ProductsGridViewAdapter(Context context, int layout,
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data, boolean wantGps, boolean hasNet,
			GPSTracker gps) {
		super(context, layout, data, wantGps, hasNet, gps, "");
		init();
	}

	/**
	 * Nothing to preload, because cells use no label icons.
	 */
	@Override
	public void init() {
	}

	/** The row, tagged with its uniqueid (R.id.uniqueid). */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		// The keyed setTag keeps the uniqueid next to the untagged ViewHolder.
		v.setTag(R.id.uniqueid, mDataSet.get(position).get("uniqueid"));
		return v;
	}

	@Override
	protected void setCustomView(View v, int type, Map<String, String> currentItem) {
		ViewHolder holder = (ViewHolder) v.getTag();
		setTextColor(title_colors, type, holder.title);
		setTextColor(label_colors, type, holder.price);
		// The shared per-type drawable is changed in place by setAlpha, so all cells of a type
		// show the same alpha; it covers the whole cell.
		ColorDrawable color = colorDrawables[type];
		color.setAlpha(alpha);
		v.setBackgroundDrawable(color);
		bindView(v, currentItem);
	}

	@Override
	protected View newView(ViewGroup parent) {
		View v = mInflater.inflate(mRowLayout, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.picture = (ImageView) v.findViewById(R.id.smallpic);
		holder.title = (TextView) v.findViewById(R.id.name);
		holder.price = (TextView) v.findViewById(R.id.price);
		if (Utils.isNotEmpty(IPConstants.app_settings.get("app_std_title_table_font_android"))) {
			Typeface font = FontManager.getInstance(mContext).getFont(
					IPConstants.app_settings.get("app_std_title_table_font_android"));
			holder.title.setTypeface(font);
		}
		if (Utils.isNotEmpty(IPConstants.app_settings.get("app_std_price_value_table_font_android"))) {
			Typeface font = FontManager.getInstance(mContext).getFont(
					IPConstants.app_settings.get("app_std_price_value_table_font_android"));
			holder.price.setTypeface(font);
		}
		v.setTag(holder);
		return v;
	}

	@Override
	protected void bindView(View view, Map<String, String> currentItem) {
		ViewHolder holder = (ViewHolder) view.getTag();

		holder.title.setText(tableTitle(valueOf(currentItem, "title")));

		String price = currentItem.get("price");
		// A null or empty price hides the view. VISIBLE is set again in the other branch because a
		// recycled cell may have been hidden.
		if (Utils.isEmpty(price)) {
			holder.price.setVisibility(View.GONE);
		} else {
			holder.price.setVisibility(View.VISIBLE);
			holder.price.setText(price.trim());
		}

		// base_cdn + userid + "/300x300c/" + image, the app icon without an image
		String image = currentItem.get("image");
		// The image is trimmed, so " a.jpg " ends as base_cdn + userid + "/300x300c/a.jpg".
		String imageUrl = Utils.isEmpty(image) ? "" : IPConstants.app_settings.get("base_cdn")
				+ IPConstants.app_settings.get("userid") + "/" + IMAGE_SIZE + "/" + image.trim();
		// The loader is called even with an empty URL, so each bind hands the view to it.
		mImageLoader.displayImage(imageUrl, holder.picture, resettingImageOptions(500));
	}

	@Override
	public Object resolveLayoutItems(Object holder, View view) {
		return null;
	}

	private static class ViewHolder {
		ImageView picture;
		TextView title;
		TextView price;
	}
}

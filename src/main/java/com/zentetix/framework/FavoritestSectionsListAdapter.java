/*
 * Binds each section row map to a recycled row view. newView inflates the layout and stores its
 * icon and title views in a ViewHolder tag. setCustomView then applies the title colour read by
 * init, and bindView fills the row. The row's title_key and icon_key are not shown as they are:
 * each is resolved through the app settings or the image store.
 */
package com.zentetix.framework;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Rows of the favourites sections list: one per controller record, showing the section's icon
 * (settings image icon_key) and its title (settings text title_key).
 */
public class FavoritestSectionsListAdapter extends CustomArrayAdapter {

	private final ImageManager mImageManager;
	/**
	 * Stays black unless init finds app_std_title_color in the settings.
	 */
	private int mTitleColor = Color.BLACK;

	private static final class ViewHolder {
		ImageView icon;
		TextView title;
	}

	/**
	 * @param wantGps not used: the rows show no distance
	 * @param hasNet not used: the rows are local
	 * @param gps not used
	 */
	public FavoritestSectionsListAdapter(Context context, int rowLayout,
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data, boolean wantGps,
			boolean hasNet, GPSTracker gps) {
		// The empty last argument is passed through to CustomArrayAdapter unchanged.
		super(context, rowLayout, data, "");
		mImageManager = new ImageManager(context);
		// The colour is read once at construction, so every row bound later uses the same value.
		init();
	}

	@Override
	public void init() {
		String color = IPConstants.app_settings.get("app_std_title_color");
		if (Utils.isNotEmpty(color))
			mTitleColor = ColorParser.parseColor(color);
	}

	@Override
	protected View newView(ViewGroup parent) {
		View view = mInflater.inflate(mRowLayout, parent, false);
		// Storing the holder as the tag lets setCustomView and bindView reach the child views
		// without calling findViewById on each bind.
		view.setTag(resolveLayoutItems(new ViewHolder(), view));
		return view;
	}

	@Override
	public Object resolveLayoutItems(Object holder, View view) {
		ViewHolder h = (ViewHolder) holder;
		h.icon = (ImageView) view.findViewById(R.id.fav_section_icon);
		h.title = (TextView) view.findViewById(R.id.fav_section_title);
		return h;
	}

	@Override
	protected void setCustomView(View v, int type, Map<String, String> currentItem) {
		((ViewHolder) v.getTag()).title.setTextColor(mTitleColor);
		bindView(v, currentItem);
	}

	@Override
	protected void bindView(View view, Map<String, String> currentItem) {
		ViewHolder holder = (ViewHolder) view.getTag();
		// This is a two-step lookup: title_key names a settings entry whose value is the title,
		// and a missing entry shows empty text.
		String title = IPConstants.app_settings.get(currentItem.get("title_key"));
		holder.title.setText(title == null ? "" : title);
		Bitmap icon = mImageManager.getImageF(currentItem.get("icon_key"));
		holder.icon.setImageBitmap(icon);
		// INVISIBLE rather than GONE, so a row without an icon still keeps the icon's space.
		holder.icon.setVisibility(icon == null ? View.INVISIBLE : View.VISIBLE);
	}
}

package com.zentetix.framework;

import android.content.Context;
import android.view.View;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * List adapter for point-of-interest rows: a location row plus the POI's category, with the
 * category's glyph (row "icon", a hex code of the icon font) in the category's colour (row
 * "color"), as on its map pin.
 */
public class LocationsPOIArrayAdapter extends LocationsArrayAdapter {

	public LocationsPOIArrayAdapter(Context context, int layout, CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data,
			boolean wantGps, boolean hasNet, GPSTracker gps) {
		super(context, layout, data, wantGps, hasNet, gps);
	}

	@Override
	protected void bindView(View view, Map<String, String> currentItem) {
		super.bindView(view, currentItem);
		ViewHolder holder = (ViewHolder) view.getTag();

		String category = valueOf(currentItem, "category").trim();
		if (Utils.isEmpty(category))
			return;
		holder.category.setText(Utils.capitalizeFirstLetters(category));
		holder.category.setVisibility(View.VISIBLE);

		String icon = valueOf(currentItem, "icon");
		if (Utils.isEmpty(icon))
			return;
		holder.categoryTvIcon.setIcon(icon);
		holder.categoryTvIcon.setIconSize(13);
		try {
			holder.categoryTvIcon.setIconColor(ColorParser.parseColor(valueOf(currentItem, "color")));
		} catch (NumberFormatException e) {
			// no or bad colour: the glyph keeps the row's label colour
		}
		holder.categoryTvIcon.setVisibility(View.VISIBLE);
	}
}

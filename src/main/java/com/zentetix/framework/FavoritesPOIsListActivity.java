/*
 * Supplies the favourite type, detail screen and row texts that FavoritesItemsListActivity needs
 * to list saved points of interest.
 */
package com.zentetix.framework;

import java.util.Map;

/**
 * The saved points of interest (favourites of type "poi"); a row opens POIDetailActivity.
 */
public class FavoritesPOIsListActivity extends FavoritesItemsListActivity {

	@Override
	protected String getFavoriteType() {
		return "poi";
	}

	@Override
	protected Class<?> getDetailActivity() {
		return POIDetailActivity.class;
	}

	@Override
	protected String getRowTitle(Map<String, String> row) {
		return row.get("name");
	}

	@Override
	protected String getRowSubtitle(Map<String, String> row) {
		// Null or empty parts become "", so the join below never prints "null".
		String address = Utils.isEmpty(row.get("address")) ? "" : row.get("address");
		String city = Utils.isEmpty(row.get("city")) ? "" : row.get("city");
		// A comma goes in only when both parts exist: "Main St 5" and "Springfield" give "Main St
		// 5, Springfield", and an empty address gives just the city.
		return address.length() > 0 && city.length() > 0 ? address + ", " + city : address + city;
	}
}

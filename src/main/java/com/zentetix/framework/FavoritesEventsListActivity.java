package com.zentetix.framework;

import java.util.Map;

/**
 * The saved events (favourites of type "events"); a row opens EventDetailActivity.
 */
public class FavoritesEventsListActivity extends FavoritesItemsListActivity {

	@Override
	protected String getFavoriteType() {
		return "events";
	}

	@Override
	protected Class<?> getDetailActivity() {
		return EventDetailActivity.class;
	}

	@Override
	protected String getRowTitle(Map<String, String> row) {
		return row.get("title");
	}

	@Override
	protected String getRowSubtitle(Map<String, String> row) {
		return row.get("subtitle");
	}
}

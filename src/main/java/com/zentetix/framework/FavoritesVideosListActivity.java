package com.zentetix.framework;

import java.util.Map;

/**
 * The saved videos (favourites of type "video"); a row opens VideoDetailActivity.
 */
public class FavoritesVideosListActivity extends FavoritesItemsListActivity {

	@Override
	protected String getFavoriteType() {
		return "video";
	}

	@Override
	protected Class<?> getDetailActivity() {
		return VideoDetailActivity.class;
	}

	@Override
	protected String getRowTitle(Map<String, String> row) {
		return row.get("name");
	}

	@Override
	protected String getRowSubtitle(Map<String, String> row) {
		return "";
	}
}

package com.zentetix.framework;

import java.util.Map;

/**
 * The saved news (favourites of type "news"); a row opens NewsDetailActivity.
 */
public class FavoritesNewsListActivity extends FavoritesItemsListActivity {

	@Override
	protected String getFavoriteType() {
		return "news";
	}

	@Override
	protected Class<?> getDetailActivity() {
		return NewsDetailActivity.class;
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

package com.zentetix.framework;

import java.util.Map;

/**
 * The saved products (favourites of type "product"); a row opens ProductDetailActivity.
 */
public class FavoritesProductsListActivity extends FavoritesItemsListActivity {

	@Override
	protected String getFavoriteType() {
		return "product";
	}

	@Override
	protected Class<?> getDetailActivity() {
		return ProductDetailActivity.class;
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

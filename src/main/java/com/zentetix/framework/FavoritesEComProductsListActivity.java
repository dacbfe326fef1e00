package com.zentetix.framework;

import java.util.Map;

/**
 * The saved e-commerce products (favourites of type "ecommerce_product"); a row opens EComProductDetailActivity.
 */
public class FavoritesEComProductsListActivity extends FavoritesItemsListActivity {

	@Override
	protected String getFavoriteType() {
		return "ecommerce_product";
	}

	@Override
	protected Class<?> getDetailActivity() {
		return EComProductDetailActivity.class;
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

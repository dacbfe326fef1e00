/*
 * Drives the categories screen, the current activity of the started app's activity group, through
 * its tree. Each tapped row refills the same list with that category's children and adds the
 * category to the path tabs. Tapping the first tab restores the top level while the screen stays
 * open.
 */
package com.zentetix.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static stubs.host.Host.texts;

import android.app.ActivityGroup;
import android.widget.ListView;

import org.junit.Test;

import java.util.Arrays;

public class CategoriesTest extends AppTest {

	@Test
	public void theCategoryTreeIsBrowsedInPlace() {
		CategoriesListActivity shop = (CategoriesListActivity) ((ActivityGroup) startApp()).getLocalActivityManager().getCurrentActivity();
		ListView list = shop.mPullRefreshListView.getRefreshableView();
		assertEquals("[All categories, Clothing, Home & Garden, Gifts, Sale]", texts(list).toString());

		// Every level keeps "All categories" as its first row, so only the rows after it change.
		clickRow(list, "Clothing");
		assertEquals("[All categories, Men, Women, Kids]", texts(list).toString());
		clickRow(list, "Women");
		assertEquals("[All categories, Dresses, Shoes]", texts(list).toString());
		assertTrue("the path shows as tabs", texts(decor(shop)).containsAll(Arrays.asList("Home", "Clothing", "Women")));

		click(withText(decor(shop), "Home"));
		assertEquals("[All categories, Clothing, Home & Garden, Gifts, Sale]", texts(list).toString());
		// The tab bar stays current, so browsing never started a new screen.
		assertTrue("the tree stays in this screen", host.current() instanceof AppTabBarActivity);
		assertFalse(shop.isFinishing());
	}
}

/*
 * Exercises the Shop, Catalogue, Store, Deals and Info points tabs: category drill-down and
 * filters, paged loading on scroll, product details, a cached list while offline, a purchase
 * through the PayPal class that the server records only when confirmed, and an info-point list
 * that grows after a members' login. Private helpers open a tab, tap an adapter item by its text,
 * and read titles from adapter data. Others fake a scroll to the end through the view's own scroll
 * listener, and pull a list down with raw touch events.
 */
package com.zentetix.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.host.Host.texts;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.paypal.PayPal;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** Products, e-commerce products and info points. */
public class ProductsTest extends AppTest {

	/** Starts the app and opens the tab of that title; returns its screen. */
	private Activity tab(String title) {
		Activity tabBar = startApp();
		// The tab strip is looked up by android.R.id.tabs directly; each tab whose texts include
		// the title is tapped.
		TabWidget tabs = (TabWidget) tabBar.findViewById(android.R.id.tabs);
		for (int i = 0; i < tabs.getTabCount(); i++)
			if (texts(tabs.getChildTabViewAt(i)).contains(title))
				click(tabs.getChildTabViewAt(i));
		// The tab bar is an ActivityGroup; the section it shows is the current activity of its
		// local activity manager.
		return ((ActivityGroup) tabBar).getLocalActivityManager().getCurrentActivity();
	}

	/** Taps the row or grid item that shows the text. */
	private void tap(AdapterView<?> view, String text) {
		Adapter adapter = view.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Builds each item's view from the adapter with no recycled view, so items that are
			// not laid out yet can still be found and tapped.
			View item = adapter.getView(i, null, view);
			if (texts(item).contains(text)) {
				// Passes the built view, its position and the adapter's id, as a real click on
				// that row would.
				view.performItemClick(item, i, adapter.getItemId(i));
				host.settle();
				return;
			}
		}
		throw new AssertionError(text + " not in " + texts(view));
	}

	/** The titles the list or grid holds (laid out or not). */
	private static String titles(AdapterView<?> view) {
		StringBuilder titles = new StringBuilder();
		// Reads the adapter rather than child views, so off-screen items count; items that are not
		// Maps are skipped.
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			Object item = view.getAdapter().getItem(i);
			if (item instanceof java.util.Map)
				titles.append(titles.length() == 0 ? "" : ", ").append(((java.util.Map<?, ?>) item).get("title"));
		}
		// For example, two items titled A and B give "[A, B]", the same form as List.toString, and
		// no items give "[]".
		return "[" + titles + "]";
	}

	/** A finger scroll that reaches the end of the list or grid, then lets go. */
	private void scrollToEnd(AbsListView view) {
		// The list's own scroll listener, read from its private mOnScrollListener field by
		// reflection, is called directly in the order a finger scroll would call it.
		AbsListView.OnScrollListener listener = ReflectionHelpers.getField(view, "mOnScrollListener");
		listener.onScrollStateChanged(view, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		// First visible item count-1, one visible, count in total: with 10 items this reports item
		// 9 of 10 as on screen, the end-of-list case the paging below reacts to.
		listener.onScroll(view, view.getCount() - 1, 1, view.getCount());
		host.settle();
		listener.onScrollStateChanged(view, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** Picks a category in the screen's category popup. */
	private void pickCategory(ZenteTixListActivity screen, String category) {
		click(screen.spinner);
		// The category popup's content view is itself the ListView of categories.
		tap((ListView) screen.window.getContentView(), category);
	}

	/** A finger pull down from the top of the list. */
	private void pullDown(View list) {
		long time = SystemClock.uptimeMillis();
		// Event times rise by 50 ms per event through time += 50; the finger goes down at y 10,
		// moves to 60 then 400 and lifts there, a pull of 390 pixels at x 20.
		for (int[] event : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 60 },
				{ MotionEvent.ACTION_MOVE, 400 }, { MotionEvent.ACTION_UP, 400 } })
			list.dispatchTouchEvent(MotionEvent.obtain(time, time += 50, event[0], 20, event[1], 0));
		host.settle();
	}

	private void back() {
		// Finishes the current activity, after which the screen below it is current again.
		host.current().finish();
		host.settle();
	}

	/** Taps Buy, then For me. */
	private void buyForMe(Activity detail) {
		click(detail.findViewById(R.id.buyItBtn));
		// The dialog asks who the purchase is for; this pins its title, question and both choices.
		assertEquals("[Spa day for two, Who is it for?, As a gift, For me]", texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString());
		// button1 is the dialog's positive button, which is For me here.
		click(ShadowDialog.getLatestDialog().findViewById(android.R.id.button1));
	}

	private static String toast() {
		return texts(ShadowToast.getLatestToast().getView()).toString();
	}

	@Test
	public void aCategorysProductsOpenTheirDetailAndFilterByCategory() {
		CategoriesListActivity shop = (CategoriesListActivity) tab("Shop");
		ListView categories = shop.mPullRefreshListView.getRefreshableView();
		tap(categories, "Clothing");
		tap(categories, "Women");
		tap(categories, "Shoes");
		// Clothing, Women and Shoes are taps in the same category list, each going one level down
		// until the third opens a product list.
		assertEquals("[Leather ankle boots, Canvas sneakers]", titles(((ProductsListActivity) host.current()).mListView));
		back();
		// Back on the category list, which still shows the Women level, so Dresses is tapped
		// without repeating the path.
		tap(categories, "Dresses");
		ProductsListActivity dresses = (ProductsListActivity) host.current();
		assertEquals("[Linen summer dress, Wrap midi dress, Evening silk dress]", titles(dresses.mListView));

		tap(dresses.mListView, "Wrap midi dress");
		Activity detail = host.current();
		assertTrue(detail instanceof ProductDetailActivity);
		assertTrue(texts(decor(detail)).containsAll(Arrays.asList("Wrap midi dress", "Floral Print", "€ 74.00", "Dresses")));
		back();

		// The category popup on a product list switches it to another category without leaving the
		// screen.
		pickCategory(dresses, "Shoes");
		assertEquals("[Leather ankle boots, Canvas sneakers]", titles(dresses.mListView));
		tap(dresses.mListView, "Canvas sneakers");
		// a product without a subtitle: no subtitle, no empty gallery
		detail = host.current();
		assertEquals("Canvas sneakers", ((TextView) detail.findViewById(R.id.name)).getText().toString());
		assertFalse(detail.findViewById(R.id.subtitle).isShown());
		assertEquals(View.GONE, detail.findViewById(R.id.gallery).getVisibility());
	}

	@Test
	public void aCategorysListFetchesItsLastPage() {
		CategoriesListActivity shop = (CategoriesListActivity) tab("Shop");
		tap(shop.mPullRefreshListView.getRefreshableView(), "Gifts");
		ProductsListActivity gifts = (ProductsListActivity) host.current();
		assertFalse(titles(gifts.mListView).contains("Songbook: Drinking songs"));
		scrollToEnd(gifts.mListView);
		assertTrue(titles(gifts.mListView).endsWith("Songbook: Children's rounds, Songbook: Drinking songs]"));
		tap(gifts.mListView, "Songbook: Drinking songs");
		assertTrue(texts(decor(host.current())).containsAll(Arrays.asList("Songbook: Drinking songs", "€ 12.00")));
	}

	@Test
	public void theCatalogueGridPagesFiltersAndShowsPhotosInThePager() {
		ProductsGridViewActivity catalogue = (ProductsGridViewActivity) tab("Catalogue");
		AbsListView grid = (AbsListView) catalogue.findViewById(R.id.pull_refresh_grid).findViewById(android.R.id.list);
		// Ten items on first load and twenty after one scroll to the end: one page of ten is
		// added.
		assertEquals(10, grid.getAdapter().getCount());
		scrollToEnd(grid);
		assertEquals(20, grid.getAdapter().getCount());
		tap(grid, "Denim jacket");
		assertTrue(texts(decor(host.current())).containsAll(Arrays.asList("Denim jacket", "€ 35.00", "Outlet")));
		back();

		// pager_photo_galley_on_detail_view = yes: the product's photos in the pager
		tap(grid, "Linen summer dress");
		back();
		tap(grid, "Linen summer dress");
		Activity detail = host.current();
		assertEquals(View.VISIBLE, detail.findViewById(R.id.pager_gallery).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.gallery).getVisibility());
		// The pager holds three photos of this product, and the plain gallery is hidden in its
		// place.
		assertEquals(3, ((ViewPager) detail.findViewById(R.id.photo_pager)).getAdapter().getCount());
		back();

		pickCategory(catalogue, "Shoes");
		assertEquals("[Leather ankle boots, Canvas sneakers]", titles(grid));
		tap(grid, "Leather ankle boots");
		assertTrue(texts(decor(host.current())).containsAll(Arrays.asList("Leather ankle boots", "€ 129.00")));
	}

	@Test
	public void aStoreProductIsBoughtOnlyWhenPaid() {
		EComProductsListActivity store = (EComProductsListActivity) tab("Store");
		tap(store.mListView, "Spa day for two");
		Activity detail = host.current();
		assertTrue(detail instanceof EComProductDetailActivity);
		View bar = detail.findViewById(R.id.buy_now_view);
		assertEquals("[$132.00, Spa day for two, Buy]", texts(bar).toString());

		click(detail.findViewById(R.id.buyItBtn));
		// The first Buy tap goes to the login screen instead of the buy dialog.
		assertTrue("buying needs a login", host.current() instanceof LoginViewActivity);
		login("anna.rossi@example.com", "Summer2024");

		// signed in, bought for oneself: PayPal's sheet answers unpaid, nothing is registered
		buyForMe(detail);
		assertEquals("[Payment not completed.]", toast());
		assertEquals(0, server.payments().size());

		// a confirmed payment is registered and its voucher shown
		PayPal.setNextConfirmation("PAY-4TR29081");
		buyForMe(detail);
		assertEquals(1, server.payments().size());
		JsonObject payment = server.payments().get(0).getAsJsonObject();
		// The registered payment carries the buyer's e-mail, the product's item id, the amount
		// without a currency sign and the currency code.
		assertEquals("[anna.rossi@example.com, 53c0a7d2e2002, 132.00, USD]", Arrays.asList(payment.get("user").getAsString(), payment.get("item_id").getAsString(),
				payment.get("amount").getAsString(), payment.get("currency").getAsString()).toString());
		// The voucher code is not fixed, so the expected toast is built from the vcode the server
		// stored.
		assertEquals("[Payment completed. Your voucher code: " + payment.get("vcode").getAsString() + "]", toast());
	}

	@Test
	public void theStoreListPagesAndFiltersByCategory() {
		EComProductsListActivity store = (EComProductsListActivity) tab("Store");
		// Splitting the bracketed titles on ", " counts ten items on the first page.
		assertEquals(10, titles(store.mListView).split(", ").length);
		scrollToEnd(store.mListView);
		assertTrue(titles(store.mListView).endsWith("Knife skills, Chocolate making]"));

		pickCategory(store, "Workshops");
		// The filter lists seven workshops, ending with the two that the scroll above showed last.
		assertEquals("[Cooking class, Bread baking, Pottery wheel, Sushi rolling, Cocktail mixing, Knife skills, Chocolate making]",
				titles(store.mListView));
		tap(store.mListView, "Knife skills");
		assertTrue(texts(decor(host.current())).containsAll(Arrays.asList("Knife skills", "$50.00")));
	}

	@Test
	public void theDealsGridPagesFiltersByCategoryAndOpensAProduct() {
		EComProductsGridViewActivity deals = (EComProductsGridViewActivity) tab("Deals");
		AbsListView grid = (AbsListView) deals.findViewById(R.id.pull_refresh_grid).findViewById(android.R.id.list);
		assertEquals(10, grid.getAdapter().getCount());
		scrollToEnd(grid);
		assertTrue(titles(grid).endsWith("Knife skills, Chocolate making]"));

		pickCategory(deals, "Experiences");
		assertEquals("[Spa day for two, Wine tasting evening]", titles(grid));
		tap(grid, "Wine tasting evening");
		Activity detail = host.current();
		assertTrue(detail instanceof EComProductDetailActivity);
		assertTrue(texts(decor(detail)).containsAll(Arrays.asList("Wine tasting evening", "$50.00", "Buy")));
	}

	@Test
	public void offlineAPullShowsTheCachedProducts() {
		CategoriesListActivity shop = (CategoriesListActivity) tab("Shop");
		ListView categories = shop.mPullRefreshListView.getRefreshableView();
		tap(categories, "Clothing");
		tap(categories, "Men");
		ProductsListActivity men = (ProductsListActivity) host.current();
		assertEquals("[Oxford cotton shirt, Wool crew-neck sweater]", titles(men.mListView));

		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		pullDown(men.mPullRefreshListView);
		assertEquals("[Oxford cotton shirt, Wool crew-neck sweater]", titles(men.mListView));
		assertEquals("[You are offline. Showing saved content.]", toast());
		tap(men.mListView, "Wool crew-neck sweater");
		assertTrue(texts(decor(host.current())).containsAll(Arrays.asList("Wool crew-neck sweater", "Merino Wool", "€ 89.00", "Men")));
	}

	@Test
	public void infoPointsShowTheirSectionsAndLoginOpensTheMembersOnes() {
		InfoPointsListActivity info = (InfoPointsListActivity) tab("Info points");
		assertEquals("[Opening hours, Parking, Free Wi-Fi, Services]", titles(info.mListView));
		View alert = info.findViewById(R.id.alerViewContainer);
		assertEquals("[Log in to In4You to see your information., Login]", texts(alert).toString());

		tap(info.mListView, "Services");
		InfoPointsListActivity services = (InfoPointsListActivity) host.current();
		assertEquals("[Lockers, Cloakroom, First aid]", titles(services.mListView));
		back();

		click(alert.findViewById(R.id.btn));
		assertTrue(host.current() instanceof In4YouLoginActivity);
		// the in4u credentials reach the server whole ('#' included) and only over HTTPS
		login("claire@example.org", "Pilates#3");
		// After login the same list gains a fifth, members-only section, and the alert above
		// empties.
		assertEquals("[Opening hours, Parking, Free Wi-Fi, Services, Members' lounge]", titles(info.mListView));
		assertFalse(server.sentInClear("getinfopoint.php", "pwd"));
		assertEquals("[]", texts(alert).toString());
	}
}

/*
 * Tests the staff and services lists with their detail screens, the biography, the credits box and
 * the web page, each opened from a tab of the started app. rows reads the adapter's views
 * directly, so no layout or scrolling is needed. tapRow clicks by adapter position. flingToEnd
 * makes the calls a fling to the bottom would make, which loads the next page. tap returns the
 * started intent and does not run it.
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
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Staff, services, biography, credits and the web page, from the
 * app's start.
 */
public class StaffTest extends AppTest {

	/** Opens the tab with that title; returns its section. */
	private Activity tab(String title) {
		// reduce keeps the last tab bar reached, so the newest one is used; get throws when none
		// was reached.
		Activity tabBar = host.reached().stream().filter(a -> a instanceof AppTabBarActivity).reduce((a, b) -> b).get();
		TabHost tabs = (TabHost) tabBar.findViewById(android.R.id.tabhost);
		for (int i = 0; i < tabs.getTabWidget().getTabCount(); i++) {
			if (texts(tabs.getTabWidget().getChildTabViewAt(i)).contains(title)) {
				click(tabs.getTabWidget().getChildTabViewAt(i));
				// The section runs inside the tab bar's local activity manager, so it is read from
				// there and not from host.current().
				return ((ActivityGroup) tabBar).getLocalActivityManager().getCurrentActivity();
			}
		}
		throw new AssertionError("no tab " + title);
	}

	private static ListView list(Activity screen) {
		// The cast fails for a screen that is not a ZenteTixListActivity.
		return ((ZenteTixListActivity) screen).mPullRefreshListView.getRefreshableView();
	}

	/** The rows' first texts (headers and footers left out). */
	private static List<String> rows(ListView list) {
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<>();
		// The adapter's count includes headers and footers, so they are skipped at both ends. With
		// one header, 10 rows and one footer, the count is 12 and i runs from 1 to 10.
		for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++)
			rows.add(texts(adapter.getView(i, null, list)).get(0));
		return rows;
	}

	/** Taps the row whose first text is the given one, wherever the list has scrolled. */
	private void tapRow(ListView list, String text) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			// indexOf == 0 requires the text to be the row's first text, not just any text in the
			// row.
			if (texts(row).indexOf(text) == 0) {
				// The position is the adapter's, headers included, which is what performItemClick
				// expects.
				list.performItemClick(row, i, adapter.getItemId(i));
				host.settle();
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** A fling to the end of the list, as AbsListView reports it. */
	private void flingToEnd(ListView list) {
		AbsListView.OnScrollListener listener = shadowOf(list).getOnScrollListener();
		// The fling state is reported first, then the scroll, as the list would report them.
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
		// Up to the last 4 items are reported as visible, so first plus visible equals the total.
		// With a count of 10 the call is onScroll(list, 6, 4, 10).
		int visible = Math.min(4, list.getCount());
		listener.onScroll(list, list.getCount() - visible, visible, list.getCount());
		// Lets the next page's request finish and its rows reach the adapter.
		host.settle();
	}

	/** Picks a category in the list's category popup. */
	private void pickCategory(Activity screen, String category) {
		// The spinner opens the category popup; the popup's content view is a ListView that tapRow
		// can search.
		click(((ZenteTixListActivity) screen).spinner);
		tapRow((ListView) ((ZenteTixListActivity) screen).window.getContentView(), category);
	}

	/** Taps the view with that text; returns the intent it started (not run further). */
	private Intent tap(Activity screen, String text) {
		withText(decor(screen), text).performClick();
		// Taken from the shadow's started queue and not launched, so the screen under test stays
		// current.
		Intent started = shadowOf(host.app).getNextStartedActivity();
		host.settle();
		return started;
	}

	@Test
	public void theStaffListOpensAMembersDetail() {
		startApp();
		ListView staff = list(tab("Our Team"));
		assertEquals(Arrays.asList("Laura Bennett", "Marco Rossi"), rows(staff).subList(0, 2));

		tapRow(staff, "Laura Bennett");
		Activity laura = host.current();
		assertTrue(laura instanceof StaffDetailActivity);
		assertTrue(texts(decor(laura)).containsAll(Arrays.asList("Laura Bennett", "Head Coach", "Send an e-mail", "Website")));
		Intent call = tap(laura, "+44 20 7946 0101");
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+44 20 7946 0101", call.getDataString());
	}

	@Test
	public void aMembersPhotoThumbnailOpensTheViewerOnThatPhoto() {
		startApp();
		tapRow(list(tab("Our Team")), "Laura Bennett");
		// Child 1 is the second thumbnail, so the viewer of 2 photos must open on item 1.
		click(((ViewGroup) host.current().findViewById(R.id.gallery_thumbs)).getChildAt(1));
		Activity viewer = host.current();
		assertTrue(viewer instanceof PhotoGalleryViewPagerActivity);
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.galley_view_pager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void aMembersCommentsAreShownAndOpenedForThatMember() {
		startApp();
		tapRow(list(tab("Our Team")), "Laura Bennett");
		Activity laura = host.current();
		assertTrue(texts(decor(laura)).containsAll(Arrays.asList("Comments (2)", "Alice: Best coach in town!")));

		Intent thread = tap(laura, "Comments (2)");
		assertEquals(UserCommentsActivity.class.getName(), thread.getComponent().getClassName());
		// The comment screen is told the section and the member's uniqueid.
		assertEquals("staff", thread.getStringExtra(UserCommentsActivity.SECTION_ID));
		assertEquals("5304d0e0f0001", thread.getStringExtra(UserCommentsActivity.CONTENT_ID));
	}

	@Test
	public void offlineAMemberSeenBeforeOpensFromTheCache() {
		startApp();
		ListView staff = list(tab("Our Team"));
		tapRow(staff, "Marco Rossi");
		// Back returns to the list, which stays in its tab and is tapped again below.
		host.current().onBackPressed();
		host.settle();

		ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device look offline, so Marco's detail must come from
		// the cache filled by the first visit.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		tapRow(staff, "Marco Rossi");
		Activity marco = host.current();
		assertTrue(marco instanceof StaffDetailActivity);
		assertTrue(texts(decor(marco)).containsAll(Arrays.asList("Marco Rossi", "Fitness Coach", "+44 20 7946 0102")));
	}

	@Test
	public void theServicesListOpensAServiceDetail() {
		startApp();
		ListView services = list(tab("Services"));
		assertEquals(Arrays.asList("Personal Training", "Sports Massage"), rows(services).subList(0, 2));

		tapRow(services, "Personal Training");
		Activity training = host.current();
		assertTrue(training instanceof ServiceDetailActivity);
		assertTrue(texts(decor(training)).containsAll(Arrays.asList("Personal Training", "Book now", "Prices")));
		Intent prices = tap(training, "Prices");
		assertEquals(Intent.ACTION_VIEW, prices.getAction());
		assertEquals("http://www.teltavex.example/training", prices.getDataString());
		// Book now opens the in-app form screen.
		assertEquals(FormViewActivity.class.getName(), tap(training, "Book now").getComponent().getClassName());
	}

	@Test
	public void eachListPagesOnToItsLastRows() {
		startApp();
		ListView staff = list(tab("Our Team"));
		// The server serves 10 rows a page, so only page 1 is there before the fling.
		assertEquals(10, rows(staff).size());
		flingToEnd(staff);
		// Page 2 appends its rows after index 9.
		assertEquals(Arrays.asList("Grace Hall", "Ben Carter"), rows(staff).subList(10, 12));
		tapRow(staff, "Ben Carter");
		// A member loaded from page 2 opens like the others.
		assertTrue(texts(decor(host.current())).contains("Night Manager"));

		ListView services = list(tab("Services"));
		flingToEnd(services);
		// The services list pages the same way: its 11th row comes from page 2.
		assertEquals("Sauna and Steam", rows(services).get(10));
	}

	@Test
	public void theCategoryPopupFiltersTheListAndATapOpensThePickedRow() {
		startApp();
		Activity team = tab("Our Team");
		pickCategory(team, "Front Desk");
		// the front desk among the cached members (Ben Carter too, once page 2 has been seen)
		assertEquals(Arrays.asList("Emma Clarke", "Hannah Fox"), rows(list(team)).subList(0, 2));
		// The filter drops members of other categories.
		assertFalse(rows(list(team)).contains("Laura Bennett"));
		tapRow(list(team), "Hannah Fox");
		assertTrue(texts(decor(host.current())).contains("Hannah Fox"));

		Activity services = tab("Services");
		pickCategory(services, "Wellness");
		assertEquals(Arrays.asList("Sports Massage", "Physiotherapy", "Yoga", "Nutrition Advice"), rows(list(services)).subList(0, 4));
		tapRow(list(services), "Yoga");
		assertTrue(texts(decor(host.current())).contains("Yoga"));
	}

	@Test
	public void theBiographyShowsItsTextPictureAndContacts() {
		startApp();
		Activity about = tab("About Us");
		assertTrue(texts(decor(about)).containsAll(Arrays.asList("+44 20 7946 0000", "+44 20 7946 0001", "Send an e-mail", "Call with Skype")));
		// The picture's tag is its CDN address: the width is the screen's and the height 0 keeps
		// the aspect, so on a 480-pixel screen it ends in "/480x0/bio.png".
		assertEquals("http://api.builder.example/cdn/52a1f0c4e1b2c/" + about.getResources().getDisplayMetrics().widthPixels + "x0/bio.png",
				about.findViewById(R.id.pic).getTag());

		Intent mail = tap(about, "Send an e-mail");
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:info@teltavex.example", mail.getDataString());
	}

	@Test
	public void theCreditsBoxLinksToTheCompanyAndThePartner() {
		startApp();
		Activity info = tab("Info");
		// The whole screen's texts in order: the company's block under "Made by", then the
		// partner's, each with website, e-mail and phone.
		assertEquals(Arrays.asList("Info", "TeltaVex Sports Club 2024", "Made by", "Website", "Send an e-mail", "+44 20 7946 0000",
				"In partnership with", "Website", "Send an e-mail", "+44 161 496 0500"), texts(decor(info)));

		// Two views read "Website"; the tap must reach the company's, the first in the list above.
		Intent web = tap(info, "Website");
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.teltavex.example", web.getDataString());
		Intent call = tap(info, "+44 161 496 0500");
		assertEquals("tel:+44 161 496 0500", call.getDataString());
		// The mail goes through a chooser, so the subject is read from the wrapped intent.
		Intent mail = tap(info, "Send an e-mail").getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Information request - TeltaVex Sports Club 2024", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void theWebPageLoadsTheCreditsPageAndTellsAFailedLoadFromNoNetwork() {
		startApp();
		Activity page = tab("Website");
		WebView web = (WebView) page.findViewById(R.id.web_view);
		assertEquals("http://www.teltavex.example/about", shadowOf(web).getLastLoadedUrl());

		// the engine reports that the server could not be reached, though the device is online
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED", "http://www.teltavex.example/about");
		// The page finishes after the error, as the engine would report it.
		client.onPageFinished(web, "http://www.teltavex.example/about");
		host.settle();
		// A failed load while online shows the no-data message.
		assertTrue(texts(decor(page)).contains(page.getString(R.string.error_view_nodata)));
	}
}

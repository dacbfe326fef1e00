/*
 * Drives the News and Topics tabs against the test server: the first page of ten items, a scroll
 * that loads the rest, the category popup filter, a pull to refresh that lists all items again,
 * offline reading of stored news with its sync bar, and a topic's own list. Items stored by
 * earlier tests in the same JVM can show up in these lists. Several checks therefore use
 * containsAll rather than equality.
 */
package com.zentetix.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.host.Host.texts;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class NewsTest extends NewsScreens {

	/**
	 * The ten titles of the first page, in server order; filtered and refreshed lists are compared
	 * against it.
	 */
	private static final List<String> FIRST_PAGE = Arrays.asList("Farmers' market returns to the square",
			"City marathon breaks its record", "New ferry timetable for the summer", "Library opens on Sundays",
			"Home win in the derby", "Road works on the river bridge", "Open-air cinema season announced",
			"Swimming pool reopens after renovation", "Street festival this weekend", "New cycle lane along the river");

	@Test
	public void theNewsListOpensANewsItem() {
		NewsListActivity news = (NewsListActivity) openTab("News");
		assertEquals(FIRST_PAGE, titles(list(news)));

		clickRow(list(news), "City marathon breaks its record");
		Activity detail = host.current();
		assertTrue(detail instanceof NewsDetailActivity);
		assertTrue(texts(decor(detail)).containsAll(Arrays.asList("City marathon breaks its record",
				"4,200 runners crossed the finish line", "May 30, 2024", "Sport")));
	}

	@Test
	public void scrollingToTheEndAddsTheLastPage() {
		NewsListActivity news = (NewsListActivity) openTab("News");
		scrollToEnd(list(news));
		// Ten first-page items plus the two the next page adds; index 11 is the last of them.
		assertEquals(12, titles(list(news)).size());
		assertEquals("Spring clean-up day", titles(list(news)).get(11));

		clickRow(list(news), "Spring clean-up day");
		assertTrue(texts(decor(host.current())).contains("Volunteers meet at the town hall"));
	}

	@Test
	public void theCategoryFilterShowsOneCategoryOrAll() {
		NewsListActivity news = (NewsListActivity) openTab("News");
		click(news.spinner);
		pick("Sport");
		// the filter reads the stored news (in this JVM, also those earlier tests stored)
		assertTrue(titles(list(news)).containsAll(Arrays.asList("City marathon breaks its record",
				"Home win in the derby", "Swimming pool reopens after renovation")));
		assertFalse(titles(list(news)).contains("Farmers' market returns to the square"));
		click(news.spinner);
		pick("All categories");
		// containsAll, not equality, because the unfiltered list can also hold news stored by
		// earlier tests.
		assertTrue(titles(list(news)).containsAll(FIRST_PAGE));

		// a pull to refresh lists all the news again
		click(news.spinner);
		pick("Sport");
		// The category is set to Sport before the pull, so an exact first page afterwards shows
		// that the refresh drops the filter.
		pullToRefresh(news);
		assertEquals(FIRST_PAGE, titles(list(news)));
		clickRow(list(news), "Farmers' market returns to the square");
		assertTrue(texts(decor(host.current())).contains("Every Saturday morning from May to October"));
	}

	@Test
	public void offlineTheStoredNewsShow() {
		NewsListActivity news = (NewsListActivity) openTab("News");
		// A null active network makes the app see no connection, so the pull below can only show
		// stored news.
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		click(news.spinner);
		pick("Sport");
		pullToRefresh(news);
		assertTrue(titles(list(news)).containsAll(FIRST_PAGE));

		clickRow(list(news), "Farmers' market returns to the square");
		Activity detail = host.current();
		assertTrue(detail instanceof NewsDetailActivity);
		assertTrue(texts(decor(detail)).containsAll(Arrays.asList("Farmers' market returns to the square",
				"Every Saturday morning from May to October")));
		assertEquals("the stored copy shows with its sync bar", View.VISIBLE, detail.findViewById(R.id.sync).getVisibility());
	}

	@Test
	public void aTopicListsItsNews() {
		Activity topics = openTab("Topics");
		ListView categories = list((CategoriesListActivity) topics);
		// Tapping a topic row opens a new news list limited to that category, here four items.
		clickRow(categories, "Sport");
		NewsListActivity news = (NewsListActivity) host.current();
		assertEquals(Arrays.asList("City marathon breaks its record", "Home win in the derby",
				"Swimming pool reopens after renovation", "Youth tennis cup starts"), titles(list(news)));
	}
}

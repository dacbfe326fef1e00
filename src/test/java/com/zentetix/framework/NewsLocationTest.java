/*
 * Turns on the multi-location setting and opens the News tab. It picks a location in the list
 * header's place picker and checks that the list then shows only that location's six items and
 * still opens a detail.
 */
package com.zentetix.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static stubs.host.Host.texts;

import org.junit.Test;

import java.util.Arrays;

/** A multi-location app: the news list filtered by the location picked in its header. */
public class NewsLocationTest extends NewsScreens {

	@Test
	public void theNewsOfThePickedLocationShow() {
		server.setSetting("app_std_is_multilocation_app", "YES");
		NewsListActivity news = (NewsListActivity) openTab("News");
		assertEquals(10, titles(list(news)).size());

		// A downward drag scrolls the list back to its start, where its header holds the place
		// button.
		drag(list(news), 10, list(news).getHeight() - 10);
		click(news.findViewById(R.id.changePlace));
		pick("Old Town");
		assertTrue(texts(news.findViewById(R.id.changePlace)).contains("Old Town"));
		assertEquals(Arrays.asList("City marathon breaks its record", "Library opens on Sundays",
				"Open-air cinema season announced", "Swimming pool reopens after renovation",
				"Street festival this weekend", "Spring clean-up day"), titles(list(news)));

		clickRow(list(news), "City marathon breaks its record");
		assertTrue(texts(decor(host.current())).contains("4,200 runners crossed the finish line"));
	}
}

/*
 * Tests the share card reached from a news item's detail screen: it shows the item's title,
 * subtitle and picture, hands a message to the system chooser, and posts to the Facebook feed once
 * a Facebook session exists. An item served without subtitle or image gets a card without the
 * picture. shareNews drives the list and the detail screen and returns the card.
 */
package com.zentetix.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.host.Host.texts;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The share card a detail screen's share link opens. */
public class ShareTest extends AccountTestBase {

	/** Opens the news item of that title from the news list and taps its share link. */
	private Activity shareNews(NewsListActivity news, String title) {
		// Opens the item's detail screen; its share link is the first child of the share_button
		// group, and tapping it makes the card current.
		clickRow(news.mPullRefreshListView.getRefreshableView(), title);
		click(((ViewGroup) host.current().findViewById(R.id.share_button)).getChildAt(0));
		return host.current();
	}

	@Test
	public void theShareCardGoesToTheChooserOrToTheFacebookFeed() {
		NewsListActivity news = (NewsListActivity) tab(startApp(), "News");
		Activity card = shareNews(news, "Farmers' market returns to the square");
		assertTrue(card instanceof ShareActivity);
		assertEquals("[Farmers' market returns to the square, Every Saturday Morning From May To October, Share on Facebook, Share by message]",
				texts(decor(card)).toString());
		assertTrue(card.findViewById(R.id.pic).isShown());

		card.findViewById(R.id.share_messaging).performClick();
		// The intent the messaging button started is taken from the app's shadow without being
		// run.
		Intent chooser = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share by message", chooser.getStringExtra(Intent.EXTRA_TITLE));
		// The chooser wraps the SEND intent under EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Have a look at this: Farmers' market returns to the square", send.getStringExtra(Intent.EXTRA_TEXT));

		// no Facebook session: the account screen, to log in to Facebook; back on the card, the item goes to the feed
		click(card.findViewById(R.id.share_fb));
		Activity account = host.current();
		assertTrue(account instanceof AccountActivity);
		// Signs in to Facebook; the account screen is then finished by hand so the card is current
		// again for the second tap.
		click(account.findViewById(R.id.fb_access_btn));
		account.finish();
		host.settle();
		click(card.findViewById(R.id.share_fb));
		assertEquals(card, host.current());
		assertNull(ShadowToast.getLatestToast());
		// stored returns a copy; the server numbers a post "<account id>_<n>" from 1, so the first
		// post ends in _1.
		JsonObject post = ((JsonArray) server.stored("facebook_posts")).get(0).getAsJsonObject();
		assertEquals("100009876543210_1", post.get("id").getAsString());
		assertEquals("Farmers' market returns to the square", post.get("name").getAsString());
		assertEquals("http://www.builder.example/news/farmers-market", post.get("link").getAsString());
		// Only the end is compared: the CDN size segment before "x0" depends on the screen width.
		assertTrue(post.get("picture").getAsString().endsWith("x0/news_market.png"));

		// back to the list: a served item without subtitle nor image
		for (int i = 0; i < 2; i++) {
			// Twice: once for the card and once for the detail screen, back to the news list.
			host.current().finish();
			host.settle();
		}
		card = shareNews(news, "Swimming pool reopens after renovation");
		assertEquals("[Swimming pool reopens after renovation, Share on Facebook, Share by message]", texts(decor(card)).toString());
		assertFalse(card.findViewById(R.id.pic).isShown());
	}
}

package com.zentetix.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.host.Host.texts;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;

import java.util.HashMap;

/** J25: the share card a detail screen's share link opens. */
public class ShareTest extends AccountTestBase {

	/** The extras a detail screen's share link sends (NewsDetailActivity, EventDetailActivity, ...). */
	private Intent share(String title, String description, String image) {
		return new Intent(host.app, ShareActivity.class).putExtra("Id", "n-204").putExtra("Url", "https://www.example.com/news/204")
				.putExtra("Title", title).putExtra("Description", description).putExtra("Image", image)
				.putExtra("adMap", new HashMap<String, String>());
	}

	@Test
	public void theShareCardGoesToTheChooserOrToTheFacebookLogin() {
		startApp();
		Activity card = host.start(share("Harbour festival returns", "three days of music on the quay", "main_bg.png"));
		host.settle();
		assertEquals("[Harbour festival returns, Three Days Of Music On The Quay, Share on Facebook, Share by message]",
				texts(decor(card)).toString());
		assertTrue(card.findViewById(R.id.pic).isShown());

		card.findViewById(R.id.share_messaging).performClick();
		Intent chooser = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share by message", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Have a look at this: Harbour festival returns", send.getStringExtra(Intent.EXTRA_TEXT));

		// no Facebook session: the account screen, to log in to Facebook
		click(card.findViewById(R.id.share_fb));
		assertTrue(host.current() instanceof AccountActivity);

		// an item without subtitle nor image, as a detail screen sends it
		card = host.start(share("Opening hours in August", null, null));
		host.settle();
		assertEquals("[Opening hours in August, Share on Facebook, Share by message]", texts(decor(card)).toString());
		assertFalse(card.findViewById(R.id.pic).isShown());
	}
}

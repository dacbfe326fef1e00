/*
 * Tests the comment thread of a news item. openThread logs out, opens the item from the news tab,
 * checks its two comments and moves to the thread. logInFrom shows that a send without a session
 * goes through the login and comes back to that same thread. One test posts twice, checks the
 * token never goes in clear and reopens the item to check the new count. The other restarts the
 * server so the session no longer holds, and the post is refused.
 */
package com.zentetix.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static stubs.host.Host.texts;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** The comments of a news item: read on its detail and in the thread, posted once logged in. */
public class CommentsTest extends NewsScreens {

	private static final String MARKET = "Farmers' market returns to the square";

	/**
	 * Set by openThread and reused to reopen the item after the thread and its detail are closed.
	 */
	private NewsListActivity news;

	/** Opens the market news and taps the comments' "Comment" button; returns the thread. */
	private Activity openThread() {
		// Logging out first makes each test start without a session, so the first send is sent to
		// the login.
		SessionProvider.logout(host.app);
		news = (NewsListActivity) openTab("News");
		clickRow(list(news), MARKET);
		Activity detail = host.current();
		assertTrue(texts(decor(detail)).containsAll(Arrays.asList("Comments (2)",
				"Tom Hughes: Is there parking near the square?",
				"Laura Bianchi: Great news, the cheese stall was my favourite.")));
		click(withText(detail.findViewById(R.id.comments), "Comment"));
		assertTrue(host.current() instanceof UserCommentsActivity);
		return host.current();
	}

	private void send(Activity thread, String comment) {
		((EditText) thread.findViewById(R.id.comment_input)).setText(comment);
		click(thread.findViewById(R.id.comment_send));
	}

	/** Sends a comment without a session: the login opens; logs in there, back on the thread. */
	private void logInFrom(Activity thread) {
		send(thread, "Hello");
		assertTrue("without a session the login opens", host.current() instanceof LoginViewActivity);
		login("anna.rossi@example.com", "Summer2024");
		assertEquals(thread, host.current());
	}

	@Test
	public void commentsAreReadAndPostedUnderTheUsersNameAndAllCounted() {
		Activity thread = openThread();
		ListView comments = (ListView) thread.findViewById(R.id.comments_list);
		assertEquals(MARKET, ((TextView) thread.findViewById(R.id.comments_title)).getText().toString());
		assertEquals("[Tom Hughes: Is there parking near the square?, Laura Bianchi: Great news, the cheese stall was my favourite.]",
				texts(comments).toString());

		logInFrom(thread);
		send(thread, "Parking is free behind the town hall.");
		// The newest comment comes first in the list.
		assertEquals("anna rossi: Parking is free behind the town hall.", texts(comments).get(0));
		send(thread, "The bread stall opens at eight.");
		assertEquals(4, comments.getCount());
		assertFalse("the session token goes over HTTPS", server.sentInClear("getcomments.php", "token") || server.sentInClear("postcomment.php", "token"));

		// the item's detail counts the four and shows the latest three
		thread.finish();
		host.settle();
		host.current().finish();
		host.settle();
		clickRow(list(news), MARKET);
		List<String> shown = texts(host.current().findViewById(R.id.comments));
		assertEquals("[Comments (4), Comment]", shown.subList(0, 2).toString());
		// The first two texts are the header and the button, so three comment rows remain, one
		// fewer than the four counted.
		assertEquals(3, shown.size() - 2);
	}

	@Test
	public void anEndedSessionCannotPost() throws Exception {
		Activity thread = openThread();
		logInFrom(thread);
		// the server's restart ends the session
		server.stop();
		server = stubs.host.ContentServer.start();
		send(thread, "Is the market open on holidays?");
		assertEquals(thread.getString(R.string.comments_not_sent), ShadowToast.getTextOfLatestToast());
		// The count stays at the two seeded comments, so the refused post added nothing.
		assertEquals(2, ((ListView) thread.findViewById(R.id.comments_list)).getCount());
	}
}

package com.zentetix.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static stubs.host.Host.texts;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;

/** The comments of a news item: read on its detail and in the thread, posted with a session. */
public class CommentsTest extends NewsScreens {

	private static final String MARKET = "Farmers' market returns to the square";

	/** Opens the market news and taps the comments' "Comment" button; returns the thread. */
	private Activity openThread() {
		NewsListActivity news = (NewsListActivity) openTab("News");
		clickRow(list(news), MARKET);
		Activity detail = host.current();
		assertTrue(texts(decor(detail)).containsAll(Arrays.asList("Comments (2)",
				"Tom Hughes: Is there parking near the square?",
				"Laura Bianchi: Great news, the cheese stall was my favourite.")));
		click(withText(detail.findViewById(R.id.comments), "Comment"));
		assertTrue(host.current() instanceof UserCommentsActivity);
		return host.current();
	}

	/** Stores a session as the login screen does after a login. */
	private void logIn(String token) {
		HashMap<String, String> session = new HashMap<String, String>();
		session.put(UserData.KEY_TOKEN, token);
		session.put(UserData.KEY_USERNAME, "anna");
		UserData.getInstance(host.app).saveUserData(session);
	}

	private void send(Activity thread, String comment) {
		((EditText) thread.findViewById(R.id.comment_input)).setText(comment);
		click(thread.findViewById(R.id.comment_send));
	}

	@Test
	public void commentsAreReadAndPosted() {
		logIn("7f3e9a1c2b4d6e8f");
		Activity thread = openThread();
		ListView comments = (ListView) thread.findViewById(R.id.comments_list);
		assertEquals(MARKET, ((TextView) thread.findViewById(R.id.comments_title)).getText().toString());
		assertEquals("[Tom Hughes: Is there parking near the square?, Laura Bianchi: Great news, the cheese stall was my favourite.]",
				texts(comments).toString());

		send(thread, "Parking is free behind the town hall.");
		assertEquals("Anna Keller: Parking is free behind the town hall.", texts(comments).get(0));
		assertEquals(3, comments.getCount());
	}

	@Test
	public void postingNeedsAKnownSession() {
		SessionProvider.logout(host.app);
		Activity thread = openThread();
		send(thread, "Is the market open on holidays?");
		assertTrue("without a session the login opens", host.current() instanceof LoginViewActivity);

		host.current().finish();
		host.settle();
		logIn("expired-token");
		send(thread, "Is the market open on holidays?");
		assertEquals(thread.getString(R.string.comments_not_sent), ShadowToast.getTextOfLatestToast());
		assertEquals(2, ((ListView) thread.findViewById(R.id.comments_list)).getCount());
	}
}

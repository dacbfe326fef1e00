package com.zentetix.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static stubs.host.Host.texts;

import android.app.Activity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The account screen's Facebook and InForYou logins and logouts. */
public class AccountTest extends AccountTestBase {

	@Test
	public void accountLogsInAndOutOfFacebookAndInForYou() {
		server.setBookingSetting("in4u_integration", "1");
		Activity tabBar = startApp();
		Activity account = tab(tabBar, "Account");
		assertTrue(account instanceof AccountActivity);
		// no app user, Facebook and InForYou both logged out, no progress left showing
		assertEquals("[Account, Connected accounts, Not logged in, Login, Not logged in, Login]",
				texts(decor(account)).toString());

		// Facebook's login signs in the device's Facebook account, its logout signs it out
		click(account.findViewById(R.id.fb_access_btn));
		assertEquals("[Lena Berg]", texts(account.findViewById(R.id.fb_user_name)).toString());
		assertEquals("[Logout]", texts(account.findViewById(R.id.fb_access_btn)).toString());
		click(account.findViewById(R.id.fb_access_btn));
		assertEquals("[Not logged in]", texts(account.findViewById(R.id.fb_user_name)).toString());
		assertEquals("[Login]", texts(account.findViewById(R.id.fb_access_btn)).toString());

		// no stored InForYou credentials: the login form, which refuses a wrong password
		click(account.findViewById(R.id.inforyou_access_btn));
		assertTrue(host.current() instanceof In4YouLoginActivity);
		login("mark.jensen@example.com", "harbour!7");
		assertTrue(texts(decor(host.current())).contains("Login failed. Please check your username and password."));
		login("mark.jensen@example.com", "Harbour!7");
		assertFalse("the password goes over HTTPS", server.sentInClear("doin4ulogin.php", "pwd"));

		// back on the account, whose session check logs in again with the stored credentials
		assertEquals(tabBar, host.current());
		assertFalse(pref("auth_success").isEmpty());
		assertEquals("[mark.jensen@example.com, Logout]", texts(account.findViewById(R.id.inforyou_acc_layout)).toString());

		click(account.findViewById(R.id.inforyou_access_btn));
		assertEquals("[Not logged in, Login]", texts(account.findViewById(R.id.inforyou_acc_layout)).toString());
		assertEquals("", pref("auth_success"));
		assertEquals("", pref("inforu_username"));
		assertEquals("", pref("inforu_passwrod"));

		// the session check on the account's return fails with the server out of reach: no crash
		// (an exception a task leaves uncaught ends the app on a device)
		List<Throwable> uncaught = new ArrayList<>();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
		server.stop();
		tab(tabBar, "Events");
		assertSame(account, tab(tabBar, "Account"));
		assertEquals("[]", uncaught.toString());
	}
}

/*
 * Requires login at startup through a server setting, checks that Back leaves the login screen
 * current, then that a valid login opens the tab bar and stores the user's surname.
 */
package com.zentetix.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;

/** The login the settings require at startup. */
public class LoginAtStartupTest extends AccountTestBase {

	@Test
	public void theLoginAtStartupCannotBeSkipped() {
		server.setSetting("app_std_require_login_at_startup", "yes");
		startApp();
		Activity login = host.current();
		assertTrue(login instanceof LoginViewActivity);
		login.onBackPressed();
		host.settle();
		// The same instance must still be current, so Back neither finished nor replaced it.
		assertEquals(login, host.current());

		login("mark.jensen@example.com", "Harbour!7");
		assertTrue(host.current() instanceof AppTabBarActivity);
		assertEquals("jensen", SessionProvider.sessionManager(host.app).get(UserData.KEY_USER_SURNAME));
	}
}

package com.zentetix.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static stubs.host.Host.texts;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;

import java.util.HashMap;

/** A Facebook user not yet registered registers from the login screen's Facebook login, then logs in with it. */
public class FacebookRegistrationTest extends AccountTestBase {

	private void submit(Activity registration, String password, String confirmation) {
		type(registration, R.id.etPwd, password);
		type(registration, R.id.etConfirmPwd, confirmation);
		click(registration.findViewById(R.id.btnSubmit));
	}

	@Test
	public void aNewFacebookUserRegistersFromTheLoginScreenAndIsLoggedIn() {
		server.setSetting("app_std_require_login_at_startup", "yes");
		startApp();
		Activity login = host.current();
		assertTrue(login instanceof LoginViewActivity);

		// the device's Facebook account has no account at the portal: the registration, with its Facebook profile
		click(login.findViewById(R.id.login_facebook));
		Activity registration = host.current();
		assertTrue(registration instanceof FacebookRegistrationActivity);
		assertEquals(1, ((ViewGroup) registration.findViewById(R.id.generic_header_container)).getChildCount());
		assertEquals("[Lena Berg]", texts(registration.findViewById(R.id.username)).toString());
		assertEquals("lena.berg@example.com", String.valueOf(((EditText) registration.findViewById(R.id.etAccount)).getHint()));

		submit(registration, "Fjord2024", "Fjord2025");
		assertEquals("The passwords do not match.", String.valueOf(((EditText) registration.findViewById(R.id.etConfirmPwd)).getError()));

		// registered, then logged in with Facebook: the login screen closes on the tab bar
		submit(registration, "Fjord2024", "Fjord2024");
		assertTrue(registration.isFinishing());
		assertTrue(login.isFinishing());
		assertTrue(host.current() instanceof AppTabBarActivity);
		HashMap<String, String> session = SessionProvider.sessionManager(host.app);
		assertEquals("Lena", session.get(UserData.KEY_USER_FIRST_NAME));
		assertEquals("lena.berg@example.com", session.get(UserData.KEY_USERNAME));
		assertTrue(SessionProvider.haveLoginToken(host.app));
		Activity account = tab(host.current(), "Account");
		assertEquals("[Welcome, Lena Berg, E-mail: lena.berg@example.com, Phone:, Logout]",
				texts(account.findViewById(R.id.hideable_layout)).toString());

		// logged out, the registered Facebook user logs in with Facebook straight away
		click(account.findViewById(R.id.logout_btn));
		assertFalse(SessionProvider.haveLoginToken(host.app));
		click(host.current().findViewById(R.id.login_facebook));
		assertTrue(host.current() instanceof AppTabBarActivity);
		assertEquals("lena.berg@example.com", SessionProvider.sessionManager(host.app).get(UserData.KEY_USERNAME));
		assertTrue(SessionProvider.haveLoginToken(host.app));
	}
}

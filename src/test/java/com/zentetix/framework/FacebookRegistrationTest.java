package com.zentetix.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;

import java.util.HashMap;

/** J24: the Facebook registration form, sent to the portal. */
public class FacebookRegistrationTest extends AccountTestBase {

	private void submit(Activity registration, String password, String confirmation) {
		type(registration, R.id.etPwd, password);
		type(registration, R.id.etConfirmPwd, confirmation);
		click(registration.findViewById(R.id.btnSubmit));
	}

	@Test
	public void theFormChecksItsFieldsAndAFacebookProfileIsRegisteredOnce() {
		Activity tabBar = startApp();
		Activity registration = tab(tabBar, "Sign up");
		assertTrue(registration instanceof FacebookRegistrationActivity);
		assertEquals(1, ((ViewGroup) registration.findViewById(R.id.generic_header_container)).getChildCount());
		EditText password = (EditText) registration.findViewById(R.id.etPwd);
		EditText confirmation = (EditText) registration.findViewById(R.id.etConfirmPwd);

		submit(registration, "", "");
		assertEquals("Please enter a password.", String.valueOf(password.getError()));
		submit(registration, "Fjord2024", "");
		assertEquals("Please confirm the password.", String.valueOf(confirmation.getError()));
		submit(registration, "Fjord2024", "Fjord2025");
		assertEquals("The passwords do not match.", String.valueOf(confirmation.getError()));

		// no Facebook profile (no session ever opens): the portal refuses a registration without e-mail
		submit(registration, "Fjord2024", "Fjord2024");
		assertEquals("[Error, Something went wrong. Please try again later., OK]", dialogTexts());
		assertFalse(SessionProvider.haveLoginToken(host.app));

		// the profile a Facebook login hands over; Facebook gave no city nor country code
		Bundle profile = new Bundle();
		profile.putString("name", "lena");
		profile.putString("surname", "berg");
		profile.putString("usr", "lena.berg@example.com");
		profile.putString("fb_access_token", "EAAB7Zx9");
		profile.putString("fb_user_id", "100009876543210");
		profile.putString("sex", "female");
		profile.putString("bdate", "1993-02-27");
		Intent intent = new Intent(host.app, FacebookRegistrationActivity.class).putExtra(UserData.KEY_PROFILE, profile);

		registration = host.start(intent);
		host.settle();
		submit(registration, "Fjord2024", "Fjord2024");
		assertTrue(registration.isFinishing());
		HashMap<String, String> session = SessionProvider.sessionManager(host.app);
		assertEquals("lena", session.get(UserData.KEY_USER_FIRST_NAME));
		assertEquals("lena.berg@example.com", session.get(UserData.KEY_USERNAME));
		assertTrue(SessionProvider.haveLoginToken(host.app));
		assertTrue(AppPreference.getInstance(host.app).getBoolean("fb_login"));

		registration = host.start(intent);
		host.settle();
		submit(registration, "Fjord2024", "Fjord2024");
		assertFalse(registration.isFinishing());
		assertEquals("[Already registered, An account with this e-mail already exists., OK]", dialogTexts());
	}
}

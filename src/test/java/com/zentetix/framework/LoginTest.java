/*
 * Opens the Account item of a dashboard-navigation app, which goes through the login screen first,
 * and submits empty fields, a wrong password and then the right one. The session holds a login
 * token only after the right login. The account screen then lists the user's details, and Logout
 * removes the token and hides those details.
 */
package com.zentetix.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.host.Host.texts;

import android.app.Activity;
import android.widget.GridView;

import org.junit.Test;

/** A section that needs a login asks for it, then opens. */
public class LoginTest extends AccountTestBase {

	@Test
	public void aSectionThatNeedsALoginAsksForItThenOpens() {
		server.setSetting("navigation_type", "dash_board");
		Activity dashBoard = startApp();
		GridView grid = (GridView) dashBoard.findViewById(R.id.dashboard_grid);
		shadowOf(grid).populateItems();
		shadowOf(grid).clickFirstItemContainingText("Account");
		host.settle();

		assertTrue(host.current() instanceof LoginViewActivity);
		login("", "");
		assertTrue(texts(decor(host.current())).contains("Please enter username and password."));
		login("anna.rossi@example.com", "summer2024");
		// This password differs from the accepted one only in the case of its first letter, so the
		// check is case-sensitive.
		assertTrue(texts(decor(host.current())).contains("Login failed. Please check your username and password."));
		assertFalse(SessionProvider.haveLoginToken(host.app));

		login("anna.rossi@example.com", "Summer2024");
		Activity account = host.current();
		assertTrue(account instanceof AccountActivity);
		assertTrue(SessionProvider.haveLoginToken(host.app));
		assertEquals("[Welcome, Anna Rossi, E-mail: anna.rossi@example.com, Phone: +39 055 234 5678, Logout]",
				texts(account.findViewById(R.id.hideable_layout)).toString());

		click(account.findViewById(R.id.logout_btn));
		assertFalse(SessionProvider.haveLoginToken(host.app));
		assertFalse(account.findViewById(R.id.hideable_layout).isShown());
	}
}

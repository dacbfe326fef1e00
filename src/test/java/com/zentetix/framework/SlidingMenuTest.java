/*
 * Sets navigation_type to left_drawer_menu and checks that the app starts on its first section,
 * not on the tab bar. The menu button shows a drawer with the sections and a login entry. Picking
 * a section replaces the current screen.
 */
package com.zentetix.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static stubs.host.Host.texts;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Test;

public class SlidingMenuTest extends AppTest {

	@Test
	public void menuListsTheSectionsAndLoginAndATapOpensTheSection() throws Exception {
		// Changed before startApp, so the splash fetches the new value.
		server.setSetting("navigation_type", "left_drawer_menu");
		Activity first = startApp();
		assertTrue(first instanceof CategoriesListActivity);
		assertEquals("products", first.getIntent().getStringExtra("component"));

		click(first.findViewById(R.id.btn_menu));
		ListView rows = (ListView) first.findViewById(R.id.menuItems);
		assertTrue(rows.isShown());
		assertEquals("[Shop, Topics]", texts(rows).subList(0, 2).toString());
		assertTrue(first.findViewById(R.id.login).isShown());

		clickRow(rows, "Topics");
		Activity section = host.current();
		// The picked section replaces the first screen instead of stacking on it.
		assertTrue(first.isFinishing());
		assertTrue(section instanceof CategoriesListActivity);
		assertEquals("news", section.getIntent().getStringExtra("component"));

		click(section.findViewById(R.id.btn_menu));
		click(section.findViewById(R.id.login));
		assertTrue(host.current() instanceof LoginViewActivity);
	}
}

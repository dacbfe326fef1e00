/*
 * Tests the tab bar that startApp opens: one tab per shown section, in the served order, with Shop
 * and Topics first. A tab's click runs its section inside the tab bar, where the section is read
 * from the local activity manager.
 */
package com.zentetix.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static stubs.host.Host.texts;

import android.app.Activity;
import android.app.ActivityGroup;
import android.widget.TabHost;

import org.junit.Test;

public class TabBarTest extends AppTest {

	@Test
	public void oneTabPerShownSectionAndATabOpensItsSection() {
		Activity tabBar = startApp();
		TabHost tabs = (TabHost) tabBar.findViewById(android.R.id.tabhost);

		// one tab per served section, in their order: Shop and Topics (both categories) first
		assertEquals(shownSections(), tabs.getTabWidget().getTabCount());
		assertEquals("[Shop]", texts(tabs.getTabWidget().getChildTabViewAt(0)).toString());
		assertEquals("[Topics]", texts(tabs.getTabWidget().getChildTabViewAt(1)).toString());

		click(tabs.getTabWidget().getChildTabViewAt(1));
		// The section runs inside the tab bar, so it is read from its local activity manager.
		Activity section = ((ActivityGroup) tabBar).getLocalActivityManager().getCurrentActivity();
		assertTrue(section instanceof CategoriesListActivity);
		assertEquals("news", section.getIntent().getStringExtra("component"));
		// "Sport" is a category of the news component, so the list shows the served categories.
		assertTrue(texts(decor(section)).contains("Sport"));
	}
}

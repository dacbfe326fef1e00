/*
 * Tests that a section whose controller has a tutorial shows the tutorial button. Its tap opens
 * the tutorial's pager with three pages, and the close button finishes the tutorial.
 */
package com.zentetix.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static stubs.host.Host.texts;

import android.app.Activity;
import android.app.ActivityGroup;
import android.view.View;
import android.support.v4.view.ViewPager;

import org.junit.Test;

import java.util.Arrays;

public class TutorialTest extends AppTest {

	@Test
	public void theSectionsTutorialButtonShowsItsPages() {
		Activity tabBar = startApp();
		// Shop is the first tab, so it is the section current after the start.
		Activity shop = ((ActivityGroup) tabBar).getLocalActivityManager().getCurrentActivity();
		View button = shop.findViewById(R.id.tutorialButton);
		assertEquals("the Shop controller has a tutorial", View.VISIBLE, button.getVisibility());

		click(button);
		Activity tutorial = host.current();
		assertTrue(tutorial instanceof TutorialActivity);
		ViewPager pager = (ViewPager) tutorial.findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		assertTrue(texts(pager).containsAll(Arrays.asList("Browse the shop", "Pick a category to see what is in it")));

		// Close must finish the tutorial.
		click(tutorial.findViewById(R.id.close));
		assertTrue(tutorial.isFinishing());
	}
}

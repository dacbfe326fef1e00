/*
 * Switches the served navigation setting to the dashboard and checks that the app starts on a grid
 * with one item per shown section. Tapping the Topics item must open the categories list for the
 * news component, flagged as coming from the dashboard and showing its back button.
 */
package com.zentetix.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;

public class DashBoardTest extends AppTest {

	@Test
	public void sectionsAreButtonsAndATapOpensTheSection() throws Exception {
		server.setSetting("navigation_type", "dash_board");
		Activity dashBoard = startApp();
		assertTrue(dashBoard instanceof DashBoardActivity);

		GridView grid = (GridView) dashBoard.findViewById(R.id.dashboard_grid);
		// populateItems builds the item views that the click by text below searches.
		shadowOf(grid).populateItems();
		assertEquals(shownSections(), grid.getCount());
		shadowOf(grid).clickFirstItemContainingText("Topics");
		host.settle();

		Activity section = host.current();
		assertTrue(section instanceof CategoriesListActivity);
		assertEquals("news", section.getIntent().getStringExtra("component"));
		assertTrue(section.getIntent().getBooleanExtra("from_dashboard", false));
		assertEquals("a section of the dashboard goes back to it", View.VISIBLE,
				section.findViewById(R.id.btn_back).getVisibility());
	}
}

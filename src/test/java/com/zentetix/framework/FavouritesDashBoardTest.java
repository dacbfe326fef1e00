package com.zentetix.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;

/**
 * Favourites on the dashboard: the Saved section (FavoritesListsTabActivity) builds its own
 * navbar, whose back button leads back to the dashboard. (Its own JVM: the navigation type stays
 * in the app's settings.)
 */
public class FavouritesDashBoardTest extends AppTest {

	@Test
	public void theSavedSectionGoesBackToTheDashboard() throws Exception {
		server.setSetting("navigation_type", "dash_board");
		Activity dashBoard = startApp();
		GridView grid = (GridView) dashBoard.findViewById(R.id.dashboard_grid);
		shadowOf(grid).populateItems();
		shadowOf(grid).clickFirstItemContainingText("Saved");
		host.settle();

		Activity saved = host.current();
		assertTrue(saved instanceof FavoritesListsTabActivity);
		View backButton = saved.findViewById(R.id.btn_back);
		assertTrue(backButton.isShown());
		click(backButton);
		assertEquals(dashBoard, host.current());
	}
}

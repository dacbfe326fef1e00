/*
 * Checks UIService.showActionDialog, which returns false while no screen is running. Once the app
 * is running it returns true and shows an AchievementDialog whose text joins the two message parts
 * with a space. An empty animation name with another view name also shows the joined text.
 */
package com.zentetix.framework;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static stubs.host.Host.texts;

import android.app.Dialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class AchievementDialogTest extends AppTest {

	@Test
	public void anActionMessageShowsOnTheScreenInFront() {
		assertFalse("no screen, no dialog", UIService.showActionDialog("Well done", "10", "zoom_animation", "award_box_view"));

		// Once startApp has put a screen in front, the same kind of call returns true.
		startApp();
		assertTrue(UIService.showActionDialog("You earned", "10 points", "zoom_animation", "award_box_view"));
		host.settle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof AchievementDialog);
		assertTrue(dialog.isShowing());
		assertTrue(texts(dialog.getWindow().getDecorView()).contains("You earned 10 points"));

		// a template the app doesn't know shows the message in the box view
		assertTrue(UIService.showActionDialog("Welcome", "back", "", "award_banner_view"));
		host.settle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Welcome back"));
	}
}

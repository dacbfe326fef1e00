package com.zentetix.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.host.Host.texts;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.adsdk.sdk.banner.AdView;
import com.google.gson.Gson;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zentetix.cutomptr.PullToRefresh;
import com.zentetix.framework.components.actions.MIAActionsManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

/**
 * The component screens (ComponentContainer) the store serves as the tab bar's sections Rewards,
 * Programme and Collections, and the screens they open.
 */
public class ComponentScreensTest extends AppTest {

	@Test
	public void theRewardsListShowsTheCatalogueAndOpensARewardsDetail() {
		Activity rewards = openTab("Rewards");
		// the banner comes from the CDN, the points balance waits for a login
		assertTrue(((ImageView) decor(rewards).findViewWithTag("image")).getDrawable() instanceof BitmapDrawable);
		assertTrue(texts(decor(rewards)).containsAll(Arrays.asList("TeltaVex", "Please log in to see this content.", "Login")));

		ListView list = find(decor(rewards), ListView.class);
		assertEquals(3, list.getAdapter().getCount());
		View cinema = list.getAdapter().getView(1, null, list);
		String validUntil = android.text.format.DateFormat.getDateFormat(rewards).format(new Date(1735603200000L));
		assertEquals(Arrays.asList("Cinema ticket", "600", validUntil), texts(cinema));

		clickRow(list, "Free coffee");
		Activity detail = host.current();
		assertTrue(detail instanceof ComponentContainer);
		assertTrue(texts(decor(detail)).containsAll(Arrays.asList("Free coffee", "Any hot drink of your choice at the bar.", "150", "Redeem")));

		// the navigation bar's back button goes back to the list
		click(decor(detail).findViewById(3000));
		assertTrue(detail.isFinishing());
		assertSame(rewards, ((ActivityGroup) host.current()).getLocalActivityManager().getCurrentActivity());
	}

	@Test
	public void aRewardIsRedeemedForAVoucherWhileThePointsLast() throws Exception {
		ListView list = find(decor(openTab("Rewards")), ListView.class);
		clickRow(list, "Cinema ticket");
		Activity detail = host.current();

		// the terms open in a dialog; accepting them ticks the box
		CheckBox accept = find(decor(detail), CheckBox.class);
		assertFalse(accept.isChecked());
		click(withText(decor(detail), "Read the terms and conditions"));
		Dialog terms = ShadowDialog.getLatestDialog();
		assertTrue(terms.isShowing());
		assertEquals("http://api.builder.example/loyalty/terms.html", shadowOf(find(terms.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
		click(withText(terms.getWindow().getDecorView(), "Accept"));
		assertFalse(terms.isShowing());
		assertTrue(accept.isChecked());

		// the server swaps 600 of the 1250 points for a voucher, whose QR code shows
		click(withText(decor(detail), "Redeem"));
		Activity voucher = host.current();
		assertTrue(voucher instanceof ComponentContainer);
		assertEquals("RW302-0001", qrCode(voucher));
		voucher.onBackPressed();
		host.settle();
		assertSame(detail, host.current());

		click(withText(decor(detail), "Redeem"));
		assertEquals("RW302-0002", qrCode(host.current()));
		host.current().onBackPressed();
		host.settle();

		// 50 points left: the server refuses, nothing opens
		click(withText(decor(detail), "Redeem"));
		assertSame(detail, host.current());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aShowControllerActionWithoutControllerArgumentsOpensItsController() {
		Activity rewards = openTab("Rewards");
		HashMap<String, Object> action = new Gson().fromJson("{\"class\":\"ShowController\",\"args\":{\"controller_class\":\"NewsListActivity\"}}", HashMap.class);
		MIAActionsManager.executeAction(rewards, action, null);
		host.settle();
		assertTrue(host.current() instanceof NewsListActivity);
	}

	@Test
	public void theProfileFollowsTheLoginAndARefreshFetchesTheBalanceAgain() throws Exception {
		Activity rewards = openTab("Rewards");
		click(find(decor(rewards), Button.class, "Login"));
		assertTrue(host.current() instanceof LoginViewActivity);

		// logged in: the profile shows the user and the balance
		login(BookingFormsVouchersTest.USER, BookingFormsVouchersTest.PASSWORD);
		assertTrue(texts(decor(rewards)).containsAll(Arrays.asList("Benvenuto", "Claire Martin", "1250")));
		assertFalse(texts(decor(rewards)).contains("Login"));

		// points spent elsewhere show after a pull on the list
		redeemElsewhere("301");
		pullDown(find(decor(rewards), PullToRefresh.class));
		assertTrue(texts(decor(rewards)).contains("1100"));

		SessionProvider.logout(rewards);
		host.settle();
		assertTrue(texts(decor(rewards)).contains("Login"));
		assertFalse(texts(decor(rewards)).contains("Claire Martin"));
	}

	@Test
	public void theProgrammeScreenShowsItsTextsTiersAndBanner() {
		Activity programme = openTab("Programme");
		View screen = decor(programme);
		// icon and text: the icon is styled from the screen's styles
		assertEquals("\uf005", ((TextView) screen.findViewWithTag("icon")).getText().toString());
		assertEquals(0xFFF39C12, ((TextView) screen.findViewWithTag("icon")).getCurrentTextColor());
		// the icon text, the text and the web view show the text the server sends, the grid its tiers
		String text = "<h2>How it works</h2><p>Collect one point for every euro you spend and swap your points for rewards.</p>";
		assertEquals(2, Collections.frequency(texts(screen), text));
		assertTrue(shadowOf((WebView) screen.findViewWithTag("webview")).getLastLoadData().data.contains("How it works"));
		GridView tiers = find(screen, GridView.class);
		assertEquals(3, tiers.getAdapter().getCount());
		assertEquals(Arrays.asList("Gold: from 5000 points"), texts(tiers.getAdapter().getView(2, null, tiers)));
		// no ad is found: the banner stays hidden
		assertNotNull(find(screen, AdView.class));
		assertFalse(find(screen, AdView.class).isShown());
	}

	@Test
	public void theCollectionsTabsFollowThePages() {
		Activity collections = openTab("Collections");
		ViewPager pager = find(decor(collections), ViewPager.class);
		ViewGroup tabs = (ViewGroup) find(decor(collections), Button.class).getParent();
		assertEquals(2, tabs.getChildCount());
		assertEquals("Rewards", ((Button) tabs.getChildAt(0)).getText().toString());
		// each page is the component screen its controller names
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(3, find(pager.getChildAt(0), ListView.class).getAdapter().getCount());

		click(tabs.getChildAt(1));
		assertEquals(1, pager.getCurrentItem());
		assertTrue(tabs.getChildAt(1).isSelected());
		assertFalse(tabs.getChildAt(0).isSelected());

		// a swipe back moves the highlight too
		pager.setCurrentItem(0);
		host.settle();
		assertTrue(tabs.getChildAt(0).isSelected());
		assertFalse(tabs.getChildAt(1).isSelected());
	}

	/** Starts the app and opens the tab bar's section titled so; returns its activity. */
	private Activity openTab(String title) {
		Activity tabBar = startApp();
		TabHost tabs = (TabHost) tabBar.findViewById(android.R.id.tabhost);
		for (int i = 0; i < tabs.getTabWidget().getTabCount(); i++) {
			if (texts(tabs.getTabWidget().getChildTabViewAt(i)).contains(title)) {
				click(tabs.getTabWidget().getChildTabViewAt(i));
				return ((ActivityGroup) tabBar).getLocalActivityManager().getCurrentActivity();
			}
		}
		throw new AssertionError("no tab " + title);
	}

	/** The code the QR code of a voucher screen holds. */
	private static String qrCode(Activity voucher) throws Exception {
		Bitmap qr = ((BitmapDrawable) ((ImageView) voucher.findViewById(R.id.code)).getDrawable()).getBitmap();
		int[] pixels = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		RGBLuminanceSource source = new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels);
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
	}

	/** A reward redeemed at the till: the content server's redeem service called directly. */
	private static void redeemElsewhere(String reward) throws Exception {
		try (java.io.InputStream answer = new java.net.URL("http://api.builder.example/v2/loyalty_redeem.php?userid=52a1f0c4e1b2c&id=" + reward).openStream()) {
			assertTrue(new String(answer.readAllBytes(), "UTF-8").contains("ShowController"));
		}
	}

	/** A finger drags the view down by 300 px and lets go. */
	private void pullDown(View view) {
		long time = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 40; y <= 310; y += 30)
			view.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 400, MotionEvent.ACTION_UP, 100, 310, 0));
		host.settle();
	}

	/** The first view of the type under root. */
	@SuppressWarnings("unchecked")
	private static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root))
			return (T) root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The first shown view of the type under root with that text. */
	private static <T extends TextView> T find(View root, Class<T> type, String text) {
		TextView found = withText(root, text);
		assertTrue(type.isInstance(found));
		return type.cast(found);
	}
}

package com.zentetix.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.host.Host.texts;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.paypal.PayPal;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The events pages (EventsListFragment in EventsViewPagerActivity, the "What's On" tab) and the
 * user's vouchers (VoucherListFragment in VouchersViewPagerActivity, the "My Vouchers" tab),
 * from the tab bar, with a product of the "Store" tab bought as a gift (GiftFormActivity). The
 * seeded events all took place in 2024, so they are past events. The user logs in through the app's
 * login screen.
 */
public class EventsVouchersPagersTest extends AppTest {

	@Test
	public void eachEventsPageListsItsKindAndAnEventOpens() {
		Activity events = section("What's On", false);
		// upcoming, then ongoing: none
		assertEquals(List.of(), texts(page(events).getView()));
		nextPage(events);
		assertEquals(List.of(), texts(page(events).getView()));
		nextPage(events);
		ListView past = list(events);
		assertTrue(texts(past).containsAll(List.of("Summer Jazz Night", "Jul 12, 2024", "Farmers' Market")));

		tapRow(past, "Summer Jazz Night");
		Activity detail = host.current();
		assertTrue(detail instanceof EventDetailActivity);
		assertEquals("53c1a2e0e4b01", detail.getIntent().getStringExtra("uniqueid"));
		assertEquals("past_events", detail.getIntent().getStringExtra("request_type"));
		assertTrue(texts(decor(detail)).contains("Open-air Concert With The City Big Band"));
	}

	@Test
	public void thePastEventsNextPageIsAddedToTheFirst() {
		Activity events = section("What's On", false);
		nextPage(events);
		nextPage(events);
		ListView past = list(events);
		assertEquals(10, rows(past));
		for (int i = 0; i < 5; i++)
			drag(past, 300, 20);
		assertEquals(12, rows(past));
		assertEquals("Summer Jazz Night", ((Map<?, ?>) past.getItemAtPosition(past.getHeaderViewsCount())).get("title"));
		assertTrue(texts(past).contains("Autumn Theatre Season"));
	}

	@Test
	public void offlineAPullOnTheUpcomingPageShowsOnlyItsOwnCachedEvents() {
		Activity events = section("What's On", false);
		nextPage(events);
		nextPage(events);
		assertTrue(texts(list(events)).contains("Summer Jazz Night"));
		// taps on the left of the page titles: back to the upcoming page
		View titles = events.findViewById(R.id.indicator);
		for (int i = 0; i < 2; i++) {
			long t = SystemClock.uptimeMillis();
			titles.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
			host.settle();
		}
		assertEquals(List.of(), texts(page(events).getView()));

		// offline, a pull finds no upcoming event among the past ones cached
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		drag(page(events).getView().findViewById(R.id.pull_refresh_list), 10, 400);
		assertEquals(List.of("No events scheduled.", "Retry"), texts(page(events).getView()));
	}

	@Test
	public void theUsersVouchersAndGiftsOpenTheirDetailWithTheirQrCodes() throws Exception {
		Activity vouchers = section("My Vouchers", true);
		ListView valid = list(vouchers);
		assertEquals(List.of("Ten-class yoga pass", "€90.00, Quantity: 1", "Code: RVX7K2M9", "Purchased: Jul 2, 2024",
				"Club water bottle", "€12.50, Quantity: 2", "Code: PQ3W8E5T", "Purchased: Jul 2, 2024"), texts(valid));
		assertFalse("another user's voucher", texts(valid).contains("Monthly membership"));
		tapRow(valid, "Club water bottle");
		assertTrue(host.current() instanceof VoucherDetailActivity);
		assertEquals("pq3w8e5t", host.current().getIntent().getStringExtra("vcode"));
		assertTrue(texts(decor(host.current())).contains("VCH-1002"));
		assertEquals("pq3w8e5t", qrCode(host.current().findViewById(R.id.vcodeQR)));
		back();

		for (int i = 0; i < 3; i++)
			nextPage(vouchers);
		ListView gifts = list(vouchers);
		assertTrue(texts(gifts).containsAll(List.of("Spa afternoon for two", "Yoga month for a friend")));
		tapRow(gifts, "Yoga month for a friend");
		assertTrue(host.current() instanceof GiftDetailActivity);
		assertEquals("gft9r3s7", host.current().getIntent().getStringExtra("vcode"));
		assertTrue(texts(decor(host.current())).contains("To: Paul Martin (paul@example.org)"));
		assertEquals("gft9r3s7", qrCode(host.current().findViewById(R.id.gift_qr)));
	}

	@Test
	public void aProductBoughtAsAGiftIsAmongTheGiftsWithItsQrCode() throws Exception {
		Activity store = section("Store", true);
		tapRow(((ZenteTixListActivity) store).mListView, "Spa day for two");
		Activity detail = host.current();
		Activity form = giftForm(detail);
		assertEquals("Claire Martin", ((EditText) form.findViewById(R.id.senderName)).getText().toString());
		click(form.findViewById(R.id.next));
		assertEquals("Please enter the recipient's name.", BookingFormsVouchersTest.dialogText(android.R.id.message));
		click(ShadowDialog.getLatestDialog().findViewById(android.R.id.button1));
		((EditText) form.findViewById(R.id.reciverName)).setText("Sophie Martin");
		((EditText) form.findViewById(R.id.message)).setText("Happy birthday!");
		click(form.findViewById(R.id.save));
		click(form.findViewById(R.id.next));
		assertEquals(List.of("Payment not completed."), texts(ShadowToast.getLatestToast().getView()));

		// bought again as a gift: the form holds the earlier details, kept as a QR code
		form = giftForm(detail);
		assertTrue(texts(decor(form)).containsAll(List.of("Sophie Martin", "Happy birthday!", "The gift's QR code will be saved in your vouchers.")));
		PayPal.setNextConfirmation("PAY-7GF31552");
		click(form.findViewById(R.id.next));
		String vcode = server.payments().get(0).getAsJsonObject().get("vcode").getAsString();
		assertEquals(List.of("Payment completed. Your voucher code: " + vcode), texts(ShadowToast.getLatestToast().getView()));

		back();
		Activity vouchers = tab(host.current(), "My Vouchers");
		for (int i = 0; i < 3; i++)
			nextPage(vouchers);
		drag(list(vouchers), 300, 20);
		tapRow(list(vouchers), "Spa day for two");
		Activity gift = host.current();
		assertTrue(gift instanceof GiftDetailActivity);
		assertTrue(texts(decor(gift)).containsAll(List.of("From: Claire Martin", "To: Sophie Martin", "Happy birthday!")));
		assertEquals(vcode, qrCode(gift.findViewById(R.id.gift_qr)));
	}

	/** Taps Buy on the detail, then As a gift; returns the gift form. */
	private Activity giftForm(Activity detail) {
		click(detail.findViewById(R.id.buyItBtn));
		click(ShadowDialog.getLatestDialog().findViewById(android.R.id.button2));
		assertTrue(host.current() instanceof GiftFormActivity);
		return host.current();
	}


	@Test
	public void theRedeemedVouchersNextPageIsAddedAndItsRowsOpenTheirOwnVoucher() {
		Activity vouchers = section("My Vouchers", true);
		nextPage(vouchers);
		ListView redeemed = list(vouchers);
		assertEquals(10, rows(redeemed));
		for (int i = 0; i < 5; i++)
			drag(redeemed, 300, 20);
		assertEquals(11, rows(redeemed));
		tapRow(redeemed, "Nutrition consultation");
		assertEquals("rdb5y2c9", host.current().getIntent().getStringExtra("vcode"));
		assertTrue(texts(decor(host.current())).contains("Nutrition consultation"));
	}

	@Test
	public void backFromARedeemedVoucherTheListPagesAgainWithNoRowTwice() {
		Activity vouchers = section("My Vouchers", true);
		nextPage(vouchers);
		ListView redeemed = list(vouchers);
		drag(redeemed, 300, 20);
		drag(redeemed, 300, 20);
		// the drag that reaches the end is held still before the finger lifts, so the list does not fling on
		long t = SystemClock.uptimeMillis();
		redeemed.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 300, 0));
		for (int i = 1; i <= 20; i++)
			redeemed.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50, 300 - 14 * i, 0));
		redeemed.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_MOVE, 50, 20, 0));
		redeemed.dispatchTouchEvent(MotionEvent.obtain(t, t + 610, MotionEvent.ACTION_UP, 50, 20, 0));
		host.settle();
		assertEquals(11, rows(redeemed));
		tapRow(redeemed, "Aqua fitness class");
		assertTrue(host.current() instanceof VoucherDetailActivity);

		// back on the list, its first page is loaded again: scrolled to the end, the next page follows it once
		back();
		for (int i = 0; i < 5; i++)
			drag(list(vouchers), 300, 20);
		assertEquals(11, rows(list(vouchers)));
		assertEquals(1, Collections.frequency(texts(list(vouchers)), "Nutrition consultation"));
	}

	@Test
	public void withoutASessionTheVouchersAskForALoginAndOfflineShowWhatWasLoaded() {
		SessionProvider.logout(host.app);
		Activity vouchers = section("My Vouchers", false);
		Activity login = host.current();
		assertTrue(login instanceof LoginViewActivity);
		assertEquals("VouchersViewPagerActivity", login.getIntent().getStringExtra("root_activity"));
		assertEquals("YES", login.getIntent().getStringExtra("fromParent"));
		assertTrue(texts(page(vouchers).getView()).contains("Please log in to see this content."));

		// logged in, the login screen closes and the page loads
		login(BookingFormsVouchersTest.USER, BookingFormsVouchersTest.PASSWORD);
		assertTrue(host.current() instanceof AppTabBarActivity);
		assertTrue(texts(list(vouchers)).contains("Ten-class yoga pass"));

		// offline, a pull shows the vouchers stored, and says it is offline
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		drag(list(vouchers), 20, 300);
		drag(page(vouchers).getView().findViewById(R.id.pull_refresh_list), 10, 400);
		assertEquals(2, rows(list(vouchers)));
		assertEquals(List.of(vouchers.getString(R.string.std_error_connection_message_toast)), texts(ShadowToast.getLatestToast().getView()));
	}

	/** Starts the app (logging in at its start when signedIn) and opens the section of the tab with that title. */
	private Activity section(String title, boolean signedIn) {
		return tab(signedIn ? startAppAs(BookingFormsVouchersTest.USER, BookingFormsVouchersTest.PASSWORD) : startApp(), title);
	}

	/** Taps the row of the list that shows the text. */
	private void tapRow(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (texts(row).contains(text)) {
				int position = list.getFirstVisiblePosition() + i;
				list.performItemClick(row, position, list.getItemIdAtPosition(position));
				host.settle();
				return;
			}
		}
		throw new AssertionError("no row " + text + " in " + texts(list));
	}

	/** The page the pager shows. */
	private static Fragment page(Activity pager) {
		ViewPager view = (ViewPager) pager.findViewById(R.id.pager);
		return (Fragment) view.getAdapter().instantiateItem(view, view.getCurrentItem());
	}

	private static ListView list(Activity pager) {
		return (ListView) page(pager).getView().findViewById(android.R.id.list);
	}

	private static int rows(ListView list) {
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** A tap on the right of the page titles: the next page. */
	private void nextPage(Activity pager) {
		View titles = pager.findViewById(R.id.indicator);
		long t = SystemClock.uptimeMillis();
		titles.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, titles.getWidth() - 5, 5, 0));
		host.settle();
	}

	/** A finger drag on the view, straight up or down. */
	private void drag(View view, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
		for (int i = 1; i <= 20; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50, fromY + (toY - fromY) * i / 20, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 50, toY, 0));
		host.settle();
	}

	/** The back key on the screen in front. */
	private void back() {
		host.current().onBackPressed();
		host.settle();
	}

	/** The text of the QR code an image view shows. */
	private static String qrCode(View view) throws Exception {
		Bitmap bitmap = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		LuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
	}
}

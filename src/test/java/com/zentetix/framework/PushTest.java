package com.zentetix.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.host.Host.texts;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.google.android.gcm.GCMRegistrar;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import stubs.host.ContentServer;

/**
 * A push message becomes a notification; its tap goes through the splash to the item. And the
 * registration the tab bar asks for once: the device's push token reaches the content server.
 */
public class PushTest extends AppTest {

	private static final String USER_ID = "52a1f0c4e1b2c";

	@Test
	public void aPushOpensItsNewsItemThroughTheSplash() {
		// the app is not running: the service loads the settings before it notifies
		IPConstants.app_settings = null;
		receive("NewsListActivity", "54a2c1d0e7f02", "news", "The marathon results are in");
		host.settle();
		Notification notification = notification("The marathon results are in");
		assertEquals("TeltaVex", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

		tap(notification);
		assertTrue(host.reached().get(0) instanceof AppSplashActivity);
		Activity detail = waitFor(NewsDetailActivity.class);
		assertTrue(texts(decor(detail)).containsAll(Arrays.asList("City marathon breaks its record",
				"4,200 runners crossed the finish line")));

		// back on the news list, the pushed item does not open again
		detail.onBackPressed();
		host.settle();
		sleepAndSettle(600);
		assertTrue(host.current() instanceof NewsListActivity);
		assertTrue(texts(decor(host.current())).contains("Farmers' market returns to the square"));
	}

	@Test
	public void eachSectionsPushOpensItsItem() {
		startApp();
		// a message without alert text posts nothing
		receive("NewsListActivity", "54a2c1d0e7f02", "news", null);
		NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(manager).size());

		String[][] pushes = { { "LocationsListActivity", "53c0a1b2c3d01", "locations", "Harbour Fitness Club" },
				{ "LocationsPOIsListActivityNew", "53d0e1f2a3b01", "poi", "Clifton Suspension Bridge" },
				{ "ProductsGridViewActivity", "53c0a7d2b1001", "products", "Linen summer dress" },
				{ "EComProductsListActivity", "53c0a7d2e2001", "ecommerce_products", "Gift card 50" },
				{ "EComProductsGridViewActivity", "53c0a7d2e2002", "ecommerce_products", "Spa day for two" },
				// a video: its galleries, the videos, then the video
				{ "VideoGalleriesListActivity", "5303c0a0b0001", "videos", "Opening Goal" } };
		Class<?>[] details = { LocationDetailActivity.class, POIDetailActivity.class, ProductDetailActivity.class,
				EComProductDetailActivity.class, EComProductDetailActivity.class, VideoDetailActivity.class };
		for (int i = 0; i < pushes.length; i++) {
			String alert = "New: " + pushes[i][3];
			receive(pushes[i][0], pushes[i][1], pushes[i][2], alert);
			tap(notification(alert));
			Activity detail = waitFor(details[i]);
			assertEquals(pushes[i][1], detail.getIntent().getStringExtra("uniqueid"));
			assertTrue(pushes[i][0], texts(decor(detail)).contains(pushes[i][3]));
		}
	}

	@Test
	public void anEventsPushOpensItsEventAlsoAfterAnEventWasOpenedAndClosed() {
		clickRow((ListView) tab(startApp(), "Events").findViewById(android.R.id.list), "Modern Art Exhibition");
		assertTrue(host.current() instanceof EventDetailActivity);
		host.current().onBackPressed();
		host.settle();

		receive("EventsViewPagerActivity", "53c1a2e0e4b02", "events", "New: Farmers' Market");
		tap(notification("New: Farmers' Market"));
		assertEquals("53c1a2e0e4b02", waitFor(EventDetailActivity.class).getIntent().getStringExtra("uniqueid"));
	}

	@Test
	public void yesSendsTheDevicesTokenToTheServerAndIsAskedOnce() {
		startApp();
		// GCM answers before the user does, while the server cannot be reached: the token is kept
		server.stop();
		registration("registration_id", "APA91b-device-1");
		server = startServer();
		assertEquals("APA91b-device-1", GCMRegistrar.getRegistrationId(host.app));
		assertDevices();

		// "Yes" sends the kept token the server missed
		answerNotificationQuestion("Yes");
		assertDevices("APA91b-device-1");

		// GCM replaces the registration: the server drops the old token and gets the new one
		registration("unregistered", "APA91b-device-1");
		assertEquals("", GCMRegistrar.getRegistrationId(host.app));
		assertDevices();
		registration("registration_id", "APA91b-device-2");
		assertDevices("APA91b-device-2");

		startApp();
		assertNull("asked once", notificationQuestion());
	}

	private static ContentServer startServer() {
		try {
			return ContentServer.start();
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	/** GCM delivers a message to the app's service. */
	private void receive(String c, String id, String section, String alert) {
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
		message.putExtra("c", c);
		message.putExtra("id", id);
		message.putExtra("section", section);
		if (alert != null)
			message.putExtra("alert", alert);
		Robolectric.buildIntentService(GCMIntentService.class, message).create().handleIntent();
	}

	/** GCM delivers a registration answer (extra registration_id or unregistered) to the app's service. */
	private void registration(String extra, String token) {
		Intent answer = new Intent("com.google.android.c2dm.intent.REGISTRATION");
		answer.putExtra(extra, token);
		Robolectric.buildIntentService(GCMIntentService.class, answer).create().handleIntent();
		host.settle();
	}

	/** The posted notification whose text is the alert. */
	private Notification notification(String alert) {
		NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			if (alert.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT))))
				return notification;
		}
		throw new AssertionError("no notification " + alert);
	}

	/** The user taps the notification; the splash runs its course. */
	private void tap(Notification notification) {
		try {
			notification.contentIntent.send();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		host.settle();
		host.advance(2000);
	}

	/** Waits for the screen a list opens by itself (after 450 ms, on a timer thread). */
	private Activity waitFor(Class<?> screen) {
		for (int i = 0; i < 20 && !screen.isInstance(host.current()); i++)
			sleepAndSettle(200);
		assertTrue(stubs.host.Host.screen(host.current()), screen.isInstance(host.current()));
		return host.current();
	}

	private void sleepAndSettle(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		host.settle();
	}

	/** The notification question on screen, or null. */
	private static Dialog notificationQuestion() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains("Notifications") ? dialog : null;
	}

	private void answerNotificationQuestion(String answer) {
		Dialog question = notificationQuestion();
		assertTrue(texts(question.getWindow().getDecorView()).contains("Do you want to receive notifications from TeltaVex?"));
		click(withText(question.getWindow().getDecorView(), answer));
		assertFalse(question.isShowing());
	}

	/** The server knows exactly these tokens, each for the app's user on Android. */
	private void assertDevices(String... tokens) {
		JsonElement stored = server.stored("devices");
		JsonArray devices = stored == null ? new JsonArray() : stored.getAsJsonArray();
		assertEquals(tokens.length, devices.size());
		for (int i = 0; i < tokens.length; i++) {
			assertEquals(tokens[i], devices.get(i).getAsJsonObject().get("device_token").getAsString());
			assertEquals(USER_ID, devices.get(i).getAsJsonObject().get("userid").getAsString());
			assertEquals("Android", devices.get(i).getAsJsonObject().get("platform").getAsString());
		}
	}
}

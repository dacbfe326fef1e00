package com.zentetix.framework;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;

import com.flurry.android.FlurryAgent;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.text.WordUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Static helpers.
 */
public class Utils {

	private static final String REGISTER_DEVICE_URL = "http://api.builder.example/v2/registerdevice.php";

	/** True for null or "". */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/** True for a string of at least one character. */
	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	/** The app's versionCode (also the database version), 1 when it cannot be read. */
	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.logD(Utils.class.getSimpleName(), e);
			return 1;
		}
	}

	public static boolean haveNetConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static float getDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	/** True when the device has an NFC adapter. */
	public static boolean haveNFC(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)
				&& NfcAdapter.getDefaultAdapter(context) != null;
	}

	/** Closes the cursor if it is open. */
	public static void manageCursor(Cursor cursor) {
		if (cursor != null && !cursor.isClosed())
			cursor.close();
	}

	/**
	 * All rows of the cursor, from the first whatever its position, as column -> value maps
	 * (NULL columns left out). The cursor is closed.
	 */
	public static CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseDataFromCursor(Cursor cursor) {
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> rows = converter(cursor);
		manageCursor(cursor);
		return rows;
	}

	/**
	 * All rows of the cursor, from the first whatever its position, as column -> value maps
	 * (NULL columns left out). The cursor stays open.
	 */
	public static CopyOnWriteArrayList<ConcurrentHashMap<String, String>> converter(Cursor cursor) {
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> rows = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		cursor.moveToPosition(-1);
		while (cursor.moveToNext()) {
			ConcurrentHashMap<String, String> row = new ConcurrentHashMap<String, String>();
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				String value = cursor.getString(i);
				if (value != null)
					row.put(cursor.getColumnName(i), value);
			}
			rows.add(row);
		}
		return rows;
	}

	/** The stream's content as UTF-8 text, null if it cannot be read. */
	public static String inputStreamToString(InputStream is) {
		try {
			return IOUtils.toString(is, "UTF-8");
		} catch (IOException e) {
			Logger.logD(Utils.class.getSimpleName(), e);
			return null;
		}
	}

	/** Currency code of the device's locale, "" when the locale has none. */
	public static String getCurrencyCode(Context context) {
		Currency currency = getCurrency(context);
		return currency == null ? "" : currency.getCurrencyCode();
	}

	/** Currency symbol of the device's locale, "" when the locale has none. */
	public static String getCurrencySymbol(Context context) {
		Currency currency = getCurrency(context);
		return currency == null ? "" : currency.getSymbol(getLocale(context));
	}

	/**
	 * The amount formatted in the given currency for the device's locale, under key
	 * "symboled_currency" (e.g. "$12.50"). Empty map when code or value cannot be read.
	 */
	public static HashMap<String, String> getFormattedCurrencyByCode(Context context, String code, String value) {
		HashMap<String, String> result = new HashMap<String, String>();
		try {
			NumberFormat format = NumberFormat.getCurrencyInstance(getLocale(context));
			format.setCurrency(Currency.getInstance(code.trim().toUpperCase(Locale.US)));
			result.put("symboled_currency", format.format(Double.parseDouble(value.trim())));
		} catch (RuntimeException e) {
			Logger.logD(Utils.class.getSimpleName(), e);
		}
		return result;
	}

	/** "latest news" gives "Latest News". */
	public static String capitalizeFirstLetters(String text) {
		return WordUtils.capitalize(text);
	}

	/** Parses a color of the settings (see ColorParser). */
	public static int parseColorFromString(String color) {
		return ColorParser.parseColor(color);
	}

	/** Background of a button: pressedColor when pressed, focused or selected, else normalColor. */
	public static StateListDrawable getButtonStateDrawable(int normalColor, int pressedColor) {
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(pressedColor));
		drawable.addState(new int[] { android.R.attr.state_focused }, new ColorDrawable(pressedColor));
		drawable.addState(new int[] { android.R.attr.state_selected }, new ColorDrawable(pressedColor));
		drawable.addState(new int[] {}, new ColorDrawable(normalColor));
		return drawable;
	}

	/**
	 * Fully qualified name of the list activity of a category component, null for an unknown one.
	 */
	public static String getActivityByComponent(String component) {
		String activity = null;
		if ("news".equalsIgnoreCase(component))
			activity = "NewsListActivity";
		else if ("events".equalsIgnoreCase(component))
			activity = "EventsListActivity";
		else if ("products".equalsIgnoreCase(component))
			activity = "ProductsListActivity";
		else if ("ecommerce_products".equalsIgnoreCase(component))
			activity = "EComProductsListActivity";
		else if ("locations".equalsIgnoreCase(component))
			activity = "LocationsListActivity";
		else if ("poi".equalsIgnoreCase(component))
			activity = "LocationsPOIsListActivity";
		else if ("staffs".equalsIgnoreCase(component))
			activity = "StaffsListActivity";
		else if ("services".equalsIgnoreCase(component))
			activity = "ServicesListActivity";
		else if ("videos".equalsIgnoreCase(component))
			activity = "VideosListActivity";
		else if ("photogalleries".equalsIgnoreCase(component))
			activity = "PhotoGalleriesListActivity";
		return activity == null ? null : ClassUtils.getActivityPath(activity);
	}

	/**
	 * True when a push's controller (section) is the tab's controller (className) or its detail,
	 * e.g. "NewsListActivity" and "NewsDetailActivity", "EventsListActivity" and
	 * "EventDetailActivity".
	 */
	public static boolean isEqualsControllerDetail(String className, String section) {
		if (className.equalsIgnoreCase(section))
			return true;
		String list = className.replace("ListActivity", "");
		String detail = section.replace("DetailActivity", "");
		return list.equalsIgnoreCase(detail) || list.equalsIgnoreCase(detail + "s");
	}

	/** Starts the analytics session of the screen (ended by FlurryAgent.onEndSession). */
	public static void registerFlurryAgent(Context context) {
		FlurryAgent.onStartSession(context);
	}

	/**
	 * Sends the device's push registration id to the app server (network; call off the UI
	 * thread).
	 */
	public static void register(Context context, String userId, String regId) {
		try {
			String url = REGISTER_DEVICE_URL + "?userid=" + URLEncoder.encode(userId, "UTF-8")
					+ "&device_token=" + URLEncoder.encode(regId, "UTF-8") + "&platform=Android";
			AsyncTask.httpGet(url);
		} catch (UnsupportedEncodingException e) {
			Logger.logD(Utils.class.getSimpleName(), e);
		}
	}

	private static Locale getLocale(Context context) {
		return context.getResources().getConfiguration().locale;
	}

	private static Currency getCurrency(Context context) {
		try {
			return Currency.getInstance(getLocale(context));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}

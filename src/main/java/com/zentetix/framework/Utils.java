package com.zentetix.framework;

import android.widget.TextView;
import android.view.inputmethod.InputMethodManager;
import android.view.View;
import android.util.Patterns;
import android.os.Build;
import android.graphics.Color;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.app.Activity;
import android.os.Bundle;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;

import com.flurry.android.FlurryAgent;
import com.google.gson.internal.LinkedTreeMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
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

	/** "latest news" gives "Latest news" (null stays null). */
	public static String capitalizeFirstLetter(String text) {
		return StringUtils.capitalize(text);
	}

	/** A link without a scheme gets "http://", e.g. "www.a.com" gives "http://www.a.com". */
	public static String urlBuilder(String url) {
		if (url == null)
			return null;
		url = url.trim();
		if (!url.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*") || url.matches("^[a-zA-Z][a-zA-Z0-9-]*(\\.[a-zA-Z0-9-]+)+:\\d{1,5}([/?#].*)?"))
			url = "http://" + url;
		return url;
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
	 * @return the device's push registration id (stored when the push registration succeeded), ""
	 *         when there is none
	 */
	public static String getDeviceTocken(Context context) {
		return AppPreference.getInstance(context).getString("device_token");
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

	/**
	 * Tells the app server that the device's push registration id is no longer valid
	 * (registerdevice.php with action=unregister; network, call off the UI thread) and forgets the
	 * stored id.
	 */
	public static void unregister(Context context, String regId) {
		try {
			String userId = MainApplication.getResourceDescriptor() != null ? MainApplication.getResourceDescriptor().getUser_id()
					: IPConstants.app_settings.get("userid");
			String url = REGISTER_DEVICE_URL + "?userid=" + URLEncoder.encode(String.valueOf(userId), "UTF-8")
					+ "&device_token=" + URLEncoder.encode(String.valueOf(regId), "UTF-8") + "&platform=Android&action=unregister";
			AsyncTask.httpGet(url);
		} catch (UnsupportedEncodingException e) {
			Logger.logD(Utils.class.getSimpleName(), e);
		}
		AppPreference.getInstance(context).putString("device_token", "");
	}

	/** Width of the display in px. */
	public static int getDisplayWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/** Height of the display in px. */
	public static int getDisplayHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * The HTML character reference of an icon-font glyph code, for Html.fromHtml: "f041" gives
	 * "&amp;#xf041;". Null gives "".
	 */
	public static String getIconCharacter(String glyphHex) {
		if (glyphHex == null)
			return "";
		return "&#x" + glyphHex.trim() + ";";
	}

	/** Same as {@link #getIconCharacter(String)} (the event labels' icon_char). */
	public static String getIconChar(String glyphHex) {
		return getIconCharacter(glyphHex);
	}

	/**
	 * Major OpenGL ES version the device declares (system feature without a name); 1 when it
	 * declares none.
	 */
	public static int getVersionFromPackageManager(Context context) {
		android.content.pm.FeatureInfo[] features = context.getPackageManager().getSystemAvailableFeatures();
		if (features != null) {
			for (android.content.pm.FeatureInfo feature : features) {
				if (feature.name == null) {
					if (feature.reqGlEsVersion != android.content.pm.FeatureInfo.GL_ES_VERSION_UNDEFINED)
						return (feature.reqGlEsVersion & 0xffff0000) >> 16;
					return 1;
				}
			}
		}
		return 1;
	}

	/** Hides the soft keyboard from the activity's focused view, if any. */
	public static void hideSoftKeyboard(Activity activity) {
		if (activity == null)
			return;
		android.view.View focused = activity.getCurrentFocus();
		if (focused != null) {
			android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
		}
	}

	/** True when the screen is large or extra large (tablet layouts). */
	public static boolean isTablet(Activity activity) {
		int size = activity.getResources().getConfiguration().screenLayout
				& android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/** px to dp for the display's density, e.g. 100 px at density 2.0 gives 50. */
	public static int pxToDP(int px, Context context) {
		return Math.round(px / getDensity(context));
	}

	/** True for a non-empty string of digits only; false for null. */
	public static boolean isNumericString(String s) {
		return s != null && s.matches("\\d+");
	}

	/**
	 * An Integer, Double, Float (truncated) or numeric String as int; 0 for anything else.
	 */
	public static int parseValueToInt(Object value) {
		if (value instanceof Number)
			return ((Number) value).intValue();
		if (value instanceof String) {
			try {
				return (int) Double.parseDouble(((String) value).trim());
			} catch (NumberFormatException e) {
				Logger.logD(Utils.class.getSimpleName(), e);
			}
		}
		return 0;
	}

	/** The activity's intent extras as a map (empty without extras). */
	public static HashMap<String, Object> getIntentValues(Activity activity) {
		HashMap<String, Object> values = new HashMap<String, Object>();
		Bundle extras = activity.getIntent() == null ? null : activity.getIntent().getExtras();
		if (extras != null)
			for (String key : extras.keySet())
				values.put(key, extras.get(key));
		return values;
	}

	/** Shallow copy of a Gson map into a HashMap; empty for null. */
	public static HashMap<String, Object> parseLinkedTreeMapToHashMap(LinkedTreeMap map) {
		HashMap<String, Object> ret = new HashMap<String, Object>();
		if (map != null)
			ret.putAll(map);
		return ret;
	}

	/** Shallow copy of a HashMap into a Gson map; empty for null. */
	public static LinkedTreeMap<String, Object> parseHashMapToLinkedTreeMap(HashMap<String, Object> map) {
		LinkedTreeMap<String, Object> ret = new LinkedTreeMap<String, Object>();
		if (map != null)
			ret.putAll(map);
		return ret;
	}

	/** One Gson object (e.g. an answer's single "data" object) as a one-row list (see rowOf). */
	public static CopyOnWriteArrayList<ConcurrentHashMap<String, String>> hashmapToCOWAL(
			HashMap<String, Object> map) {
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> rows = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		if (map != null)
			rows.add(rowOf(map));
		return rows;
	}

	/** Gson objects (e.g. an answer's "data" array) as rows of strings (see rowOf). */
	public static CopyOnWriteArrayList<ConcurrentHashMap<String, String>> hashmapToCOWAL(
			LinkedTreeMap[] maps) {
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> rows = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		if (maps != null)
			for (LinkedTreeMap map : maps)
				if (map != null)
					rows.add(rowOf(map));
		return rows;
	}

	/**
	 * A Gson object as a row of strings: a whole number is written without decimals (Gson reads
	 * every number as a double, 12 as 12.0), a nested object or array as its JSON, null as "".
	 */
	private static ConcurrentHashMap<String, String> rowOf(Map<?, ?> map) {
		ConcurrentHashMap<String, String> row = new ConcurrentHashMap<String, String>();
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			if (entry.getKey() == null)
				continue;
			Object value = entry.getValue();
			String text;
			if (value == null) {
				text = "";
			} else if (value instanceof Double && ((Double) value) == Math.rint((Double) value)
					&& !((Double) value).isInfinite() && Math.abs((Double) value) < 1e15) {
				text = String.valueOf(((Double) value).longValue());
			} else if (value instanceof Map || value instanceof List) {
				text = new com.google.gson.Gson().toJson(value);
			} else {
				text = String.valueOf(value);
			}
			row.put(String.valueOf(entry.getKey()), text);
		}
		return row;
	}

	/**
	 * The "rules" object of the style item whose "id" is uid, from styles shaped as
	 * [{"items":[{"id":"2","rules":{"#":{...},"tag":{...}}}]}]; null when none matches.
	 */
	public static LinkedTreeMap getStyleRulesById(String uid, HashMap[] styles) {
		if (styles == null || uid == null)
			return null;
		for (HashMap group : styles) {
			Object items = group == null ? null : group.get("items");
			if (!(items instanceof List))
				continue;
			for (Object item : (List) items) {
				if (item instanceof Map && uid.equalsIgnoreCase(String.valueOf(((Map) item).get("id")))) {
					Object rules = ((Map) item).get("rules");
					if (rules instanceof LinkedTreeMap)
						return (LinkedTreeMap) rules;
				}
			}
		}
		return null;
	}

	public static Locale getLocale(Context context) {
		return context.getResources().getConfiguration().locale;
	}

	private static Currency getCurrency(Context context) {
		try {
			return Currency.getInstance(getLocale(context));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** The device's language as an ISO 639 code, e.g. "en". */
	public static String getLanguageCode(Context context) {
		return getLocale(context).getLanguage();
	}

	/**
	 * Background of a form field: white, rounded, with a border in color. state "onFocus" or
	 * "onError" draws the border twice as wide as the plain one ("").
	 */
	public static void onDrawBoarder(View view, int color, String state) {
		float density = view.getResources().getDisplayMetrics().density;
		int width = Math.round(density * ("onFocus".equals(state) || "onError".equals(state) ? 2 : 1));
		view.setBackgroundDrawable(CustomGradientDrawable.getShapedDrawable(4 * density, Color.WHITE, color, width, null));
	}

	/** Two digits: 5 gives "05", 12 gives "12". */
	public static String pad(int value) {
		return String.format(Locale.US, "%02d", value);
	}

	/** The Android API level the app runs on. */
	public static int getAPILevel() {
		return Build.VERSION.SDK_INT;
	}

	/** True for a well-formed e-mail address. */
	public static boolean isEmailValid(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/** Gives textView a rounded background (radius and border width in px). */
	public static void drawRoundedView(TextView textView, int radius, int fill, int border, int borderWidth) {
		textView.setBackgroundDrawable(CustomGradientDrawable.getShapedDrawable(radius, fill, border, borderWidth, null));
	}
}

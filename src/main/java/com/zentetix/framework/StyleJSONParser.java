package com.zentetix.framework;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Reads the button/shape styles that app settings hold as JSON, e.g.
 * <pre>{"bgcolor":["ffffff","e7e7e7"], "selected_bgcolor":["e7e7e7"], "border_color":"cccccc",
 *  "border_width":"1", "border_radius":"6", "font_color":"333333", "font_size":"15",
 *  "font_family":"x.ttf", "icon_font_color":"333333", "icon_font_size":"18",
 *  "icon_bgcolor":["ffffff"], "icon_border_color":"cccccc", "icon_border_width":"1",
 *  "icon_border_radius":"20"}</pre>
 * Colour lists (bgcolor, selected_bgcolor, icon_bgcolor) are JSON arrays of colours (a gradient
 * from top to bottom when several), every other value a string.
 */
public class StyleJSONParser {

	/**
	 * Button background from a style JSON: bgcolor normally, selected_bgcolor while pressed (bgcolor
	 * again when it has none), with the style's border and radius. null for an empty or invalid
	 * style.
	 */
	public static Drawable getButtonStyle(String json) {
		HashMap<String, Object> style = parseStyle(json);
		if (style.isEmpty())
			return null;
		try {
			GradientDrawable normal = getShape(style, "bgcolor");
			GradientDrawable pressed = style.containsKey("selected_bgcolor") ? getShape(style,
					"selected_bgcolor") : getShape(style, "bgcolor");
			StateListDrawable states = new StateListDrawable();
			// the first matching state wins, so the catch-all goes last
			states.addState(new int[] { android.R.attr.state_pressed }, pressed);
			states.addState(new int[] {}, normal);
			return states;
		} catch (RuntimeException e) {
			Logger.logD(StyleJSONParser.class.getSimpleName(), e);
			return null;
		}
	}

	/**
	 * Plain shape (bgcolor, border, radius) from a style JSON, or a plain rectangle when the value
	 * is a single hex colour ("175a91") rather than JSON. null for an empty or invalid value.
	 */
	public static Drawable parseJSONShape(String json) {
		if (TextUtils.isEmpty(json))
			return null;
		try {
			if (json.trim().matches("#?[0-9a-fA-F]{3,8}")) {
				ArrayList<String> color = new ArrayList<String>();
				color.add(json.trim());
				return CustomGradientDrawable.getShapedDrawable(GradientDrawable.RECTANGLE, null,
						color, CustomGradientDrawable.TOP_BOTTOM, null, null, null);
			}
			HashMap<String, Object> style = parseStyle(json);
			if (style.isEmpty())
				return null;
			return getShape(style, "bgcolor");
		} catch (RuntimeException e) {
			Logger.logD(StyleJSONParser.class.getSimpleName(), e);
			return null;
		}
	}

	/**
	 * Style of the app setting defaultKey, with the entries of the setting componentKey (may be
	 * null) replacing those of the default. Missing settings give an empty map.
	 */
	public static HashMap<String, Object> getButtonStyleMap(String defaultKey, String componentKey) {
		HashMap<String, Object> style = new HashMap<String, Object>();
		if (IPConstants.app_settings == null)
			return style;
		if (defaultKey != null) {
			style.putAll(parseStyle(IPConstants.app_settings.get(defaultKey)));
		}
		if (componentKey != null) {
			style.putAll(parseStyle(IPConstants.app_settings.get(componentKey)));
		}
		return style;
	}

	/** A style JSON as a StyleModel (Gson). */
	public static StyleModel getButtonStyleMap(String json) {
		return new Gson().fromJson(json, StyleModel.class);
	}

	private static GradientDrawable getShape(HashMap<String, Object> style, String colorsKey) {
		@SuppressWarnings("unchecked")
		ArrayList<String> colors = (ArrayList<String>) style.get(colorsKey);
		return CustomGradientDrawable.getShapedDrawable(GradientDrawable.RECTANGLE,
				style.get("border_radius"), colors, CustomGradientDrawable.TOP_BOTTOM,
				style.get("border_color"), style.get("border_width"), null);
	}

	/**
	 * JSON object to map: arrays become ArrayList<String>, every other value its string. Empty or
	 * invalid JSON gives an empty map.
	 */
	private static HashMap<String, Object> parseStyle(String json) {
		HashMap<String, Object> style = new HashMap<String, Object>();
		if (TextUtils.isEmpty(json))
			return style;
		try {
			JSONObject object = new JSONObject(json);
			Iterator<?> keys = object.keys();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				JSONArray array = object.optJSONArray(key);
				if (array != null) {
					ArrayList<String> values = new ArrayList<String>();
					for (int i = 0; i < array.length(); i++) {
						values.add(array.optString(i));
					}
					style.put(key, values);
				} else {
					style.put(key, object.optString(key));
				}
			}
		} catch (JSONException e) {
			Logger.logD(StyleJSONParser.class.getSimpleName(), e);
		}
		return style;
	}

	/**
	 * The style JSON of the app setting key as a map of strings (a colour list gives its JSON
	 * text). A missing or invalid setting gives an empty map.
	 */
	public static HashMap<String, String> getStyleMap(String key) {
		HashMap<String, String> map = new HashMap<String, String>();
		String json = IPConstants.app_settings == null ? null : IPConstants.app_settings.get(key);
		if (TextUtils.isEmpty(json))
			return map;
		try {
			JSONObject object = new JSONObject(json);
			Iterator<?> keys = object.keys();
			while (keys.hasNext()) {
				String name = (String) keys.next();
				map.put(name, object.optString(name));
			}
		} catch (JSONException e) {
			Logger.logD(StyleJSONParser.class.getSimpleName(), e);
		}
		return map;
	}
}

package com.zentetix.framework;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Looks up the address of a position with a geocoding web request (its URL, with the latlng). The
 * request starts at construction, in the background; {@link #getAddress()} gives the answer once
 * it has come.
 */
public class ReverseGeoCoder {

	private volatile String address;

	public ReverseGeoCoder(final String url) {
		Thread lookup = new Thread(new Runnable() {
			@Override
			public void run() {
				address = parseAddress(AsyncTask.httpGet(url));
			}
		}, "ReverseGeoCoder");
		lookup.setDaemon(true);
		lookup.start();
	}

	/**
	 * @return the formatted address of the first result, or null while the answer has not come or
	 *         when there is none
	 */
	public String getAddress() {
		return address;
	}

	/**
	 * Answer: {"status":"OK","results":[{"formatted_address":...},...]}.
	 */
	private static String parseAddress(byte[] body) {
		if (body == null)
			return null;
		try {
			JSONObject answer = new JSONObject(new String(body, "UTF-8"));
			if (!"OK".equalsIgnoreCase(answer.optString("status")))
				return null;
			JSONArray results = answer.optJSONArray("results");
			if (results == null || results.length() == 0)
				return null;
			String formatted = results.getJSONObject(0).optString("formatted_address");
			return Utils.isNotEmpty(formatted) ? formatted : null;
		} catch (Exception e) {
			Logger.logD(ReverseGeoCoder.class.getSimpleName(), e);
			return null;
		}
	}
}

package com.zentetix.framework;

import android.content.Context;

import com.google.gson.Gson;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Loads the app settings: prepares the stores, reads the bundled resource descriptor, then asks
 * the server for what changed since the last update and saves it (settings, deleted settings,
 * controllers, beacons, in4u flag, setting images). Finally fills {@link IPConstants#app_settings}.
 * <p>
 * Works from an activity or a service: the listeners get onPreExecute() on the caller's thread,
 * the settings callbacks and onError() from the background, onPostExecute() last on the UI thread.
 * </p>
 */
public class SettingsTaskLoader {

	private static final String TAG = SettingsTaskLoader.class.getSimpleName();
	private static final String RESOURCE_DESCRIPTOR = "resources_descriptor.json";

	private Context mContext;
	private BaseAsyncTask.OnBaseAsyncTaskListener mListener;
	private OnSettingsListener mSettingsListener;

	public interface OnSettingsListener {

		/** The settings are in {@link IPConstants#app_settings}. */
		void onSettingsLoadinComplete();

		/** The resource descriptor is in {@link MainApplication}. */
		void onResourcesDescriptorLoaded();
	}

	public SettingsTaskLoader(Context context, BaseAsyncTask.OnBaseAsyncTaskListener listener, OnSettingsListener settingsListener) {
		mContext = context.getApplicationContext();
		mListener = listener;
		mSettingsListener = settingsListener;
	}

	public void run() {
		mListener.onPreExecute();

		new android.os.AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				load();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				mListener.onPostExecute();
			}
		}.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void load() {
		try {
			SettingsManager.createInstance(mContext);
			SQLiteHelper.getInstance(mContext);

			if (MainApplication.getResourceDescriptor() == null) {
				ResourceDescriptor descriptor = (ResourceDescriptor) JSONParser.getInstance().parse(
						mContext.getAssets().open(RESOURCE_DESCRIPTOR), ResourceDescriptor.class);
				MainApplication.setResourceDescriptor(descriptor);
				mSettingsListener.onResourcesDescriptorLoaded();
			}

			if (Utils.haveNetConnection(mContext) && !update())
				mListener.onError();
		} catch (Exception e) {
			Logger.logD(TAG, e);
			mListener.onError();
		}

		SettingsManager settings = SettingsManager.getInstance();
		if (settings != null) {
			HashMap<String, String> saved = settings.getAllSavedSettings();
			if (saved != null && saved.size() > 0) {
				IPConstants.app_settings = saved;
				mSettingsListener.onSettingsLoadinComplete();
			}
		}
	}

	/**
	 * Fetches and stores the settings changed since the last update.
	 *
	 * @return false when the answer is missing or unreadable
	 */
	private boolean update() throws Exception {
		SettingsManager settings = SettingsManager.getInstance();
		String userId = MainApplication.getResourceDescriptor().getUser_id();
		String url = UrlsFactory.getSettingsUpdateUrl(userId, settings.getLastUpdate(),
				String.valueOf(Utils.getDensity(mContext)), String.valueOf(Utils.getVersionCode(mContext)));
		Logger.logD(TAG, "URL CALLED: " + url);

		byte[] body = AsyncTask.httpGet(url);
		if (body == null)
			return false;
		JSONObject json = new JSONObject(new String(body, "UTF-8"));
		long timestamp = json.getLong("timestamp");

		// settings: [{key, value, type}]
		ArrayList<Hashtable<String, String>> changed = new ArrayList<Hashtable<String, String>>();
		JSONArray items = json.optJSONArray("settings");
		for (int i = 0; items != null && i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			Hashtable<String, String> entry = new Hashtable<String, String>();
			entry.put("key", item.optString("key"));
			entry.put("value", item.optString("value"));
			entry.put("type", item.optString("type"));
			changed.add(entry);
		}
		settings.saveAllSettings(changed);

		// deleted_settings: [key]
		JSONArray deleted = json.optJSONArray("deleted_settings");
		HashMap<String, String> deletedKeys = new HashMap<String, String>();
		for (int i = 0; deleted != null && i < deleted.length(); i++)
			deletedKeys.put(deleted.getString(i), deleted.getString(i));
		settings.removeDeletedSettings(deletedKeys);

		// controllers: the whole list when something changed, else empty (keep the stored ones)
		HashMap<String, Object>[] controllers = toStringMaps(json.optJSONArray("controllers"));
		if (controllers.length > 0) {
			settings.deleteControllers();
			settings.saveControllers(controllers);
		}

		JSONArray beacons = json.optJSONArray("beacons");
		if (beacons != null)
			settings.saveBeacons(new Gson().fromJson(beacons.toString(), HashMap[].class));

		JSONObject booking = json.optJSONObject("booking_settings");
		if (booking != null && booking.has("in4u_integration"))
			settings.set_in4you(booking.optString("in4u_integration"));

		downloadImages(settings, userId);

		settings.setLastUpdate(timestamp);
		settings.setFirstLastUpdate(true);
		return true;
	}

	/**
	 * Each object becomes a map of its values as strings (the controllers table takes strings).
	 */
	@SuppressWarnings("unchecked")
	private static HashMap<String, Object>[] toStringMaps(JSONArray array) throws Exception {
		int count = array == null ? 0 : array.length();
		HashMap<String, Object>[] maps = new HashMap[count];
		for (int i = 0; i < count; i++) {
			JSONObject object = array.getJSONObject(i);
			HashMap<String, Object> map = new HashMap<String, Object>();
			Iterator<?> keys = object.keys();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				map.put(key, object.optString(key));
			}
			maps[i] = map;
		}
		return maps;
	}

	/**
	 * Downloads, as stored on the CDN (0x0), every image setting whose file is not in the image
	 * dir yet. A failed image is tried again on the next load.
	 */
	private void downloadImages(SettingsManager settings, String userId) {
		File dir = new File(PathManager.getInstance(mContext).getImgDir());
		String cdn = settings.get("base_cdn");
		for (Map.Entry<String, String> setting : settings.getAllSavedSettings().entrySet()) {
			if (!"image".equals(settings.getSettingType(setting.getKey())))
				continue;
			File file = new File(dir, setting.getValue());
			if (file.exists())
				continue;
			byte[] image = AsyncTask.httpGet(cdn + userId + "/0x0/" + setting.getValue());
			if (image == null)
				continue;
			try {
				FileUtils.writeByteArrayToFile(file, image);
			} catch (Exception e) {
				Logger.logD(TAG, e);
				file.delete();
			}
		}
	}
}

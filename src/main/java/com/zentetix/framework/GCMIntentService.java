/*
 * Receives push messages through the Google Cloud Messaging client library and turns them into
 * status-bar notifications that open AppSplashActivity. Registration ids are saved in preferences
 * and passed to Utils together with the current user. Each message goes through
 * prepareNotification, which first makes sure app settings are loaded. When they are empty, the
 * message is parked in lastNotification and a SettingsTaskLoader is started with this service as
 * its listener; onSettingsLoadinComplete then replays the parked message. generateNotification is
 * static and relies on the static context, the random generator and the cached icon id.
 */
package com.zentetix.framework;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import java.util.Iterator;
import java.util.Random;
import java.util.Set;

public class GCMIntentService extends GCMBaseIntentService implements
		IPush, BaseAsyncTask.OnBaseAsyncTaskListener,com.zentetix.framework.SettingsTaskLoader.OnSettingsListener {

	private Intent lastNotification;
	private SQLiteHelper mDatabaseHelper;
	private static int notificationIconRes = 0;
	/**
	 * Static so the static generateNotification and getIconRes can reach it; it holds the most
	 * recently constructed service instance.
	 */
	private static Context context;
	private static Random random ;
	
	public GCMIntentService() {
		// The sender id string is handed to the base class, which uses it for registration.
		super("YOUR_GCM_SENDER_ID");
		context = this;
		random = new Random();
	}
	
	
	@Override
	protected void onRegistered(Context context, String registrationId) {

		Logger.logD("GCMIntentService", "REG : " + registrationId);

		// The token is saved under "device_token" and then sent together with the user id taken
		// from the loaded app settings map.
		AppPreference.getInstance(context)
				.putString("device_token", registrationId);
		
		String userId = IPConstants.app_settings.get("userid");
		Utils.register(context, userId,registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {

		Logger.logD("GCMIntentService", "REG : " + registrationId);

		Utils.unregister(context,registrationId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {

		Logger.logD("GCMIntentService", "gcm onMessage " );
		prepareNotification(intent);
		
		
	}

	private void prepareNotification(Intent intent) {

		// A null intent, which onSettingsLoadinComplete passes when no message was parked, is only
		// logged with a stack trace.
		if(intent==null){
			
			try {
				throw new Exception("Intent null in prepareNotification");
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			
		}else{
			
			String message = intent.getExtras().getString("alert");
			Logger.logD("GCMIntentService", "gcm on prepareNitification message : " + message);
			Log.e("GCMBaseIntentService", "onMessage: " +  message );

			// A notification is shown only once checkDb finds app settings loaded; otherwise the
			// message waits for the settings loader.
			if (checkDb(this.context, intent) ) {
				Logger.logD("GCMIntentService", "gcm checkDb true " );
				generateNotification(this.context, intent);
			}
		}		
		
	}
	
	@Override
	protected void onDeletedMessages(Context context, int total) {

	}

	@Override
	public void onError(Context context, String errorId) {

		Logger.logD("GCMIntentService", "REG : " + errorId);

	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {

		return super.onRecoverableError(context, errorId);
	}

	private static void generateNotification(Context context,
			Intent pushIntent) {
		
		// Every extra is logged before use, which puts the raw push payload in the log.
		Bundle extra = pushIntent.getExtras();
		if(extra!=null){
			//Get Bundle keys
			Set<String> keys = extra.keySet();
			Iterator<String> it = keys.iterator();
			
			Log.e("Push", "Dumping Intent start");
			while (it.hasNext()) {
				String key = it.next();
				Log.e("push", "key : " + key + " value : "
						+ extra.get(key));
			}
			Log.e("Push", "Dumping Intent end");
		}

		Logger.logD("GCMIntentService",
				"gcm onGenerateNirification ");

		// Payload keys: "alert" is the text shown, "c", "id" and "section" are forwarded to the
		// splash activity, and "sound" names a raw resource.
		String message = extra.getString("alert");
		String section = extra.getString("c");
		String section_uniqueid = extra.getString("id");

		String section_type = extra.getString("section");

		String sound = extra.getString("sound");
		sound = (sound == null ? "" : extra.getString("sound"));
		// The extension is cut off so the name can match a raw resource: "chime.mp3" splits into
		// "chime" and "mp3" and becomes "chime". With more dots only the first part is kept, and a
		// name without a dot stays as it is.
		String[] arr = sound.split("\\.");
		if (arr != null && arr.length > 1)
			sound = arr[0];

		// A push without alert text produces no notification.
		if (message == null || message.length() == 0)
			return;

		long when = System.currentTimeMillis();

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// This legacy-constructor notification is used only in the pre-Honeycomb branch; the newer
		// branch replaces it with the builder result.
		Notification notification = new Notification(getIconRes(), message,
				when);
		String title = MainApplication.getResourceDescriptor().getApp_name();
		Intent notificationIntent = null;
		try {

			notificationIntent  = new Intent(context,AppSplashActivity.class);
			
			notificationIntent.putExtra("c", section);
			notificationIntent.putExtra("id", section_uniqueid);
			notificationIntent.putExtra("section", section_type);

			// A random id per message keeps each notification separate instead of replacing the
			// previous one. Used as the PendingIntent request code, it also stops one
			// notification's extras from overwriting another's; two equal random values would
			// still collide.
			int notificationId = random.nextInt();
			
			// set intent so it does not start a new activity below API 11; API 11+ starts a fresh task
			notificationIntent
					.setFlags(Utils.getAPILevel() < android.os.Build.VERSION_CODES.HONEYCOMB ? (Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP) : (Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TASK));

			PendingIntent intent = PendingIntent.getActivity(context,
					notificationId, notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			if (Utils.getAPILevel() < android.os.Build.VERSION_CODES.HONEYCOMB) {

				notification.setLatestEventInfo(context, title, message, intent);
				notification.flags |= Notification.FLAG_SHOW_LIGHTS;
				notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				int sound1 =0;
				// getIdentifier returns 0 when no raw resource has that name, including an empty
				// sound name, and the notification is then left without a sound.
				sound1 = context.getApplicationContext().getResources()
						.getIdentifier(sound, "raw", context.getPackageName());
				if (sound1 != 0) {
					notification.sound = PathManager
							.getInstance(context).getRawUri(sound1);
				}
				notificationManager.notify(notificationId, notification);
			} else {
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

				notification = builder.setContentIntent(intent)
						.setSmallIcon(getIconRes()).setTicker(title)
						.setWhen(System.currentTimeMillis())
						.setAutoCancel(true).setContentTitle(title)
						.setContentText(message).build();

				int sound1 = 0;
				sound1 = context.getApplicationContext().getResources()
						.getIdentifier(sound, "raw", context.getPackageName());
				if (sound1 != 0) {
					notification.sound = PathManager.getInstance(context).getRawUri(sound1); 
				}
				notificationManager.notify(notificationId, notification);
			}

		} catch (Exception e) {

			// Any failure while building or posting is only logged, so the push is dropped without
			// a notification.
			Logger.logD("GCMINTENTSERVICE",
					"onGenerateNotification class not found : " + e.getMessage());
		}
	}

	/**
	 * Returns true only when IPConstants.app_settings holds entries, and in that case records the
	 * current app version code under "dbversion". When settings are empty, it first saves the
	 * intent and runs the loader with this service as all three listeners; if they are still empty
	 * afterwards, it returns false.
	 */
	private boolean checkDb(Context context, Intent intent) {

		if (IPConstants.app_settings == null || IPConstants.app_settings.size() == 0) {

			lastNotification = intent;
			mDatabaseHelper = AppSettingsLoader.getAppLife(context);
			SettingsTaskLoader mLoader = new SettingsTaskLoader(this, this,	this);
			mLoader.run();
			Logger.logD("GCMINTENTSERVICE", "gcm app_settings is null");
		}

		// Falls back to the shared helper when the settings branch above did not set one.
		if (mDatabaseHelper == null)
			mDatabaseHelper = SQLiteHelper.getInstance(context);

		int version_code = Utils.getVersionCode(context);

		boolean ret = false;

		if (IPConstants.app_settings == null	|| IPConstants.app_settings.size() == 0) {
			try {
				throw new Exception("Settings null or empty");
			} catch (Exception e) {
				e.printStackTrace();
				ret = false;
			}

		} else {

				AppPreference.getInstance(context).putInt("dbversion",version_code);
				ret = true;

		}

		return ret;
	}

	private static int getIconRes() {

		Logger.logD("GCMINTENTSERVICE", "gcm notificationIconRes = " + notificationIconRes);
		// The lookup repeats until a nonzero id is found, so a missing "app_icon" drawable is
		// searched for again on every call and 0 is returned.
		if (notificationIconRes == 0 && context!=null) {
			notificationIconRes = context.getApplicationContext()
					.getResources()
					.getIdentifier("app_icon", "drawable", context.getPackageName());
			Logger.logD("GCMINTENTSERVICE", "gcm notificationIconRes = " + notificationIconRes);
		}
		return notificationIconRes;
	}

	@Override
	public void onError() {
		
	}

	@Override
	public void onPreExecute() {
		
	}

	@Override
	public void onPostExecute() {
		
	}

	@Override
	public void onSettingsLoadinComplete() {
		// Replays the message parked by checkDb and clears it so it is not shown twice; a null
		// here is handled by prepareNotification.
		prepareNotification(lastNotification);
		lastNotification = null;
	}

	@Override
	public void onResourcesDescriptorLoaded() {
		
	}
}

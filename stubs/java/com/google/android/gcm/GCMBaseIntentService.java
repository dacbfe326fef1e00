/*
 * Stand-in for the GCM client's GCMBaseIntentService (push, not rebuilt): an IntentService that
 * hands the standard GCM intents to its callbacks. The registration intent gives onRegistered or
 * onUnregistered (GCMRegistrar keeps the id, or drops it, first) or onError; a received message
 * gives onMessage, or onDeletedMessages when the server deleted pending messages. Nothing
 * delivers such intents here but whoever starts the service with them (a test). A recoverable
 * error is reported to onRecoverableError and not retried.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	/** Action of the registration result. */
	public static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
	/** Action of a received message. */
	public static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	/** Extras of the registration result. */
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String EXTRA_UNREGISTERED = "unregistered";
	public static final String EXTRA_ERROR = "error";
	/** The one error that is worth a retry. */
	public static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";
	/** Message type of the "deleted messages" notice, with the count in EXTRA_TOTAL_DELETED. */
	public static final String EXTRA_SPECIAL_MESSAGE = "message_type";
	public static final String VALUE_DELETED_MESSAGES = "deleted_messages";
	public static final String EXTRA_TOTAL_DELETED = "total_deleted";

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService-" + (senderIds.length > 0 ? senderIds[0] : ""));
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected void onDeletedMessages(Context context, int total) {
	}

	/**
	 * Called for ERROR_SERVICE_NOT_AVAILABLE.
	 *
	 * @return true to let the registration be retried (the default)
	 */
	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action)) {
			String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
			String error = intent.getStringExtra(EXTRA_ERROR);
			String unregistered = intent.getStringExtra(EXTRA_UNREGISTERED);
			if (registrationId != null) {
				GCMRegistrar.setRegistrationId(context, registrationId);
				onRegistered(context, registrationId);
			} else if (unregistered != null) {
				GCMRegistrar.setRegistrationId(context, "");
				onUnregistered(context, unregistered);
			} else if (ERROR_SERVICE_NOT_AVAILABLE.equals(error))
				onRecoverableError(context, error); // no retry here: push is not rebuilt
			else if (error != null)
				onError(context, error);
		} else if (INTENT_FROM_GCM_MESSAGE.equals(action)) {
			if (VALUE_DELETED_MESSAGES.equals(intent.getStringExtra(EXTRA_SPECIAL_MESSAGE))) {
				String total = intent.getStringExtra(EXTRA_TOTAL_DELETED);
				int count = 0;
				try {
					count = total == null ? 0 : Integer.parseInt(total);
				} catch (NumberFormatException e) {
					count = 0;
				}
				onDeletedMessages(context, count);
			} else {
				onMessage(context, intent);
			}
		}
	}
}

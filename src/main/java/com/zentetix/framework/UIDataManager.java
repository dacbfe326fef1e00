package com.zentetix.framework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Opens an app screen from outside data (e.g. the text of an NFC tag): the text names a controller
 * (its android_controller).
 */
public class UIDataManager {

	private static final int ERROR_NO_DATA = 1;
	private static final int ERROR_NO_CONTROLLER = 2;

	private Context mContext;
	private OnUIDataManagerListener mListener;

	public interface OnUIDataManagerListener {
		void onError(int error_code, String error_message);
	}

	public UIDataManager(Context context) {
		mContext = context;
	}

	public void setOnUIDataManagerListener(OnUIDataManagerListener listener) {
		mListener = listener;
	}

	/**
	 * Opens the controller named by data, else reports the error to the listener.
	 */
	public void showController(String data) {
		if (data == null || data.trim().length() == 0) {
			error(ERROR_NO_DATA, "no controller given");
			return;
		}
		data = data.trim();

		Intent intent = NavigationFactory.getIntentByName(mContext, data);
		if (intent == null) {
			error(ERROR_NO_CONTROLLER, "no controller " + data);
			return;
		}

		if (UIServiceBaseActivity.uiServiceBounded) {
			UIServiceBaseActivity.uiservice.launchActivity(intent);
		} else {
			if (!(mContext instanceof Activity))
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		}
	}

	private void error(int code, String message) {
		Logger.logE(UIDataManager.class.getSimpleName(), message);
		if (mListener != null)
			mListener.onError(code, message);
	}
}

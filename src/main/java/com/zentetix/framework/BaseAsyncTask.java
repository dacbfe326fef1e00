package com.zentetix.framework;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What every framework task offers, whatever its type parameters: the URL it requests and the
 * hand-over of the parsed rows to the screen. Kept apart from {@link AsyncTask} so that the
 * signatures stay the same for tasks written as a raw {@code extends AsyncTask}.
 */
public interface BaseAsyncTask {

	/**
	 * @return the URL the task is run with
	 */
	String setupRequest();

	/**
	 * Shows the rows parsed in the background. Called by the tasks themselves on the UI thread.
	 */
	void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result);

	/**
	 * Follows a task that is not bound to a screen (e.g. the settings loader).
	 */
	public interface OnBaseAsyncTaskListener {

		/** Called before the work starts, on the caller's thread. */
		void onPreExecute();

		/** Called last, on the UI thread, whatever the outcome. */
		void onPostExecute();

		/** Called when the work failed. */
		void onError();
	}
}

/*
 * Declares what a screen gives the framework: building its content view, device size, network
 * checks with offline notices and dialogs, and turning a Cursor or JSON text into rows of string
 * maps.
 */
package com.zentetix.framework;

import android.database.Cursor;
import android.view.View;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An app screen: its content, device facts, connection notices and data parsing.
 */
public interface IAppView {

	void onCreateContentView();

	View setContentView(int resource, int resid);

	int getDeviceWidth();

	int getDeviceHeight();

	boolean haveNetConnection();

	void showOfflineToast();

	void showOfflineToast3();

	void showAlertDialog();

	void showAlertDialog2();

	void showAlertBoxForWIFI();

	/**
	 * These rows have the same type that IList.populateListView takes, so converted data can feed
	 * a list screen.
	 */
	CopyOnWriteArrayList<ConcurrentHashMap<String, String>> converter(Cursor cursor);

	CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseJSON(String json);

	CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseDetailJSON(String json);

	void Log(String message);
}

package com.zentetix.framework;

import android.database.Cursor;

/**
 * Queries over the database helper that the list screens use for their category popups.
 */
public class DBHelperExtended {

	/**
	 * @return the distinct categories of the stored locations (column 0 = category)
	 */
	public static Cursor getLocationsCategory(SQLiteHelper db) {
		return db.getLocationsCategory();
	}
}

package com.zentetix.framework;

import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Builds the SELECT statements of SQLiteHelper. Without a field list every column is selected
 * along with "id as _id" (for cursor adapters).
 */
public class QueryFactory {

	public static final String TABLE_NAME_EVENTS = "app_events";
	public static final String TABLE_NAME_NEWS = "app_news";
	public static final String TABLE_NAME_LOCATIONS = "app_locations";
	public static final String TABLE_NAME_POI = "app_points_of_interest";
	public static final String TABLE_NAME_STAFF = "app_staffs";
	public static final String TABLE_NAME_SERVICES = "app_services";
	/** The videos of the video galleries (VideosListActivity and VideoDetailActivity write it). */
	public static final String TABLE_NAME_VIDEO_GALLERIES = "app_videosgallery";
	public static final String TABLE_NAME_ACTIVITIES_PLANNING = "app_activities_planning";
	public static final String TABLE_NAME_VOUCHERS_USERS = "app_user_vouchers";
	public static final String TABLE_NAME_CONTROLLERS = "app_controllers";
	public static final String TABLE_NAME_PRODUCTS = "app_products";
	public static final String TABLE_NAME_PRODUCTS_ECCOMERCE = "app_products_ecommerce";

	/**
	 * @param uniqueid when not null, only the row with this uniqueid
	 */
	public static String getSelectQuery(ArrayList<String> fields, String table, String uniqueid,
			String orderBy, String orderDir, String groupBy) {
		String where = uniqueid == null ? null : "uniqueid" + EquationBuilder.SQLEqual(uniqueid);
		return getSelectQueryWhere(fields, table, where, orderBy, orderDir, groupBy, null);
	}

	/**
	 * @param where condition without the WHERE keyword, or null
	 * @param limit LIMIT value, or null
	 */
	public static String getSelectQueryWhere(ArrayList<String> fields, String table, String where,
			String orderBy, String orderDir, String groupBy, String limit) {
		StringBuilder sql = new StringBuilder("SELECT ");
		sql.append(fields == null ? "id as _id, *" : TextUtils.join(", ", fields));
		sql.append(" FROM ").append(table);
		if (!TextUtils.isEmpty(where))
			sql.append(" WHERE ").append(where);
		if (!TextUtils.isEmpty(groupBy))
			sql.append(" GROUP BY ").append(groupBy);
		if (!TextUtils.isEmpty(orderBy)) {
			sql.append(" ORDER BY ").append(orderBy);
			if (!TextUtils.isEmpty(orderDir))
				sql.append(" ").append(orderDir);
		}
		if (!TextUtils.isEmpty(limit))
			sql.append(" LIMIT ").append(limit);
		return sql.toString();
	}

	/**
	 * @param where condition without the WHERE keyword, or null to count every row
	 */
	public static String getCountQuery(String table, String where) {
		return "SELECT COUNT(*) FROM " + table + (TextUtils.isEmpty(where) ? "" : " WHERE " + where);
	}
}

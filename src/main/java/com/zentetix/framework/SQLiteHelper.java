/*
 * Gives the app one shared SQLite access point: a lazily created singleton opens a database file,
 * copying it from the assets when it is missing, and most query and write methods then run against
 * the static mSQLiteDatabase handle. Reads come back as Cursor objects, built either with bound
 * '?' arguments or with SQL text assembled from QueryFactory and EquationBuilder pieces. The
 * caller must close the returned cursors, while most counting helpers close or hand off their own
 * before returning. Writes go through createOrUpdate, which drops keys that are not columns of the
 * target table and upserts every row inside one transaction, plus helpers for controllers,
 * favorites and deletions. getInstance must run first, because its constructor opens the handle
 * every other method reads.
 */
package com.zentetix.framework;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Extends SQLiteOpenHelper for its file path and version, but onCreate, onUpgrade and onDowngrade
 * are empty, so the schema comes from the database file getDB copies in, apart from app_favorites,
 * which addFavorites creates on demand.
 */
public class SQLiteHelper extends SQLiteOpenHelper implements IDataBase {
    /**
     * Single instance, created on the first getInstance call and never reset in this class.
     */
    private static SQLiteHelper mInstance = null;
    /**
     * Static handle shared by the query methods; getDB reopens it when it is null or closed, but
     * the query methods read the field directly and only insertControllers calls getDB before
     * using it.
     */
    private static SQLiteDatabase mSQLiteDatabase;
    /**
     * Holds the application context that getInstance passes in, so the long-lived singleton does
     * not keep an Activity alive.
     */
    private Context mContext;

    /**
     * Preference store that getStepWiseEvents uses to remember the range of the last
     * current_events request between calls.
     */
    private final AppPreference mAppPreference;

    public Context getContext() {
        return mContext;
    }

    /**
     * Public and mutable; the constructor overwrites it with the value from Utils.getVersionCode,
     * so it reads 1 until the singleton exists.
     */
    public static int DATABASE_VERSION = 1;

    /**
     * Delegates to SQLiteOpenHelper, which opens the helper's own connection to the same file, a
     * separate object from mSQLiteDatabase.
     */
    @Override
    public SQLiteDatabase getWritableDatabase() {
        return super.getWritableDatabase();
    }

    /**
     * Empty, so no table is created here; every table but app_favorites must already exist in the
     * database file that getDB copies from the assets.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

    }

    /**
     * Empty, so when the helper's own connection opens with a higher version code,
     * SQLiteOpenHelper records the new version without migrating any table.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }

    /**
     * Synchronized so two threads cannot both see null and build two helpers; the version handed
     * to the constructor is the app's version code from Utils.getVersionCode.
     */
    public synchronized static SQLiteHelper getInstance(Context ctx) {
        if (mInstance == null) {
            // The application context is used both for the helper and for the PathManager path
            // lookup inside the constructor.
            mInstance = new SQLiteHelper(ctx.getApplicationContext(), Utils.getVersionCode(ctx.getApplicationContext()));
        }
        return mInstance;
    }

    /**
     * Returns the shared handle, opening it read-write when it is null or has been closed;
     * synchronized on the single instance, so concurrent reopen attempts run one after another.
     */
    public synchronized SQLiteDatabase getDB() {
        if (mSQLiteDatabase == null || !mSQLiteDatabase.isOpen()) {
            // Same file the constructor passes to SQLiteOpenHelper: the directory from PathManager
            // plus "/db.db".
            String path = PathManager.getInstance(mContext).getDBPath() + "/" + "db.db";
            File db = new File(path);
            // the bundled database is copied from the assets on first use
            if (!db.exists()) {
                // The copy must finish before openDatabase, because opening with OPEN_READWRITE
                // alone does not create a missing file and would throw instead.
                DbManager.getInstance(mContext).copyDBFileFromAssets();
            }
            mSQLiteDatabase = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        }
        return mSQLiteDatabase;
    }

    /**
     * Private so that getInstance is the way in. The order of steps matters: mContext must be set
     * before getDB, which reads it for PathManager and DbManager.
     */
    private SQLiteHelper(Context context, int db_version) {
        // Passes the same path getDB opens, so the helper's own connections and the shared handle
        // work on one file.
        super(context, PathManager.getInstance(context).getDBPath() + "/" + "db.db", null, db_version);
        DATABASE_VERSION = db_version;
        this.mContext = context;
        // Opens the shared handle eagerly, so every query method can use mSQLiteDatabase as soon
        // as getInstance returns.
        mSQLiteDatabase = getDB();
        // Assigned after getDB; getDB does not read this field, so the order is harmless.
        mAppPreference = AppPreference.getInstance(mContext);
    }


    /**
     * Closes only the helper's own connection from getWritableDatabase or getReadableDatabase;
     * mSQLiteDatabase, opened separately by getDB, stays open.
     */
    @Override
    public synchronized void close() {
        super.close();
    }

    /**
     * SQLiteOpenHelper's default onDowngrade throws when the stored version is higher than the
     * requested one; this empty override lets an older version code open a newer file without
     * error.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Counts favorites matching both uniqueid and type, both bound as arguments; any failure, such
     * as app_favorites not existing yet or a null argument, is logged and the method returns 0.
     */
    private int getFavoritesCount(String uniqueid, String type) {
        String count = "SELECT COUNT(*) FROM app_favorites WHERE uniqueid =? AND type =?";
        int icount = 0;

        try {
            Cursor c = mSQLiteDatabase.rawQuery(count, new String[]{uniqueid, type});
            // COUNT(*) always returns exactly one row, so moveToFirst lands on a row even when
            // nothing matches.
            c.moveToFirst();
            icount = c.getInt(0);
            Utils.manageCursor(c);

        } catch (Exception e) {
            Logger.logD(SQLiteHelper.class.getSimpleName(), e);
        }

        return icount;
    }

    /**
     * Looks up an image stored in app_settings under key plus a density suffix, trying _xdpi, then
     * _hdpi, then _ldpi, and returns the first cursor that has rows. Example: for key "logo" it
     * queries "logo_xdpi", and only if that has no rows "logo_hdpi", then "logo_ldpi". A null or
     * empty key returns null; when no suffix matches, the last, empty cursor is returned.
     */
    public Cursor getImageFromDB(String key) {
        Cursor rawQuery = null;

        if (key != null && key.length() != 0) {
            String query = "select content from app_settings where key = ?";

            // try the densities from highest to lowest
            rawQuery = mSQLiteDatabase.rawQuery(query, new String[]{key + "_xdpi"});
            // getCount runs the query, so a cursor with zero rows moves the lookup on to the next
            // lower density.
            if (rawQuery == null || rawQuery.getCount() == 0) {
                rawQuery = mSQLiteDatabase.rawQuery(query, new String[]{key + "_hdpi"});
            }

            if (rawQuery == null || rawQuery.getCount() == 0) {
                rawQuery = mSQLiteDatabase.rawQuery(query, new String[]{key + "_ldpi"});
            }

        }
        return rawQuery;
    }

    /**
     * Matches key against either the key or the value column, binding the same text twice; a null
     * or empty key returns null without querying.
     */
    public Cursor getImageFromSettings(String key) {
        Cursor cursor = null;

        if (key != null && key.length() != 0) {
            String query = "select content from app_settings where key = ? or value = ?";
            cursor = mSQLiteDatabase.rawQuery(query, new String[]{key, key});
        }

        return cursor;
    }

    /**
     * Reads the uniqueid of the row whose id equals the given id, with the table name concatenated
     * into the SQL. A bad table name throws from rawQuery, which sits outside the try; when no row
     * matches, getString throws, the error is logged and "" is returned.
     */
    public String getUniqueID(String table, long id) {
        String uId = "";
        Cursor x = mSQLiteDatabase.rawQuery("SELECT id as _id, uniqueid FROM " + table + " WHERE id" + EquationBuilder.SQLEqual(Long.valueOf(id)), null);
        x.moveToFirst();

        try {
            uId = x.getString(1);

        } catch (Exception e) {
            Logger.logD(SQLiteHelper.class.getSimpleName(), e);
        }

        Utils.manageCursor(x);

        return uId;
    }

    /**
     * True when rowCounterMethod finds at least one row whose uniqueid column equals uniqueid; a
     * null or blank uniqueid makes rowCounterMethod count the whole table, so the result is then
     * true for any non-empty table.
     */
    public boolean isExisted(String table, String uniqueid) {
        boolean itemExisted = false;

        if (rowCounterMethod(table, uniqueid, "uniqueid") > 0) {
            itemExisted = true;
        }

        return itemExisted;
    }

    /**
     * Counts app_relatedstaffs rows by course_uniqueid; as with isExisted, a null or blank value
     * counts every row of the table instead.
     */
    public boolean isAppRelatedStaffExisted(String course_uniqueid) {
        boolean itemExisted = false;

        if (rowCounterMethod("app_relatedstaffs", course_uniqueid, "course_uniqueid") > 0) {
            itemExisted = true;
        }

        return itemExisted;
    }

    /**
     * Passes image as the value and imageSectionId as the id_type selector of rowCounterMethod, so
     * the compared column depends on the text of imageSectionId: "uniqueid", "id" or
     * "course_uniqueid" pick those columns, and any other text keeps the uniqueid-and-image query.
     */
    public boolean isAppRelatedImageExisted(String imageSectionId, String image) {
        boolean itemExisted = false;

        if (rowCounterMethod("app_relatedimages", image, imageSectionId) > 0) {
            itemExisted = true;
        }

        return itemExisted;
    }

    /**
     * Builds a COUNT(*) query whose WHERE column is chosen by id_type; later checks override
     * earlier ones, and a null or blank uniqueid replaces the query with a count of the whole
     * table. Example: ("app_news", "abc", "id") gives SELECT COUNT(*) FROM app_news WHERE id =?
     * with "abc" bound. id_type must not be null, since equals is called on it before the isEmpty
     * check.
     */
    public int rowCounterMethod(String table, String uniqueid, String id_type) {
        String count = "SELECT COUNT(*) FROM " + table + " WHERE uniqueid =? AND image =?";

        if (id_type.equals("uniqueid") || TextUtils.isEmpty(id_type))
            count = "SELECT COUNT(*) FROM " + table + " WHERE uniqueid =?";

        if (id_type.equals("id"))
            count = "SELECT COUNT(*) FROM " + table + " WHERE id =?";

        if (id_type.equals("course_uniqueid"))
            count = "SELECT COUNT(*) FROM " + table + " WHERE course_uniqueid =?";

        Cursor c;

        // without a value every row of the table is counted
        if (uniqueid == null || uniqueid.trim().length() == 0) {
            count = "SELECT COUNT(*) FROM " + table;
            c = mSQLiteDatabase.rawQuery(count, null);
        } else {
            c = mSQLiteDatabase.rawQuery(count, new String[]{uniqueid});
        }

        // COUNT(*) returns exactly one row, so reading column 0 after moveToFirst is valid even
        // for an empty table; errors from rawQuery are not caught here and reach the caller.
        c.moveToFirst();
        int icount = c.getInt(0);
        Utils.manageCursor(c);
        return icount;
    }

    /**
     * Runs caller-supplied SQL with no arguments; a failing statement is logged and null is
     * returned, so callers must check for null before using the cursor.
     */
    public Cursor executeSimpleQuery(String query) {
        Cursor c = null;

        try {
            c = mSQLiteDatabase.rawQuery(query, null);

        } catch (Exception e) {
            Logger.logD(SQLiteHelper.class.getSimpleName(), e);
        }

        return c;
    }

    /**
     * Writes every map in dataSet into table inside one transaction, keeping only keys that are
     * column names of table. Nothing happens for a null or empty dataSet. synced chooses how each
     * row is matched: empty synced takes the staff branch, any other value the uniqueid branch,
     * and imageSet is stored only when synced is "yes", ignoring case.
     */
    public void createOrUpdate(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet,
                               CopyOnWriteArrayList<String> imageSet, String table, String synced) {
        try {
            if (dataSet != null && dataSet.size() > 0) {
                try {
                    // One transaction for the whole batch; endTransaction in the finally block
                    // commits only if setTransactionSuccessful was reached, otherwise every write
                    // of the batch is rolled back.
                    mSQLiteDatabase.beginTransaction();

                    for (ConcurrentHashMap<String, String> item : dataSet) {
                        ContentValues cv = new ContentValues();
                        // Looked up for each item, so each map runs one query on table to read its
                        // column names; an empty result means every key is kept.
                        Map<String, String> noSuchColumnsMap = getNoSuchColumsMap(table, item);

                        // keys without a matching column in the table are skipped
                        if (noSuchColumnsMap.size() == 0) {
                            // When every key is a column, all entries are copied as they are.
                            for (Map.Entry<String, String> entry : item.entrySet()) {
                                cv.put(entry.getKey(), entry.getValue());
                            }
                        } else {
                            for (Map.Entry<String, String> entry : item.entrySet()) {
                                if (!noSuchColumnsMap.containsKey(entry.getKey())) {
                                    cv.put(entry.getKey(), entry.getValue());
                                }
                            }
                        }

                        // Empty synced: the existence check counts app_relatedstaffs rows by the
                        // item's course_uniqueid, whatever table is; when such a row exists the
                        // item updates rows of table matching both course_uniqueid and staffid,
                        // otherwise it is inserted as a new row.
                        if (!Utils.isNotEmpty(synced)) {
                            if (isAppRelatedStaffExisted(item.get("course_uniqueid"))) {
                                mSQLiteDatabase.update(table, cv, "course_uniqueid =? AND staffid =?", new String[]{item.get("course_uniqueid"), item.get("staffid")});
                            } else {
                                mSQLiteDatabase.insert(table, null, cv);
                            }

                        } else {
                            // Non-empty synced: the item's related images are replaced first, then
                            // the row itself is updated by uniqueid or inserted.
                            String image_table = "app_relatedimages";
                            String uniqid = item.get("uniqueid");

                            // Deleting first clears images stored by an earlier sync; with synced
                            // other than "yes" the item is left with no related images at all.
                            mSQLiteDatabase.delete(image_table, "uniqueid =?", new String[]{uniqid});

                            // imageSet is one list shared by the whole batch, so with several
                            // items each uniqueid receives the same image rows.
                            if (synced.equalsIgnoreCase("yes") && imageSet != null && imageSet.size() > 0) {
                                for (String image : imageSet) {
                                    ContentValues cv_iamge = new ContentValues();
                                    cv_iamge.put("uniqueid", uniqid);
                                    cv_iamge.put("image", image);

                                    mSQLiteDatabase.insert(image_table, null, cv_iamge);
                                }
                            }

                            // Failures of this upsert are caught per item, Errors included, so a
                            // bad row is logged and the rest of the batch still commits.
                            try {
                                // isExisted counts on the same connection inside the open
                                // transaction, so it sees rows inserted earlier in this same batch
                                // and updates them instead of inserting twice.
                                if (isExisted(table, item.get("uniqueid"))) {
                                    mSQLiteDatabase.update(table, cv, "uniqueid =?", new String[]{item.get("uniqueid")});

                                } else {
                                    mSQLiteDatabase.insert(table, null, cv);
                                }

                            } catch (Exception e) {
                                Logger.logD(SQLiteHelper.class.getSimpleName(), e);

                            } catch (Error e) {
                                Logger.logD(SQLiteHelper.class.getSimpleName(), e);
                            }
                        }
                    }

                    // Reached only when the loop finished without an exception escaping it; the
                    // empty-synced branch has no per-item catch, so a throw there skips this call
                    // and the whole batch rolls back.
                    mSQLiteDatabase.setTransactionSuccessful();

                } catch (SQLiteException e) {
                    Logger.logD(SQLiteHelper.class.getSimpleName(), e);

                } catch (Exception e) {
                    Logger.logD(SQLiteHelper.class.getSimpleName(), e);

                } finally {
                    // Always runs, pairing the beginTransaction above whether the batch succeeded
                    // or not.
                    mSQLiteDatabase.endTransaction();
                }
            }

        } catch (Exception e) {
            Logger.logD(SQLiteHelper.class.getSimpleName(), e);
        }
    }

    /**
     * Deletes rows of table by uniqueid one at a time with no transaction, so each delete stands
     * alone and a failing one is logged while the rest go on. locations must not be null, since
     * the loop starts outside the try.
     */
    public void deleteData(CopyOnWriteArrayList<String> locations, String table) {
        for (String uniqueid : locations) {
            try {
                mSQLiteDatabase.delete(table, "uniqueid =?", new String[]{uniqueid});

            } catch (Exception e) {
                Logger.logD(SQLiteHelper.class.getSimpleName(), e);
            }
        }
    }

    /**
     * Returns the keys of inputMap that are not column names of table, each mapped to itself. An
     * empty result tells createOrUpdate to keep every key, which is also what comes back for an
     * empty table name, a null or empty inputMap, or a failed column lookup.
     */
    private Map<String, String> getNoSuchColumsMap(String table, Map<String, String> inputMap) {
        Map<String, String> noSuchColums = new HashMap<String, String>();

        if (!Utils.isNotEmpty(table) || inputMap == null) {
            return noSuchColums;
        }

        // Null when the lookup failed or the table name was empty; that case is handled by the
        // check below.
        Map<String, String> tableMap = getTableColumnSet(table);

        if (tableMap == null || tableMap.size() <= 0 || inputMap == null || inputMap.size() <= 0) {
            return noSuchColums;
        }

        for (Map.Entry<String, String> entry : inputMap.entrySet()) {
            if (!tableMap.containsKey(entry.getKey())) {
                noSuchColums.put(entry.getKey(), entry.getKey());
            }
        }

        return noSuchColums;
    }

    /**
     * Reads the column names of table by running a select of all columns and asking the cursor for
     * its names, without moving over any row; returns them as a map from name to name, or null for
     * an empty table name or a query that throws.
     */
    private Map<String, String> getTableColumnSet(String table) {
        boolean notEmpty = Utils.isNotEmpty(table);
        try {
            Cursor dbCursor;

            if (notEmpty) {
                // Passing null as the column list selects every column, so getColumnNames lists
                // the whole table schema.
                dbCursor = mSQLiteDatabase.query(table, null, null, null, null, null, null);

                if (dbCursor != null) {
                    String[] columnNames = dbCursor.getColumnNames();
                    HashMap<String, String> map = new HashMap<String, String>();

                    for (String columnName : columnNames) {
                        map.put(columnName, columnName);
                    }

                    // Closed as soon as the names are copied into the map, which stays valid after
                    // the cursor is gone.
                    dbCursor.close();

                    return map;
                }
            }

        } catch (Exception e) {
            Logger.logD(SQLiteHelper.class.getSimpleName(), e);
        }

        return null;
    }

    /**
     * Nothing is bound; the uniqueId filter is whatever text QueryFactory.getSelectQuery builds
     * from it.
     */
    public Cursor getDetailByUniqueId(String table, String uniqueId) {
        return mSQLiteDatabase.rawQuery(QueryFactory.getSelectQuery(null, table, uniqueId, null, null, null), null);
    }

    /**
     * A null or empty category lists every news row by date, newest first; otherwise only rows of
     * that category in the same order. The category value is placed into the SQL text through
     * EquationBuilder.SQLEqual rather than bound as an argument.
     */
    public Cursor getFilteredNews(String category) {
        String sql;

        if (category == null || category.length() == 0) {
            sql = QueryFactory.getSelectQuery(null, QueryFactory.TABLE_NAME_NEWS, null, "date", "desc", null);

        } else {
            sql = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_NEWS, "category " + EquationBuilder.SQLEqual(category), "date", "desc", null, null);
        }

        return mSQLiteDatabase.rawQuery(sql, null);
    }

    /**
     * Same two cases as getFilteredNews, filtering on location_id instead of category.
     */
    public Cursor getLocationHomeNews(String locationid) {
        String sql;

        if (locationid == null || locationid.length() == 0) {
            sql = QueryFactory.getSelectQuery(null, QueryFactory.TABLE_NAME_NEWS, null, "date", "desc", null);

        } else {
            sql = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_NEWS, "location_id " + EquationBuilder.SQLEqual(locationid), "date", "desc", null, null);
        }

        return mSQLiteDatabase.rawQuery(sql, null);
    }

    public Cursor getNews() {
        String sql = QueryFactory.getSelectQuery(null, QueryFactory.TABLE_NAME_NEWS, null, null, null, null);
        return mSQLiteDatabase.rawQuery(sql, null);
    }

    /**
     * Selects only the category column, with "category" also handed to getSelectQuery as its last
     * argument.
     */
    public Cursor getNewsCategory() {
        ArrayList<String> fields = new ArrayList<String>();
        fields.add("category");

        String sql = QueryFactory.getSelectQuery(fields, QueryFactory.TABLE_NAME_NEWS, null, null, null, "category");
        return mSQLiteDatabase.rawQuery(sql, null);
    }

    public Cursor getNewsByCategory(String category) {
        String sql = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_NEWS, "category " + EquationBuilder.SQLEqual(category), "date", "desc", null, null);
        return mSQLiteDatabase.rawQuery(sql, null);
    }

    /**
     * Returns a cursor, not a number: the caller reads the count from its first row. A null or
     * empty category counts every event.
     */
    public Cursor getFilteredEventsCount(String category) {
        String sql;

        if (category == null || category.length() == 0) {
            sql = QueryFactory.getCountQuery(QueryFactory.TABLE_NAME_EVENTS, null);

        } else {
            sql = QueryFactory.getCountQuery(QueryFactory.TABLE_NAME_EVENTS, "category " + EquationBuilder.SQLEqual(category));
        }

        return mSQLiteDatabase.rawQuery(sql, null);
    }

    /**
     * Restricted to one location_id when one is given; otherwise the categories are read from all
     * events.
     */
    public Cursor getEventsCategory(String location_id) {
        ArrayList<String> fields = new ArrayList<String>();
        fields.add("category");
        String sql;

        if (location_id == null || location_id.length() == 0) {
            sql = QueryFactory.getSelectQuery(fields, QueryFactory.TABLE_NAME_EVENTS, null, null, null, "category");

        } else {
            sql = QueryFactory.getSelectQueryWhere(fields, QueryFactory.TABLE_NAME_EVENTS, "location_id " + EquationBuilder.SQLEqual(location_id), null, null, "category", null);
        }

        return mSQLiteDatabase.rawQuery(sql, null);
    }

    public Cursor getFilteredEvents(String category) {
        String sql;

        if (category == null || category.length() == 0) {
            sql = QueryFactory.getSelectQuery(null, QueryFactory.TABLE_NAME_EVENTS, null, "date", "desc", null);

        } else {
            sql = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_EVENTS, "category " + EquationBuilder.SQLEqual(category), "date", "desc", null, null);
        }

        return mSQLiteDatabase.rawQuery(sql, null);
    }

    public Cursor getEvents() {
        String query = QueryFactory.getSelectQuery(null, QueryFactory.TABLE_NAME_EVENTS, null, null, null, null);
        return mSQLiteDatabase.rawQuery(query, null);
    }

    /**
     * Unlike the one-argument version, location_id is always part of the filter, and the category
     * check is joined with "and" only when category is non-empty.
     */
    public Cursor getFilteredEvents(String category, String location_id) {
        String sql;

        if (category == null || category.length() == 0) {
            sql = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_EVENTS, "location_id " + EquationBuilder.SQLEqual(location_id), "date", "desc", null, null);

        } else {
            sql = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_EVENTS, "location_id " + EquationBuilder.SQLEqual(location_id) + " and category " + EquationBuilder.SQLEqual(category), "date", "desc", null, null);
        }

        return mSQLiteDatabase.rawQuery(sql, null);
    }

    /**
     * A null or empty location_id lists every event by date, newest first.
     */
    public Cursor getLocationHomeEvents(String location_id) {
        String sql;

        if (location_id == null || location_id.length() == 0) {
            sql = QueryFactory.getSelectQuery(null, QueryFactory.TABLE_NAME_EVENTS, null, "date", "desc", null);

        } else {
            sql = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_EVENTS, "location_id " + EquationBuilder.SQLEqual(location_id), "date", "desc", null, null);
        }

        return mSQLiteDatabase.rawQuery(sql, null);
    }

    /**
     * Picks the event query for one tab from tabMap: request_type chooses today, current, future,
     * past or occurring events, and the optional keys date_range, date_range_type,
     * date_range_verb, order_dir, hide_today and hide_current shape the dates and the sort. A
     * non-empty category is upper-cased and added as a filter. Returns null when tabMap lacks
     * request_type, names another type, asks future_events with a range type other than days or
     * hours, or when anything throws.
     */
    public Cursor getStepWiseEvents(Map<String, String> tabMap, String category) {
        try {
            if (tabMap != null && tabMap.size() > 0 && tabMap.containsKey("request_type")) {
                String cat;
                boolean isCategorised;

                if (Utils.isEmpty(category)) {
                    cat = "";
                    isCategorised = false;
                } else {
                    isCategorised = true;
                    // cat holds the upper-cased form, and that form is what the category column is
                    // compared with in every query below.
                    cat = category.toUpperCase();
                }

                String dateToday = TimeDateUtils.getDateToday();
                String FROM_WHERE_DATE = dateToday;
                // Defaults: range "0", unit "days", verb "add", and ascending order; order_dir is
                // trimmed and prefixed with a space so it can follow the ORDER BY columns, e.g.
                // "desc " becomes " desc".
                String dayRangeWindow = TextUtils.isEmpty(tabMap.get("date_range")) ? "0" : tabMap.get("date_range");
                // The direction follows only the last ORDER BY column, so in "ORDER BY date, hour
                // DESC" the date still sorts ascending and only hour follows order_dir.
                String ORDER_BY_DIR = TextUtils.isEmpty(tabMap.get("order_dir")) ? " ASC" : " " + tabMap.get("order_dir").trim();

                String dateWindowType = TextUtils.isEmpty(tabMap.get("date_range_type")) ? "days" : tabMap.get("date_range_type");
                String dateWindowVerb = TextUtils.isEmpty(tabMap.get("date_range_verb")) ? "add" : tabMap.get("date_range_verb");

                boolean hideOnlyTodayForFuture = false;

                // hide_today present with an empty value or "1" shifts FROM_WHERE_DATE by one unit
                // through TimeDateUtils.hideSpecificTimeWindow and lets the hours-based future
                // query also include later hours of today.
                if (tabMap.containsKey("hide_today")) {
                    String hideToday = TextUtils.isEmpty(tabMap.get("hide_today")) ? "1" : tabMap.get("hide_today");

                    if (hideToday.equals("1")) {
                        hideOnlyTodayForFuture = true;
                        FROM_WHERE_DATE = TimeDateUtils.hideSpecificTimeWindow(FROM_WHERE_DATE, 1);
                    }
                }

                int current_range = 0;

                // A range of "0" leaves current_range at 0; a non-numeric date_range makes
                // Integer.valueOf throw NumberFormatException, which the catch below turns into a
                // null result.
                if (Utils.isNotEmpty(dayRangeWindow) && !dayRangeWindow.equals("0")) {
                    current_range = Integer.valueOf(dayRangeWindow);
                }

                String extendedFromWhereDate = "";

                // skips the range stored by the last "current_events" request
                if (tabMap.containsKey("hide_current")) {
                    // An empty hide_current counts as "1"; when it applies, the hide_today variant
                    // of the hours query is switched off again and the start moves past the stored
                    // range.
                    String hideCurrent = TextUtils.isEmpty(tabMap.get("hide_current")) ? "1" : tabMap.get("hide_current");
                    if (hideCurrent.equals("1")) {
                        hideOnlyTodayForFuture = false;
                        // Reads the range saved by the last current_events call through
                        // mAppPreference.
                        int range = mAppPreference.getInt("offline_current_data_set_range");
                        extendedFromWhereDate = TimeDateUtils.hideSpecificTimeWindow(FROM_WHERE_DATE, range);
                    }
                }

                // Upper end of the window, derived from FROM_WHERE_DATE, the range, its unit and
                // its verb; only the current_events queries use it.
                String DATE_WHERE = TimeDateUtils.getTimeRange(FROM_WHERE_DATE, dayRangeWindow, dateWindowType, dateWindowVerb);

                // Checked after DATE_WHERE is computed; an empty start date returns null before
                // any query runs.
                if (!Utils.isNotEmpty(FROM_WHERE_DATE)) {
                    return null;
                }

                // today_events ignores every date key except order_dir: it matches date equal to
                // today and orders by hour.
                if (tabMap.get("request_type").equalsIgnoreCase("today_events")) {
                    if (isCategorised) {
                        return mSQLiteDatabase.rawQuery("SELECT id as _id, * FROM app_events WHERE date" + EquationBuilder.SQLEqual(dateToday) + " AND category" + EquationBuilder.SQLEqual(cat) + " ORDER BY hour" + ORDER_BY_DIR, null);

                    } else {
                        return mSQLiteDatabase.rawQuery("SELECT id as _id, * FROM app_events WHERE date" + EquationBuilder.SQLEqual(dateToday) + " ORDER BY hour" + ORDER_BY_DIR, null);
                    }
                } else if (tabMap.get("request_type").equalsIgnoreCase("current_events")) {
                    // Saves this request's range before querying, so a later request with
                    // hide_current skips the same window.
                    mAppPreference.putInt("offline_current_data_set_range", current_range);

                    // An event counts as current when it starts between today and DATE_WHERE, or
                    // when its date_stop falls in that window and it starts today or later; every
                    // bound is inclusive.
                    if (isCategorised) {
                        return mSQLiteDatabase.rawQuery("SELECT id as _id, * FROM app_events WHERE ((date" + EquationBuilder.SQLGreaterEqual(dateToday)
                                + " AND date" + EquationBuilder.SQLLessEqual(DATE_WHERE) + ")" + " OR "
                                + "(date_stop" + EquationBuilder.SQLGreaterEqual(dateToday)
                                + " AND date_stop" + EquationBuilder.SQLLessEqual(DATE_WHERE) + " AND "
                                + "date" + EquationBuilder.SQLGreaterEqual(dateToday) + "))" + " AND category"
                                + EquationBuilder.SQLEqual(cat) + " ORDER BY date, hour" + ORDER_BY_DIR, null);

                    } else {
                        return mSQLiteDatabase.rawQuery("SELECT id as _id, * FROM app_events WHERE ((date" + EquationBuilder.SQLGreaterEqual(dateToday)
                                + " AND date" + EquationBuilder.SQLLessEqual(DATE_WHERE) + ")" + " OR "
                                + "(date_stop" + EquationBuilder.SQLGreaterEqual(dateToday)
                                + " AND date_stop" + EquationBuilder.SQLLessEqual(DATE_WHERE) + " AND "
                                + "date" + EquationBuilder.SQLGreaterEqual(dateToday) + "))" + " ORDER BY date, hour" + ORDER_BY_DIR, null);
                    }
                } else if (tabMap.get("request_type").equalsIgnoreCase("future_events")) {
                    // future_events with "days" compares date against FROM_WHERE_DATE, which is
                    // today unless hide_today moved it; with "hours" it compares against
                    // extendedFromWhereDate, which only hide_current sets.
                    if (isCategorised) {
                        if (dateWindowType.equalsIgnoreCase("days")) {
                            return mSQLiteDatabase.rawQuery("SELECT id as _id, * FROM app_events WHERE date" + EquationBuilder.SQLGreater(FROM_WHERE_DATE) + " AND category" + EquationBuilder.SQLEqual(cat) + " ORDER BY date, hour" + ORDER_BY_DIR, null);

                        } else if (dateWindowType.equalsIgnoreCase("hours")) {
                            if (hideOnlyTodayForFuture) {
                                // AND binds tighter than OR in SQL, so inside the parentheses this
                                // reads: date after extendedFromWhereDate, or date equal to today
                                // with hour after FROM_WHERE_DATE; the category check then applies
                                // to both.
                                return mSQLiteDatabase.rawQuery("SELECT id as _id, * FROM app_events WHERE (date" + EquationBuilder.SQLGreater(extendedFromWhereDate) + " OR date" + EquationBuilder.SQLEqual(dateToday) + " AND hour" + EquationBuilder.SQLGreater(FROM_WHERE_DATE) + ") AND category" + EquationBuilder.SQLEqual(cat) + " ORDER BY date, hour" + ORDER_BY_DIR, null);

                            } else {
                                return mSQLiteDatabase.rawQuery("SELECT id as _id, * FROM app_events WHERE date" + EquationBuilder.SQLGreater(extendedFromWhereDate) + " AND category" + EquationBuilder.SQLEqual(cat) + " ORDER BY date, hour" + ORDER_BY_DIR, null);
                            }
                        }

                    } else {
                        if (dateWindowType.equalsIgnoreCase("days")) {
                            return mSQLiteDatabase.rawQuery("SELECT id as _id, * FROM app_events WHERE date" + EquationBuilder.SQLGreater(FROM_WHERE_DATE) + " ORDER BY date, hour" + ORDER_BY_DIR, null);

                        } else if (dateWindowType.equalsIgnoreCase("hours")) {
                            if (hideOnlyTodayForFuture) {
                                // Without outer parentheses the same precedence holds: date after
                                // extendedFromWhereDate, or today with hour after FROM_WHERE_DATE.
                                return mSQLiteDatabase.rawQuery("SELECT id as _id, * FROM app_events WHERE date" + EquationBuilder.SQLGreater(extendedFromWhereDate) + " OR date" + EquationBuilder.SQLEqual(dateToday) + " AND hour" + EquationBuilder.SQLGreater(FROM_WHERE_DATE) + " ORDER BY date, hour" + ORDER_BY_DIR, null);

                            } else {
                                return mSQLiteDatabase.rawQuery("SELECT id as _id, * FROM app_events WHERE date" + EquationBuilder.SQLGreater(extendedFromWhereDate) + " ORDER BY date, hour" + ORDER_BY_DIR, null);
                            }
                        }
                    }
                } else if (tabMap.get("request_type").equalsIgnoreCase("past_events")) {
                    // Past events either stop before today or start before today with an empty
                    // date_stop, so events from earlier days that have no stop date are included.
                    if (isCategorised) {
                        return mSQLiteDatabase.rawQuery("SELECT id as _id, * FROM app_events WHERE (("
                                + "date" + EquationBuilder.SQLLess(dateToday) + " AND date_stop" + EquationBuilder.SQLLess(dateToday) + ")" + " OR ("
                                + "date" + EquationBuilder.SQLLess(dateToday) + " AND date_stop" + EquationBuilder.SQLEqual("") + "))" + " AND category" + EquationBuilder.SQLEqual(cat) + " ORDER BY date, hour" + ORDER_BY_DIR, null);

                    } else {
                        return mSQLiteDatabase.rawQuery("SELECT id as _id, * FROM app_events WHERE ("
                                + "date" + EquationBuilder.SQLLess(dateToday) + " AND date_stop" + EquationBuilder.SQLLess(dateToday) + ")" + " OR ("
                                + "date" + EquationBuilder.SQLLess(dateToday) + " AND date_stop" + EquationBuilder.SQLEqual("") + ")"
                                + " ORDER BY date, hour" + ORDER_BY_DIR, null);
                    }
                } else if (tabMap.get("request_type").equalsIgnoreCase("occurrent_events")) {
                    // Occurring events span today: started on or before it and stopping on or
                    // after it; sorted by date_stop first, so those ending soonest come first.
                    if (isCategorised) {
                        return mSQLiteDatabase.rawQuery("SELECT id as _id, * FROM app_events WHERE date" + EquationBuilder.SQLLessEqual(dateToday) + " AND date_stop" + EquationBuilder.SQLGreaterEqual(dateToday) + " AND category" + EquationBuilder.SQLEqual(cat) + " ORDER BY date_stop, hour" + ORDER_BY_DIR, null);

                    } else {
                        return mSQLiteDatabase.rawQuery("SELECT id as _id, * FROM app_events WHERE date" + EquationBuilder.SQLLessEqual(dateToday) + " AND date_stop" + EquationBuilder.SQLGreaterEqual(dateToday) + " ORDER BY date_stop, hour" + ORDER_BY_DIR, null);
                    }
                }
            }

        } catch (NumberFormatException e) {
            Logger.logD(SQLiteHelper.class.getSimpleName(), e);

        } catch (Exception e) {
            Logger.logD(SQLiteHelper.class.getSimpleName(), e);
        }

        return null;
    }

    /**
     * Filters locations by category_uniqid with no sort; the value is placed into the SQL text
     * through EquationBuilder.SQLEqual.
     */
    public Cursor getLocationsFilteredByCategoryId(String category_uniqid) {
        String sql = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_LOCATIONS, "category_uniqid " + EquationBuilder.SQLEqual(category_uniqid), null, null, null, null);
        return mSQLiteDatabase.rawQuery(sql, null);
    }

    public Cursor getLocationsFilteredByCategoryName(String category) {
        String sql;

        if (category == null || category.length() == 0) {
            sql = QueryFactory.getSelectQuery(null, QueryFactory.TABLE_NAME_LOCATIONS, null, null, null, null);

        } else {
            sql = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_LOCATIONS, "category " + EquationBuilder.SQLEqual(category), null, null, null, null);
        }

        return mSQLiteDatabase.rawQuery(sql, null);
    }

    /**
     * Orders by name ascending; the padded " name " and " asc " strings are passed to QueryFactory
     * as they are.
     */
    public Cursor getLocations() {
        String sql = QueryFactory.getSelectQuery(null, QueryFactory.TABLE_NAME_LOCATIONS, null, " name ", " asc ", null);
        return mSQLiteDatabase.rawQuery(sql, null);
    }

    /**
     * Keeps rows whose _id is below limit + 1, that is up to limit, in the given category,
     * returning only the id, lat and lng columns. Example: limit 20 gives "_id < 21".
     */
    public Cursor getUpdatedLocationsByCategory(String categoryName, int limit) {
        ArrayList<String> fields = new ArrayList<String>();
        fields.add("id as _id");
        fields.add("lat");
        fields.add("lng");

        String where = "_id < " + String.valueOf(limit + 1) + " and category " + EquationBuilder.SQLEqual(categoryName);

        String sql = QueryFactory.getSelectQueryWhere(fields, QueryFactory.TABLE_NAME_LOCATIONS, where, "name", "asc", null, null);
        return mSQLiteDatabase.rawQuery(sql, null);
    }

    /**
     * Combines an optional id cap and an optional category: limit above 0 adds "_id < limit + 1",
     * a non-empty categoryName adds the category match, and with neither the where stays null so
     * every row of tableName comes back. Example: (table, "", 10) gives "_id < 11".
     */
    public Cursor getLocationsByCategory(String tableName, String categoryName, int limit) {
        String where = null;

        if (limit > 0) {
            if (categoryName == null || categoryName.length() == 0) {
                where = "_id < " + String.valueOf(limit + 1);

            } else {
                where = "_id < " + String.valueOf(limit + 1) + " and category " + EquationBuilder.SQLEqual(categoryName);
            }
        } else {
            if (categoryName != null && categoryName.length() > 0) {
                where = "category " + EquationBuilder.SQLEqual(categoryName);
            }
        }

        // A null where goes to getSelectQuery, any other filter to getSelectQueryWhere.
        String sql = where == null ? QueryFactory.getSelectQuery(null, tableName, where, null, null, null) : QueryFactory.getSelectQueryWhere(null, tableName, where, null, null, null, null);

        return mSQLiteDatabase.rawQuery(sql, null);
    }

    /**
     * Same id cap as getUpdatedLocationsByCategory, across all categories, ordered by name.
     */
    public Cursor getUpdatedLocations(int limit) {
        ArrayList<String> fields = new ArrayList<String>();
        fields.add("SELECT id as _id");
        fields.add("lat");
        fields.add("lng");

        String sql = QueryFactory.getSelectQueryWhere(fields, QueryFactory.TABLE_NAME_LOCATIONS, "_id < " + String.valueOf(limit + 1), "name", "asc", null, null);
        return mSQLiteDatabase.rawQuery(sql, null);
    }

    public Cursor getLocationDetail(long id) {
        String sql = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_LOCATIONS, "id " + EquationBuilder.SQLEqual(id), null, null, null, null);
        return mSQLiteDatabase.rawQuery(sql, null);
    }

    /**
     * uniqueid goes in the same argument position getDetailByUniqueId uses, and only the name
     * column is selected.
     */
    public Cursor getLocationNameById(String uniqueid) {
        ArrayList<String> fields = new ArrayList<String>();
        fields.add("name");

        String sql = QueryFactory.getSelectQuery(fields, QueryFactory.TABLE_NAME_LOCATIONS, uniqueid, null, null, null);
        return mSQLiteDatabase.rawQuery(sql, null);
    }

    public Cursor getLocationDetailForMap(int id) {
        ArrayList<String> fields = new ArrayList<String>();
        fields.add("address");
        fields.add("name");
        fields.add("image");
        fields.add("uniqueid");

        String sql = QueryFactory.getSelectQueryWhere(fields, QueryFactory.TABLE_NAME_LOCATIONS, "id " + EquationBuilder.SQLEqual(id), null, null, null, null);
        return mSQLiteDatabase.rawQuery(sql, null);
    }

    /**
     * GROUP BY returns each location category once.
     */
    public Cursor getLocationsCategory() {
        String query = "SELECT category FROM app_locations GROUP BY category";

        return mSQLiteDatabase.rawQuery(query, null);
    }

    public Cursor getPOIs() {
        String sql = QueryFactory.getSelectQuery(null, QueryFactory.TABLE_NAME_POI, null, "name", "asc", null);
        return mSQLiteDatabase.rawQuery(sql, null);
    }

    public Cursor getPOIsFilteredByCategoryId(String category_uniqid) {
        String sql = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_POI, "category_uniqid " + EquationBuilder.SQLEqual(category_uniqid), null, null, null, null);
        return mSQLiteDatabase.rawQuery(sql, null);
    }

    public Cursor getPOIsFilteredByCategoryName(String category) {
        String sql;

        if (category == null || category.length() == 0) {
            sql = QueryFactory.getSelectQuery(null, QueryFactory.TABLE_NAME_POI, null, null, null, null);

        } else {
            sql = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_POI, "category " + EquationBuilder.SQLEqual(category), null, null, null, null);
        }

        return mSQLiteDatabase.rawQuery(sql, null);
    }

    public Cursor getPOIsCategory() {
        ArrayList<String> fields = new ArrayList<String>();
        fields.add("category");

        String sql = QueryFactory.getSelectQuery(fields, QueryFactory.TABLE_NAME_POI, null, null, null, "category");
        return mSQLiteDatabase.rawQuery(sql, null);
    }

    public Cursor getPOIDetailForMap(int id) {
        ArrayList<String> fields = new ArrayList<String>();
        fields.add("address");
        fields.add("name");
        fields.add("image");
        fields.add("uniqueid");

        String sql = QueryFactory.getSelectQueryWhere(fields, QueryFactory.TABLE_NAME_POI, "id " + EquationBuilder.SQLEqual(id), null, null, null, null);
        return mSQLiteDatabase.rawQuery(sql, null);
    }

    /**
     * Lists controllers with a non-empty android_controller whose visible and active columns read
     * YES in any letter case, in ascending ordering.
     */
    public Cursor getControllers() {
        String where = "android_controller is not null and android_controller <> '' and upper(visible) = 'YES' and upper(active) = 'YES' ";

        String sql = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_CONTROLLERS, where, "ordering", "asc", null, null);
        return mSQLiteDatabase.rawQuery(sql, null);
    }

    /**
     * Same filter as getControllers() without the visible and active checks.
     */
    public Cursor getAllControllers() {
        String where = "android_controller is not null and android_controller <> '' ";

        String sql = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_CONTROLLERS, where, "ordering", "asc", null, null);
        return mSQLiteDatabase.rawQuery(sql, null);
    }
    /**
     * Controllers whose android_controller equals the simple class name of CategoriesListActivity,
     * whatever their visible and active flags.
     */
    public Cursor getCategoriesControllersWithComponents() {
        String where = "android_controller = '" + CategoriesListActivity.class.getSimpleName() + "' ";

        String sql = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_CONTROLLERS, where, "ordering", "asc", null, null);
        return mSQLiteDatabase.rawQuery(sql, null);
    }

    /**
     * The name is bound to the ? in the where text, so it needs no quoting; String.valueOf turns a
     * null name into the text "null".
     */
    public Cursor getControllerByName(String controllerName) {
        String where = "android_controller is not null and android_controller <> '' and upper(visible) = 'YES' and upper(active) = 'YES' and android_controller = ? ";

        String sql = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_CONTROLLERS, where, "ordering", "asc", null, null);
        return mSQLiteDatabase.rawQuery(sql, new String[]{String.valueOf(controllerName)});
    }
    /**
     * Ignores visible and active; the name is trimmed before binding, so controllerName must not
     * be null.
     */
    public Cursor getControllerByNameDefault(String controllerName) {
        String where = "android_controller is not null and android_controller <> '' and android_controller = ? ";

        String sql = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_CONTROLLERS, where, "ordering", "asc", null, null);
        return mSQLiteDatabase.rawQuery(sql, new String[]{controllerName.trim()});
    }
    /**
     * Same filter and binding as getControllerByName.
     */
    public Cursor getControllerFavoritesByName(String controllerName) {
        String where = "android_controller is not null and android_controller <> '' and upper(visible) = 'YES' and upper(active) = 'YES' and android_controller = ? ";

        String sql = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_CONTROLLERS, where, "ordering", "asc", null, null);
        return mSQLiteDatabase.rawQuery(sql, new String[]{String.valueOf(controllerName)});
    }

    /**
     * The id is bound as text against the id column.
     */
    public Cursor getControllerById(String controllerId) {
        String where = "id = ? ";

        String sql = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_CONTROLLERS, where, "ordering", "asc", null, null);
        return mSQLiteDatabase.rawQuery(sql, new String[]{String.valueOf(controllerId)});
    }

    /**
     * Inserts one controllers row per map, copying every entry as a column. Each value is cast to
     * String, so a map holding another value type throws ClassCastException and stops the loop;
     * rows inserted before that stay, since no transaction wraps the loop.
     */
    public void insertControllers(HashMap<String, Object>[] data) {
        if(data != null && data.length > 0) {
            String key, value;

            for(int i = 0; i< data.length;i++) {
                HashMap<String, Object> item = data[i];
                String controller_name = (String) item.get("android_controller");

                Logger.logD(SQLiteHelper.class.getSimpleName(), "controller name : " + controller_name);

                Iterator<Map.Entry<String, Object>> iterator = item.entrySet().iterator();
                ContentValues cv = new ContentValues();

                while(iterator.hasNext()) {
                    Map.Entry<String, Object> entry = iterator.next();

                    key = entry.getKey();
                    value = (String)entry.getValue();

                    cv.put(key, value);
                }

                // Fetches the handle through getDB before each insert, so a closed handle is
                // reopened first.
                mSQLiteDatabase = getDB();
                mSQLiteDatabase.insert(QueryFactory.TABLE_NAME_CONTROLLERS, null, cv);
            }
        }
    }

    /**
     * A null where clause matches every row, so the controllers table is emptied.
     */
    public void deleteAllControllers() {
        mSQLiteDatabase.delete(QueryFactory.TABLE_NAME_CONTROLLERS, null, null);
    }

    /**
     * Turns the two booleans into YES or NO and compares them with the upper-cased columns.
     * Example: (true, false) gives upper(active) = 'NO' and upper(visible) = 'YES'.
     */
    public Cursor getControllers(boolean visible, boolean active) {
        Cursor cursor;
        String active_s = active ? "YES" : "NO";
        String query, where;

        where = "upper(active) = '" + active_s + "' and upper(visible) = '" + ((visible)?("YES"):("NO")) + "' and android_controller <> '' and android_controller is not null ";
        query = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_CONTROLLERS, where, "ordering", "ASC", null, null);

        cursor = mSQLiteDatabase.rawQuery(query, null);

        return cursor;
    }

    /**
     * Selects the single column named by param for the given controller; param goes into the
     * column list as text, while the name is bound.
     */
    public Cursor getControllerParam(String controllerName, String param) {
        ArrayList<String> params = new ArrayList<String>();
        params.add(param);

        String where = "android_controller = ? ";
        String sql = QueryFactory.getSelectQueryWhere(params, QueryFactory.TABLE_NAME_CONTROLLERS,where, "ordering", "asc", null, null);
        return mSQLiteDatabase.rawQuery(sql, new String[]{String.valueOf(controllerName)});
    }

    /**
     * The sort column follows status: "1" sorts by redemption_date, "2" by expiration_date, and
     * anything else, including null, by creation_date, always ascending.
     */
    public Cursor getVouchers(String status) {
        String orderBy = "creation_date";
        String where = "status " + EquationBuilder.SQLEqual(status) + " ";

        if(status != null && status.compareToIgnoreCase("1") == 0) {
            orderBy = "redemption_date";
        }

        if(status != null && status.compareToIgnoreCase("2") == 0) {
            orderBy = "expiration_date";
        }

        String sql = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_VOUCHERS_USERS, where, orderBy, "asc", null, null);
        return mSQLiteDatabase.rawQuery(sql, null);
    }

    public Cursor getVoucherDetails(String status, String vcode){
        String where = "status " + EquationBuilder.SQLEqual(status) + " and vcode " + EquationBuilder.SQLEqual(vcode);
        String sql = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_VOUCHERS_USERS, where, null, null, null, null);
        return mSQLiteDatabase.rawQuery(sql, null);
    }

    public Cursor getStaff() {
        String sql = QueryFactory.getSelectQuery(null, QueryFactory.TABLE_NAME_STAFF, null, "ordering", "asc", null);
        return mSQLiteDatabase.rawQuery(sql, null);
    }

    /**
     * A null or empty category returns every staff row; both cases sort by ordering descending,
     * unlike getStaff, which sorts ascending.
     */
    public Cursor getFilteredStaffs(String category) {
        String sql;
        String where = null;

        if (category != null && category.length() > 0) {
            where = "category " + EquationBuilder.SQLEqual(category);
        }

        sql = where == null ? QueryFactory.getSelectQuery(null, QueryFactory.TABLE_NAME_STAFF, where, "ordering", "desc", null) : QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_STAFF, where, "ordering", "desc", null, null);
        return mSQLiteDatabase.rawQuery(sql, null);
    }

    public Cursor getStaffsCategory() {
        String sql = QueryFactory.getSelectQuery(null, QueryFactory.TABLE_NAME_STAFF, null, null, null, "category");
        return mSQLiteDatabase.rawQuery(sql, null);
    }

    /**
     * Filters on a weekday column, while getActivitiesItemsVersioned filters on week_day.
     */
    public Cursor getActivitiesSectionsBySelectionDay(String location, int weekday) {
        ArrayList<String> fields = new ArrayList<String>();
        fields.add("id as _id");

        String where = "location_id " + EquationBuilder.SQLEqual(location) + " and weekday " + EquationBuilder.SQLEqual(weekday);

        String sql = QueryFactory.getSelectQueryWhere(fields, QueryFactory.TABLE_NAME_ACTIVITIES_PLANNING, where, null, null, null, null);
        return mSQLiteDatabase.rawQuery(sql, null);
    }

    public Cursor getActivitiesItemsVersioned(String location, int weekday) {
        String where = "location_id " + EquationBuilder.SQLEqual(location) + " and week_day " + EquationBuilder.SQLEqual(weekday);

        String sql = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_ACTIVITIES_PLANNING, where, "hour", "asc", null, null);
        return mSQLiteDatabase.rawQuery(sql, null);

    }


    /**
     * range is the first two characters of hour and title appends ":00"; example: hour "09:30"
     * gives range "09" and title "09:00". getActivitiesItems takes such a range to list the rows
     * of one section.
     */
    public Cursor getActivitiesSections(String location, int weekday) {

        // one section per hour of the day
        String query = "SELECT SUBSTR(hour,1,2) as range , SUBSTR(hour,1,2)||':00'  as title FROM app_activities_planning"
                + " WHERE location_id" + EquationBuilder.SQLEqual(location) + " AND weekday" + EquationBuilder.SQLEqual(weekday)
                + " GROUP BY SUBSTR(hour,1,2)"
                + " ORDER BY SUBSTR(hour,1,2) ASC";

        return mSQLiteDatabase.rawQuery(query, null);


    }

    /**
     * Compares the same two-character hour prefix as getActivitiesSections, so range must have
     * that form, e.g. "09".
     */
    public Cursor getActivitiesItems(String location, int weekday, String range) {
        String query = "SELECT * FROM app_activities_planning" +
                " WHERE location_id" + EquationBuilder.SQLEqual(location) + " AND weekday" + EquationBuilder.SQLEqual(weekday)
                + " AND SUBSTR(hour,1,2)" + EquationBuilder.SQLEqual(range)
                + " ORDER BY hour ASC";

        return mSQLiteDatabase.rawQuery(query, null);
    }

    public Cursor getBookingDetail(String uniqueid) {
        return mSQLiteDatabase.rawQuery("SELECT id as _id, * FROM app_activities_planning WHERE uniqueid" + EquationBuilder.SQLEqual(uniqueid), null);
    }

    public Cursor getWeekDay(String uniqueid) {
        return mSQLiteDatabase.rawQuery("SELECT weekday FROM app_activities_planning WHERE uniqueid" + EquationBuilder.SQLEqual(uniqueid), null);
    }

    /**
     * Courses of one location sorted by name; getAllCourses sorts by location_name instead.
     */
    public Cursor getCoursesByLocation(String location) {
        return mSQLiteDatabase.rawQuery("SELECT id as _id, * FROM app_courses WHERE location_id" + EquationBuilder.SQLEqual(location) + " ORDER BY name ASC", null);
    }

    public Cursor getAllCourses() {
        return mSQLiteDatabase.rawQuery("SELECT id as _id, * FROM app_courses ORDER BY location_name ASC", null);
    }

    public Cursor getServiceInfo(long id) {
        return mSQLiteDatabase.rawQuery("SELECT id as _id, * FROM app_services WHERE id" + EquationBuilder.SQLEqual(Long.valueOf(id)), null);
    }

    public Cursor getServices() {
        return mSQLiteDatabase.rawQuery("SELECT id as _id, * FROM app_services ORDER BY ordering ASC", null);
    }

    /**
     * An empty category lists all services by ordering descending, whereas getServices sorts
     * ascending.
     */
    public Cursor getFilteredServices(String category) {
        return Utils.isEmpty(category) ? mSQLiteDatabase.rawQuery("SELECT id as _id, * FROM app_services ORDER BY ordering DESC", null) : mSQLiteDatabase.rawQuery("SELECT id as _id, * FROM app_services WHERE category" + EquationBuilder.SQLEqual(category) + " ORDER BY ordering DESC", null);
    }

    public Cursor getServicesCategory() {
        return mSQLiteDatabase.rawQuery("SELECT category FROM app_services GROUP BY category", null);
    }

    /**
     * Only the unfiltered branch sorts by date; the category filter adds no ORDER BY.
     */
    public Cursor getFilteredProducts(String category_uniqid) {
        return Utils.isEmpty(category_uniqid) ? mSQLiteDatabase.rawQuery("SELECT id as _id, * FROM app_products ORDER BY date DESC", null) : mSQLiteDatabase.rawQuery("SELECT id as _id, * FROM app_products WHERE category_uniqid" + EquationBuilder.SQLEqual(category_uniqid), null);
    }

    public Cursor getFilteredProductsExt(String category_uniqid) {
        return Utils.isEmpty(category_uniqid) ? mSQLiteDatabase.rawQuery("SELECT id as _id, * FROM app_products_ecommerce ORDER BY date DESC", null) : mSQLiteDatabase.rawQuery("SELECT id as _id, * FROM app_products_ecommerce WHERE category_uniqid" + EquationBuilder.SQLEqual(category_uniqid), null);
    }

    /**
     * location_id is always applied; category_uniqid is added only when non-empty.
     */
    public Cursor getFilteredProducts(String category_uniqid, String location_id) {
        return Utils.isEmpty(category_uniqid) ? mSQLiteDatabase.rawQuery("SELECT id as _id, * FROM app_products WHERE location_id" + EquationBuilder.SQLEqual(location_id) + " ORDER BY date DESC", null) : mSQLiteDatabase.rawQuery("SELECT id as _id, * FROM app_products WHERE category_uniqid" + EquationBuilder.SQLEqual(category_uniqid) + " AND location_id" + EquationBuilder.SQLEqual(location_id), null);
    }

    public Cursor getFilteredProductsExt(String category_uniqid, String location_id) {
        return Utils.isEmpty(category_uniqid) ? mSQLiteDatabase.rawQuery("SELECT id as _id, * FROM app_products_ecommerce WHERE location_id" + EquationBuilder.SQLEqual(location_id) + " ORDER BY date DESC", null) : mSQLiteDatabase.rawQuery("SELECT id as _id, * FROM app_products_ecommerce WHERE category_uniqid" + EquationBuilder.SQLEqual(category_uniqid) + " AND location_id" + EquationBuilder.SQLEqual(location_id), null);
    }

    /**
     * The rows of a products table (app_products, app_products_ecommerce) of the category of that
     * name, as the category popups list it; "" gives them all.
     */
    public Cursor getProductsByCategoryName(String table, String category) {
        // The category is bound as an argument here, while table is concatenated into the SQL
        // text.
        return Utils.isEmpty(category) ? mSQLiteDatabase.rawQuery("SELECT id as _id, * FROM " + table + " ORDER BY date DESC", null) : mSQLiteDatabase.rawQuery("SELECT id as _id, * FROM " + table + " WHERE category = ? ORDER BY date DESC", new String[] { category });
    }

    /**
     * DISTINCT returns each category under parentName once.
     */
    public Cursor getProductsCategory(String parentName) {
        String sql = "SELECT DISTINCT category FROM app_products WHERE parent_name" + EquationBuilder.SQLEqual(parentName);
        return mSQLiteDatabase.rawQuery(sql, null);
    }

    public Cursor getProductsExtCategory(String parentName) {
        String sql = "SELECT DISTINCT category FROM app_products_ecommerce WHERE parent_name" + EquationBuilder.SQLEqual(parentName);
        return mSQLiteDatabase.rawQuery(sql, null);
    }

    /**
     * table is concatenated into the SQL, and DISTINCT removes repeated names.
     */
    public Cursor getItemCategories(String table, String parentId) {
        String sql = "SELECT DISTINCT name FROM " + table + " WHERE parent_id" + EquationBuilder.SQLEqual(parentId);

        return mSQLiteDatabase.rawQuery(sql, null);
    }

    public Cursor getProductsDetail(long id) {
        return mSQLiteDatabase.rawQuery("SELECT id as _id, * FROM app_products WHERE id" + EquationBuilder.SQLEqual(Long.valueOf(id)), null);
    }

    public Cursor getEComProductsDetail(long id) {
        return mSQLiteDatabase.rawQuery("SELECT id as _id, * FROM app_products_ecommerce WHERE id" + EquationBuilder.SQLEqual(Long.valueOf(id)), null);
    }

    public Cursor getRelatedImages(String uniqueid) {
        return mSQLiteDatabase.rawQuery("SELECT * FROM app_relatedimages WHERE uniqueid" + EquationBuilder.SQLEqual(uniqueid), null);
    }

    public Cursor getCategoriesOfComponent(String componentName) {
        // Uses the helper's readable connection from getReadableDatabase instead of
        // mSQLiteDatabase; its first open also runs SQLiteOpenHelper's version handling.
        return getReadableDatabase().rawQuery("SELECT id as _id, * FROM app_categories WHERE component" + EquationBuilder.SQLEqual(componentName) + " ORDER BY name ASC", null);
    }

    public Cursor getRootCategoris(String componentName, String parentId) {
        // A parentId of "0" selects the root categories of componentName; any other value selects
        // the children of that parent.
        return Utils.isNotEmpty(parentId) && parentId.equals("0") ? getReadableDatabase().rawQuery("SELECT id as _id, * FROM app_categories WHERE component" + EquationBuilder.SQLEqual(componentName) + " AND parent_id" + EquationBuilder.SQLEqual("0"), null) : getReadableDatabase().rawQuery("SELECT id as _id, * FROM app_categories WHERE component" + EquationBuilder.SQLEqual(componentName) + " AND parent_id" + EquationBuilder.SQLEqual(parentId), null);
    }

    /**
     * COUNT(*) yields one row, so the count is read straight after moveToFirst and the cursor is
     * closed here.
     */
    public int getAppSettingsCount() {
        Cursor c = mSQLiteDatabase.rawQuery("SELECT COUNT(*) FROM app_settings", null);
        c.moveToFirst();
        int icount = c.getInt(0);
        c.close();
        return icount;
    }

    /**
     * Pages through app_settings with no ORDER BY, so rows come in whatever order SQLite returns
     * them. Example: limit 50, offset 100 returns the 101st to 150th rows of that order.
     */
    public Cursor getPartialSettings(int limit, int offset) {
        return mSQLiteDatabase.rawQuery("SELECT id as _id, * FROM app_settings LIMIT " + limit + " OFFSET " + offset, null);
    }

    public Cursor getImageGalleries() {
        return mSQLiteDatabase.rawQuery("SELECT id as _id, * FROM app_galleries ORDER BY date DESC", null);
    }

    public Cursor getImageGallery(long id) {
        return mSQLiteDatabase.rawQuery("SELECT * FROM app_galleries WHERE id" + EquationBuilder.SQLEqual(Long.valueOf(id)), null);
    }

    public Cursor getVideoGalleries() {
        return mSQLiteDatabase.rawQuery("SELECT id as _id, * FROM app_videogalleries ORDER BY date DESC", null);
    }

    public Cursor getVideoInfo(long id) {
        return mSQLiteDatabase.rawQuery("SELECT id as _id, * FROM app_videosgallery WHERE id" + EquationBuilder.SQLEqual(Long.valueOf(id)), null);
    }

    /** The cached videos (app_videosgallery) of the gallery gid; all of them when gid is empty. */
    public Cursor getVideos(String gid) {
        if (Utils.isEmpty(gid))
            return mSQLiteDatabase.rawQuery("SELECT id as _id, * FROM app_videosgallery", null);
        return mSQLiteDatabase.rawQuery("SELECT id as _id, * FROM app_videosgallery WHERE gid = ?", new String[] { gid });
    }

    public Cursor getVideoGallery(long id) {
        return mSQLiteDatabase.rawQuery("SELECT id as _id, * FROM app_videosgallery WHERE id" + EquationBuilder.SQLEqual(Long.valueOf(id)), null);
    }

    public Cursor getBiography() {
        // LIMIT 0,1 means offset 0 and count 1, so only the first row is returned.
        return mSQLiteDatabase.rawQuery("SELECT id as _id,* FROM app_biography  LIMIT 0,1", null);
    }

    /**
     * Returns the highest lastupdate of table as text, or "0" when the table is empty, because MAX
     * over no rows still yields one row holding NULL.
     */
    public String getLastUpdate(String table) {
        String timestamp = "0";
        Cursor lastupdate = mSQLiteDatabase.rawQuery("SELECT MAX(lastupdate) AS last FROM " + table, null);

        lastupdate.moveToFirst();

        if (lastupdate.getString(lastupdate.getColumnIndex("last")) != null) {
            timestamp = lastupdate.getString(lastupdate.getColumnIndex("last"));
        }

        Utils.manageCursor(lastupdate);
        return timestamp;
    }

    /**
     * Creates app_favorites when absent, so on a fresh database this call must precede
     * getFavorites, whose joins need the table; isFavoriteExist does not, since getFavoritesCount
     * turns the missing-table error into 0. Returns true after an insert is attempted and false
     * when a matching favorite already exists.
     */
    public boolean addFavorites(String uniqueid, String type) {
        boolean result = false;

        mSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS app_favorites(id INTEGER PRIMARY KEY NOT NULL,uniqueid VARCHAR NOT NULL UNIQUE,type VARCHAR DEFAULT '')");

        // Duplicates are checked on uniqueid and type together.
        if (getFavoritesCount(uniqueid, type) == 0) {
            try {
                ContentValues cv = new ContentValues();
                cv.put("uniqueid", uniqueid);
                cv.put("type", type);
                mSQLiteDatabase.insert("app_favorites", null, cv);

                result = true;

            } catch (Exception ex) {

                ex.printStackTrace();

            }

        }

        return result;

    }

    /**
     * Returns false when app_favorites does not exist yet, because getFavoritesCount logs the
     * error and yields 0.
     */
    public boolean isFavoriteExist(String uniqueid, String type) {
        boolean exist = false;

        if (getFavoritesCount(uniqueid, type) > 0) {
            exist = true;
        }

        return exist;
    }

    /**
     * type picks the joined table: events, video, news, location, poi, product or
     * ecommerce_product, and any other value falls to app_activities_planning. The inner join
     * keeps only favorites whose uniqueid still exists in that table. type must not be null.
     */
    public Cursor getFavorites(String type) {
        if (type.equals("events"))
            return mSQLiteDatabase.rawQuery("SELECT b.id as _id, b.uniqueid, b.title, b.subtitle, b.category, b.date, b.image FROM app_favorites as a INNER JOIN app_events AS b ON a.uniqueid=b.uniqueid ORDER BY b.date DESC", null);

        else if (type.equals("video"))
            return mSQLiteDatabase.rawQuery("SELECT b.id as _id, b.uniqueid, b.name, b.image FROM app_favorites as a INNER JOIN app_videosgallery AS b ON a.uniqueid=b.uniqueid ORDER BY b.lastupdate DESC", null);

        else if (type.equals("news"))
            return mSQLiteDatabase.rawQuery("SELECT b.id as _id, b.uniqueid, b.title, b.subtitle, b.category, b.date, b.image FROM app_favorites as a INNER JOIN app_news  AS b ON a.uniqueid=b.uniqueid ORDER BY b.date DESC", null);

        else if (type.equals("location"))
            return mSQLiteDatabase.rawQuery("SELECT b.id as _id, b.uniqueid, b.name, b.address, b.city, b.image, b.name FROM app_favorites as a INNER JOIN app_locations AS b ON a.uniqueid=b.uniqueid ORDER BY b.name ASC", null);

        else if (type.equals("poi"))
            return mSQLiteDatabase.rawQuery("SELECT b.id as _id, b.uniqueid, b.name, b.address, b.city, b.image, b.name FROM app_favorites as a INNER JOIN app_points_of_interest AS b ON a.uniqueid=b.uniqueid ORDER BY b.name ASC", null);

        else if (type.equals("product"))
            return mSQLiteDatabase.rawQuery("SELECT b.id as _id, b.uniqueid, b.title, b.subtitle, b.category, b.price, b.image FROM app_favorites as a INNER JOIN app_products AS b ON a.uniqueid=b.uniqueid ORDER BY b.date DESC", null);

        else if (type.equals("ecommerce_product"))
            return mSQLiteDatabase.rawQuery("SELECT b.id as _id, b.uniqueid, b.title, b.subtitle, b.category, b.price, b.image FROM app_favorites as a INNER JOIN app_products_ecommerce AS b ON a.uniqueid=b.uniqueid ORDER BY b.date DESC", null);
        else
            return mSQLiteDatabase.rawQuery("SELECT b.id as _id, b.uniqueid, b.id AS activity_id, b.name, b.hour, b.hour_stop, b.area, b.weekday, b.color, b.image FROM app_favorites as a INNER JOIN app_activities_planning AS b ON a.uniqueid=b.uniqueid ORDER BY b.name ASC", null);
    }

    /**
     * Removes by uniqueid whatever its type; the condition text is passed as the whereClause with
     * no arguments.
     */
    public void deleteFavorite(String uniqueid) {
        mSQLiteDatabase.delete("app_favorites", "uniqueid" + EquationBuilder.SQLEqual(uniqueid), null);
    }

    public Cursor getNewsInfo(long id) {
        return mSQLiteDatabase.rawQuery("SELECT id as _id, * FROM app_news  WHERE id" + EquationBuilder.SQLEqual(Long.valueOf(id)), null);
    }

    // get event specific info based on id
    public Cursor getEventDetail(long id) {
        return mSQLiteDatabase.rawQuery("SELECT id as _id, * FROM app_events WHERE id" + EquationBuilder.SQLEqual(Long.valueOf(id)), null);
    }

    // get booking activity specific info based on id
    public Cursor getActivityInfo(long id) {
        return mSQLiteDatabase.rawQuery("SELECT id as _id, * FROM app_activities_planning WHERE id" + EquationBuilder.SQLEqual(Long.valueOf(id)), null);
    }

    /**
     * Reads the count from the first row of QueryFactory.getCountQuery; a failure while reading
     * leaves the result at 0, while a failing query throws to the caller.
     */
    public int getCount(String tableName) {
        int count = 0;
        String countQuery = QueryFactory.getCountQuery(tableName, null);
        Cursor rawQuery = mSQLiteDatabase.rawQuery(countQuery, null);

        try {
            rawQuery.moveToFirst();
            count = rawQuery.getInt(0);

        } catch (Exception e) {

        }

        return count;
    }

}

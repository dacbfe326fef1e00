/*
 * Central store for app configuration. It wraps several private SharedPreferences files, opened
 * once from the application context, plus controller rows read through SQLiteHelper and returned
 * as string maps. A single instance must be built with createInstance before getInstance is used,
 * since getInstance otherwise returns null. Server settings are written in bulk by
 * saveAllSettings, which keeps values and their types in two parallel stores keyed alike; get and
 * getSettingType read them back. removeDeletedSettings treats a stored value as an image filename
 * to delete, beacons live as one Gson JSON array, and update timestamps, the image-pack URL and
 * action execution times each have their own store.
 */
package com.zentetix.framework;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SettingsManager {
	
	/**
	 * Set once by createInstance and shared by every caller afterwards; it is never reset, so the
	 * context given on the first call is the one kept.
	 */
	private static SettingsManager instance;
	private Context context;
	private static final String COMMENT_LOCATIOM_STATUS_TIME=null;
	
	/**
	 * One preferences file per concern, all opened in the constructor, so none of these is null
	 * once an instance exists.
	 */
	private SharedPreferences settings_type_list,settings_list,beacons_settings_list,last_update_setting,update_img_pack,in4u_setting,first_update_setting,comments_settings;
	
	private static String FIRST_UPDATE_SETTING_NAME="f_updt_m",COMMENTS_SETTING_NAME="comments_settings",
			LAST_UPDATE_SETTING_NAME="l_updt_m",IN4U_NAME="in4u_m",UPDT_IMG_PACK_NAME="img_pack_updt_m",
			SETTINGS_LIST_NAME="settings_m",BEACONS_SETTINGS_LIST_NAME="beacons_m",SETTINGS_TYPE_ALL_NAME="settings_a_am",
	LASTUPDATE_NAME="last_updt",FIRSTUPDATE_NAME="frst_updt",IMAGEPACKURL_NAME="img_updt",
	COMMENT_LOCATIOM_STATUS="comm_loc_sta",ACTION_EXECUTION_LIST="ac_e_l";
	
	/**
	 * Reads false until set_comment_location_active stores a value; the setters use commit, which
	 * writes synchronously before returning.
	 */
	public boolean is_comment_location_active(){
		return comments_settings.getBoolean(COMMENT_LOCATIOM_STATUS, false);
	}
	
	public void set_comment_location_active(boolean status){
		comments_settings.edit().putBoolean(COMMENT_LOCATIOM_STATUS, status).commit();
	}
	
	public boolean is_comment_location_first_time(){
		return comments_settings.getBoolean(COMMENT_LOCATIOM_STATUS_TIME, true);
	}
	
	public void set_comment_location_first_time(boolean status){
		comments_settings.edit().putBoolean(COMMENT_LOCATIOM_STATUS_TIME, status).commit();
	}
	
	
	/**
	 * Every store is opened from the application context, and createInstance passes the
	 * application context here too; mode 0 is Context.MODE_PRIVATE.
	 */
	private SettingsManager(Context context){
		this.context = context;
		last_update_setting = context.getApplicationContext().getSharedPreferences(LAST_UPDATE_SETTING_NAME,0);
		first_update_setting = context.getApplicationContext().getSharedPreferences(FIRST_UPDATE_SETTING_NAME,0);
		update_img_pack = context.getApplicationContext().getSharedPreferences(UPDT_IMG_PACK_NAME,0);
		in4u_setting = context.getApplicationContext().getSharedPreferences(IN4U_NAME,0);
		settings_list =  context.getApplicationContext().getSharedPreferences(SETTINGS_LIST_NAME,0);
		beacons_settings_list =  context.getApplicationContext().getSharedPreferences(BEACONS_SETTINGS_LIST_NAME,0);
		settings_type_list =  context.getApplicationContext().getSharedPreferences(SETTINGS_TYPE_ALL_NAME,0);
		comments_settings=context.getApplicationContext().getSharedPreferences(COMMENTS_SETTING_NAME,0);
		
	}
	
	/**
	 * Reads controllers filtered by the visible and active flags and turns each row into a
	 * column-name map with Utils.parseDataFromCursor. Every row is tagged with the controller
	 * navigation type; a null from the parser is returned as is.
	 */
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> getControllers(boolean visible, boolean active) {
		
		Cursor cursor = SQLiteHelper.getInstance(context).getControllers(visible, active);
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		
		mDataSet = Utils.parseDataFromCursor(cursor);
		
		if (mDataSet!=null && mDataSet.size()>0)
		{
			for(ConcurrentHashMap<String, String> item : mDataSet)
			{
				item.put(NavigationFactory.NAVIGATION_TYPE, NavigationFactory.NAVIGATION_TYPE_CONTROLLER);
			}
		}
		
		return mDataSet;
		
	}
	
	/**
	 * Returns the first column of the first row, or an empty string when the query matches
	 * nothing; the cursor goes to Utils.manageCursor on both paths before returning.
	 */
	public String getControllerParam(String controllerName, String field) {
		
		Cursor cursor = SQLiteHelper.getInstance(context).getControllerParam(controllerName, field);
		cursor.moveToFirst();
		if(cursor.getCount()>0)
		{
			String value = cursor.getString(0);
			Utils.manageCursor(cursor);
			return value;
		}
		else
		{
			Utils.manageCursor(cursor);
			return "";
		}
	}
	
	/**
	 * Timestamps are kept as strings keyed by action id, so an action never recorded reads as "0".
	 */
	public String getActionLastExecute(String action_id){
		
		SharedPreferences action_exec=context.getSharedPreferences(ACTION_EXECUTION_LIST,0);
		String timestamp= action_exec.getString(action_id, "0");
		return timestamp;
	}
	
	/**
	 * Stores the long in decimal string form, e.g. 1500 becomes "1500", so callers of
	 * getActionLastExecute must parse it back to a number.
	 */
	public void setActionLastExecute(String action_id,long timestamp){
		SharedPreferences action_exec=context.getSharedPreferences(ACTION_EXECUTION_LIST,0);
		String timestamp_s="0";
		try{
			
			timestamp_s=String.valueOf(timestamp);
			
		}catch(Exception e){
			
		}
		action_exec.edit().putString(action_id, timestamp_s).commit();
	}
	
	/**
	 * Only the first matching row is used, and it is tagged as a controller; with no match the
	 * freshly created empty map is returned.
	 */
	public ConcurrentHashMap<String, String> getControllerByNameFromDB(String controller_name) {
		
		Cursor cursor = SQLiteHelper.getInstance(context).getControllerByName(controller_name);
		ConcurrentHashMap<String, String> ctr = new ConcurrentHashMap<String ,String>();
		CopyOnWriteArrayList<ConcurrentHashMap<String , String>> items = Utils.parseDataFromCursor(cursor);
		if(items!=null && items.size()>0){
		ctr = items.get(0);
		
		ctr.put(NavigationFactory.NAVIGATION_TYPE, NavigationFactory.NAVIGATION_TYPE_CONTROLLER);
		}
		return ctr;
	}
	
	/**
	 * Unlike getControllerByNameFromDB this uses the default-name query and adds no navigation
	 * type; if the parsed list is null, the exception from iterator() is caught and an empty map
	 * comes back.
	 */
	public ConcurrentHashMap<String, String> getControllerByName(String controller_name) {
		
		Cursor cursor = SQLiteHelper.getInstance(context).getControllerByNameDefault(controller_name);
		ConcurrentHashMap<String, String> ctr = new ConcurrentHashMap<String ,String>();
		CopyOnWriteArrayList<ConcurrentHashMap<String , String>> items = Utils.parseDataFromCursor(cursor);
		
		try {
		Iterator<ConcurrentHashMap<String, String>> iterator = items.iterator();
		if(iterator.hasNext()) {
			ctr = iterator.next();
		}
		
		}
		catch(Exception e) {
			
		}
		
		return ctr;
	}
	
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> getAllControllersFromDB() {
		
		Cursor cursor = SQLiteHelper.getInstance(context).getControllers();
		cursor.moveToFirst();
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		mDataSet = Utils.parseDataFromCursor(cursor);
		
		if (mDataSet!=null && mDataSet.size()>0) {
			for(ConcurrentHashMap<String, String> item : mDataSet) {
				item.put(NavigationFactory.NAVIGATION_TYPE, NavigationFactory.NAVIGATION_TYPE_CONTROLLER);
			}
		}
		
		return mDataSet;
		
	}
	
	/**
	 * Returns the rows exactly as parsed, without the navigation-type tag that
	 * getAllControllersFromDB adds.
	 */
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> getAllControllers() {
		
		Cursor cursor = SQLiteHelper.getInstance(context).getAllControllers();
		cursor.moveToFirst();
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		mDataSet = Utils.parseDataFromCursor(cursor);
		
		return mDataSet;
		
	}
	
	/**
	 * Applies the same controller tagging as getControllers to the rows of
	 * getCategoriesControllersWithComponents.
	 */
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> getCategoriesControllersWidthComponentsFromDB() {
		Cursor cursor = SQLiteHelper.getInstance(context).getCategoriesControllersWithComponents();
		cursor.moveToFirst();
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		mDataSet = Utils.parseDataFromCursor(cursor);
		
		if (mDataSet!=null && mDataSet.size()>0) {
			for(ConcurrentHashMap<String, String> item : mDataSet) {
				item.put(NavigationFactory.NAVIGATION_TYPE, NavigationFactory.NAVIGATION_TYPE_CONTROLLER);
			}
		}
		
		return mDataSet;
	}
	
	/**
	 * True, if the settings manager has a key in4u
	 * and the key in4u is not 0
	 */
	public boolean has_in4you(){
		// Example: a stored "1" gives true, while "" (the default when unset) or "0" gives false.
		return in4u_setting.getString("in4u_integration","").length()!=0 && in4u_setting.getString("in4u_integration","").compareToIgnoreCase("0")!=0;
	}
	
	public void set_in4you(String in4u){
		in4u_setting.edit().putString("in4u_integration",in4u).commit();
	}
	
	public void saveControllers(HashMap<String, Object> [] controllers) {
		SQLiteHelper.getInstance(context).insertControllers(controllers);
	}
	
	public void deleteControllers(){
		SQLiteHelper.getInstance(context).deleteAllControllers();
	}
	
	/**
	 * Writes each entry's value and type under the same key in two separate stores, skipping
	 * entries whose key or value is null or empty. Returns true whenever the list is non-empty,
	 * even if every entry was skipped.
	 */
	public boolean saveAllSettings(ArrayList<Hashtable<String, String>> settings_h){
		boolean saved=false;
		if (settings_h != null && settings_h.size() >0) {
			saved=true;
			SharedPreferences.Editor settings_editor = settings_list.edit();
			SharedPreferences.Editor settings_type_editor = settings_type_list.edit();
			for(Hashtable<String, String> settings_h_s : settings_h){
				
				String key=settings_h_s.get("key");
				String value_s=settings_h_s.get("value");
				String type=settings_h_s.get("type");
				if(key!=null && key.length()>0 && value_s!=null && value_s.length()>0){
					settings_editor.putString(key, value_s);
					settings_type_editor.putString(key, type);
				}
				
			}
			
			// Each editor commits once after the loop, so a batch costs two writes rather than one
			// per entry.
			settings_type_editor.commit();
				settings_editor.commit();
				
				
				
			
		}
		return saved;
	}
	
	/**
	 * Walks every row and copies all of its columns. If several rows match, later rows overwrite
	 * earlier values, so the map holds the last row plus the controller navigation type; it stays
	 * empty when nothing matches.
	 */
	public HashMap<String, String> getControllerById(String id) {
		Cursor cursor = SQLiteHelper.getInstance(context).getControllerById(id);
		HashMap<String, String> ctr = new HashMap<String ,String>();
		if(cursor.getCount()>0){
			while(cursor.moveToNext()) {
				int colCount = cursor.getColumnCount();
				String fieldName, fieldValue;
				for(int i=0; i< colCount; i++) {
					fieldName = cursor.getColumnName(i);
					fieldValue = cursor.getString(i);
					ctr.put(fieldName, fieldValue);
				}
				ctr.put(NavigationFactory.NAVIGATION_TYPE, NavigationFactory.NAVIGATION_TYPE_CONTROLLER);
			}
		}
		Utils.manageCursor(cursor);
		
		
		return ctr;
	}
	/**
	 * Remove all the files of deleted setting
	 * @param settings_h
	 */
	public void removeDeletedSettings(HashMap<String, String> settings_h){
		// Only the keys of settings_h are used. Each key's currently saved value is taken as a
		// filename in the image directory, that file is deleted, and the key is then removed from
		// the settings store. The same editor is committed on every pass, so the removals
		// accumulate.
		if (settings_h != null && settings_h.size() >0) {
			SharedPreferences.Editor settings_editor = settings_list.edit();
			HashMap<String, String> allSavedSettings = getAllSavedSettings();
			for(Map.Entry<String, String> item:settings_h.entrySet()){
				String item_key=item.getKey();
				//take filename
				String filename = allSavedSettings.get(item_key);
				removeDeletedImages(context,filename);
				//remove from prefs
				settings_editor.remove(item_key);
				settings_editor.commit();
			}
		}
	}
	
	/**
	 * When the key had no saved value, filename is null and new File throws NullPointerException,
	 * which the catch absorbs while the caller still removes the key. A delete that fails is
	 * retried at JVM exit through deleteOnExit.
	 */
	private void removeDeletedImages(Context context,String filename){
		String imgDir = PathManager.getInstance(context).getImgDir();
		try{
		File mydir = new File(imgDir); 
		
		if(mydir.exists()&&mydir.isDirectory() ){
		File file= new File(mydir, filename);
		if(file.exists()){
			boolean delete = file.delete();
			if(!delete)	file.deleteOnExit();
			}
		}
		}catch(Exception e){
			
		}
	}
	
	/**
	 * Holds each setting key with the string value written by saveAllSettings; the types are kept
	 * in the separate type store.
	 */
	public HashMap<String,String> getAllSavedSettings(){
		HashMap<String, String> actual_settings = (HashMap<String, String>) settings_list.getAll();
		return actual_settings;
	
	}
	/**
	 * A null or empty array leaves the previously stored beacons in place; otherwise the whole
	 * array replaces the old JSON under the "beacon" key.
	 */
	public void saveBeacons(HashMap<String, Object>[] beacons) {
		
		if (beacons != null && beacons.length >0) {
			//every time a beacon update
			//it delete the old settings and write again
			//all the new settings
			beacons_settings_list.edit().remove("beacon").commit();
			Gson g = new Gson();
			String json=g.toJson(beacons);
			beacons_settings_list.edit().putString("beacon", json).commit();
		}
	}
	public HashMap<String,  Object> [] getBeaconsSettings() {
		String json=beacons_settings_list.getString("beacon", "");
		Gson g = new Gson();
		// Elements come back as untyped maps, so JSON numbers arrive as Double; when nothing was
		// saved, Gson returns null for the empty string.
		HashMap<String,  Object> [] beacons = g.fromJson(json, HashMap[].class);
		return beacons;
	}
	
	public int size() {
		HashMap<String, String> actual_settings = getAllSavedSettings();
		return actual_settings.size();
	}
	
	public String get(String key) {
		return settings_list.getString(key,"");
	}
	
	public String getSettingType(String key) {
		return settings_type_list.getString(key,"");
	}
	
	/**
	 * A key stored with an empty value counts as absent, which fits saveAllSettings never storing
	 * empty values.
	 */
	public boolean containsKey(String key) {
		return get(key).length()!=0;
	}
	
	
	/**
	 * set first last update
	 * @param updated
	 */
	public void setFirstLastUpdate(boolean updated){
		first_update_setting
		.edit()
		.putBoolean(FIRSTUPDATE_NAME, updated)
		.commit();
	}
	
	/**
	 * return the status of the first update.
	 * @return
	 */
	public boolean getFirstLastUpdate(){
		// Reads false until setFirstLastUpdate(true) has been called.
		return first_update_setting.getBoolean(FIRSTUPDATE_NAME, false);
	}
	
	
	/**
	 * set the last update of the settings
	 * @param lastUpdate
	 */
	public void setLastUpdate(long lastUpdate){
		last_update_setting.edit()
		.putLong(LASTUPDATE_NAME, lastUpdate)
		.commit();
			}
	
	/**
	 * get the last update
	 * @return
	 */
	public long getLastUpdate(){
		
		// A result of 0 means no update time has been recorded.
		return last_update_setting
				.getLong(LASTUPDATE_NAME, 0);
	}

	/**
	 * Get the ImagePack Url
	 * @return
	 */
	public  String getImagePackUrl(){
		return update_img_pack.getString(IMAGEPACKURL_NAME, "");
		
	}
	
	/**
	 * Set the image pack url
	 * @param url
	 */
	public void setImagePackUrl(String url)	{
		// A null or empty URL is ignored, so the previously stored URL stays in place.
		if(url!=null && url.length()!=0)
		update_img_pack.edit().putString(IMAGEPACKURL_NAME, url).commit();
	}
	public static void createInstance(Context context) {
		// Only the first call builds the instance, and later calls do nothing even when given a
		// different context.
		if (instance == null) {
			instance = new SettingsManager(context.getApplicationContext());
		}
	}
	
	/** 
	 * Return the instance of SettingsManager
	 * @return SettingsManager
	 */
	public static SettingsManager getInstance(){
		// When createInstance was never called, this prints a stack trace and returns null rather
		// than throwing.
		if (instance == null)  {
			try {
				throw new Exception("instance of SettingsManager is null!!");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return instance;
	}
}

/*
 * Holds list data as an array of string-keyed maps, together with an optional single detail
 * record, style groups, bindings, a loyalty section and a next value. getData folds the detail
 * record into the data array, and getStyle finds a style by template name or component uid.
 */
package com.zentetix.framework.components;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.framework.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class DataModel {

	private HashMap<String, Object>[] data;

	private HashMap<String, Object> data_detail;
	private HashMap<String, Object>[] styles; 

	private HashMap<String, Object> loyalty_center;

	private String next = "";

	private BinderModel[] bindings;


	public HashMap<String, Object> getLoyalty_center() {
		return loyalty_center;
	}


	public void setLoyalty_center(HashMap<String, Object> notification_center) {
		this.loyalty_center = notification_center;
	}

	/**
	 * Each group's "items" value is cast to a list of LinkedTreeMap, the map type Gson produces
	 * for nested JSON objects. An item matches when its id equals templateName or component_uid,
	 * ignoring case. The break only leaves the inner loop, so a match in a later group replaces an
	 * earlier one. If nothing matches, the result is an empty map.
	 */
	public HashMap<String, Object> getStyle(String component_uid, String templateName){
		HashMap<String, Object> style = new HashMap<String, Object>(0);

		if(styles != null && styles.length > 0){
			for (int i = 0; i < styles.length; i++) {
				ArrayList<LinkedTreeMap<String, Object>> items = ((ArrayList<LinkedTreeMap<String, Object>>)styles[i].get("items")); 
				if(items != null && items.size() > 0){
					for (int j = 0; j < items.size(); j++) {
						LinkedTreeMap<String, Object> linkedTreeMap = items.get(j);
						if(linkedTreeMap != null && linkedTreeMap.get("id") != null){
							String id = (String)linkedTreeMap.get("id");
							if(id != null){								
								if(id.compareToIgnoreCase(templateName) == 0 ||
										id.compareToIgnoreCase(component_uid) == 0){
									style = Utils.parseLinkedTreeMapToHashMap(linkedTreeMap);
									break;
								}								
							}
						}
					}
				}
			}
		}

		
		return style;
	}

	public int getDataSize(){
		return data == null ? 0 : data.length; 
	}

	public HashMap<String, Object>[] getStyles() {
		return styles;
	}

	public void setStyles(HashMap<String, Object>[] styles) {
		this.styles = styles;
	}



	public BinderModel[] getBindings() {
		return bindings;
	}
	public void setBindings(BinderModel[] bindings) {
		this.bindings = bindings;
	}
	/**
	 * When data_detail is non-empty, this call replaces data with a one-element array holding it.
	 * From then on getDataSize returns 1 and getDataByPosition sees only the detail record.
	 */
	public HashMap<String, Object>[] getData() {
		if(data_detail != null && data_detail.size() > 0){
			data = new HashMap[1];
			data[0] = data_detail;
		}

		return data;
	}

	/**
	 * A null or empty array gives an empty map for any position. Otherwise a position past the end
	 * throws with both numbers in the message, such as "position : 3 array size : 2", and a
	 * negative position throws from the array access.
	 */
	public HashMap<String, Object> getDataByPosition(int position){
		HashMap<String, Object> model = new HashMap<String, Object>(0);
		if(data != null && data.length > 0){
			if(position >= data.length){
				throw new ArrayIndexOutOfBoundsException("position : "+ position + " array size : "+data.length);
			}else{
				model = data[position];
			}
		}

		return model;
	}

	public void setDataByPosition(HashMap<String, Object> item, int position){
		data[position] = item;
	}

	public void setData(HashMap<String, Object>[] data) {
		this.data = data;
	}

	public String getNext() {
		return this.next == null ? "" : next;
	}
	public void setNext(String next) {
		this.next = next;
	}


}

/*
 * Shows a dialog listing categories taken from data. When the view is created, it asks the data
 * source listener for data, and onDataChanged parses the JSON, collects the "category" strings and
 * fills the list on the UI thread. Tapping a row resets params to that one category, asks for data
 * again and closes the dialog. setComponent and setOnDataSourceListener must be called before the
 * view is created, since onCreateView uses both.
 */
package com.zentetix.framework.components;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.gson.Gson;
import com.zentetix.framework.components.listeners.OnComponentListener;
import com.zentetix.framework.components.listeners.OnDataSourceListener;
import com.zentetix.framework.components.listeners.OnMIAComponentContainerListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MIAFilterDataComponent extends DialogFragment  implements OnComponentListener{

	

	private HashMap<String, String> app_settings;
	private ComponentWrapper.ComponentModel component;
	/**
	 * Derived from the component in setComponent; it identifies this component in each data
	 * request.
	 */
	private String uid;
	private OnMIAComponentContainerListener onMIAComponentContainerListener;
	private OnDataSourceListener onDataSourceListener;
	/**
	 * Holds the single "category" pair chosen in the list; it is recreated in each onCreateDialog.
	 */
	private List<NameValuePair> params;
	private ListView lv;
	private String[] items;

	public MIAFilterDataComponent() {
		
		app_settings=new HashMap<String, String>();
		uid="";
		
		
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Created here because onCreateDialog runs before onCreateView, whose click handler clears
		// and fills this list.
		params = new ArrayList<NameValuePair>();
		
		
		Dialog value = super.onCreateDialog(savedInstanceState);
		
		value.setTitle("Seleziona categoria");
		
		return value;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		lv=new ListView(getActivity());

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {

				//reset params
				params.clear();
				
				
				// items is the same array the adapter shows, so the clicked position indexes the
				// matching category.
				NameValuePair par = new BasicNameValuePair("category", items[position]);

				params.add(par);
				
				

				// Repeats the creation-time request with this component as requester, now that
				// params holds the chosen category.
				onDataSourceListener.onDataRequested(uid, component.getTarget_uid(), MIAFilterDataComponent.this);
				
				dismiss();
			}

		});
		
		//request data category
		onDataSourceListener.onDataRequested(uid, component.getTarget_uid(), this);
		
		return lv;

	}
	
	/**
	 * The adapter is set inside runOnUiThread so the ListView is touched on the UI thread; any
	 * exception, such as a detached fragment with no activity, is swallowed and the list stays as
	 * it was.
	 */
	private void updateCategories(String[] items){
		this.items=items;
		
		try {
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
			    		      android.R.layout.simple_list_item_1, items);
					
					lv.setAdapter(adapter);
					
					adapter.notifyDataSetChanged();
					
				}
			});
		} catch (Exception e) {
		}
		
	
	}
	
	/**
	 * Keeps non-empty category strings in data order, with duplicates kept. For example,
	 * [{category:"A"},{},{category:"A"}] gives ["A","A"].
	 */
	private String[] getCategoryFromData(DataModel dataModel) {
		ArrayList<String> cate = new ArrayList<String>();
		
		HashMap<String,Object>[] data = dataModel.getData();
		
		for (int i = 0; i < data.length; i++) {
			HashMap<String,Object> object = data[i];
			
			
			String cat=(String) object.get("category");
			
			if(cat!=null && cat.length()>0){
				cate.add(cat);
			}
			
		}
		
		String[] categories=new String[cate.size()];
		
		for (int i = 0; i < cate.size(); i++) {
			categories[i]=cate.get(i);
		}
		
		return categories;
	}
	@Override
	public void onDataChanged(String targetId, String json) {
		
		//get categories from json
		DataModel data=new Gson().fromJson(json, DataModel.class);
		
		// Null or empty data leaves the list unchanged.
		if(data!=null && data.getData()!=null && data.getData().length>0){
			
			//get categories from data
			String[] categories = getCategoryFromData(data);
			
			//update the ui -> listview
			updateCategories(categories);
			
		}
		
	}

	@Override
	public void onParamsRequired() {
	
	}

	@Override
	public void onDataRequired(List<NameValuePair> params) {

	}

	public OnMIAComponentContainerListener getOnMIAListListener() {
		return onMIAComponentContainerListener;
	}

	public void setOnMIAListListener(
			OnMIAComponentContainerListener onMIAComponentContainerListener) {
		this.onMIAComponentContainerListener = onMIAComponentContainerListener;
	}

	public OnDataSourceListener getOnDataSourceListener() {
		return onDataSourceListener;
	}

	public void setOnDataSourceListener(OnDataSourceListener onDataSourceListener) {
		this.onDataSourceListener = onDataSourceListener;
	}

	public ComponentWrapper.ComponentModel getComponent() {
		return component;
	}

	/**
	 * The component must not be null, since its uid is read at once.
	 */
	public void setComponent(ComponentWrapper.ComponentModel component) {
		this.component = component;
		uid=component.getUid();
	}

	public HashMap<String, String> getApp_settings() {
		return app_settings;
	}

	public void setApp_settings(HashMap<String, String> app_settings) {
		this.app_settings = app_settings;
	}

}

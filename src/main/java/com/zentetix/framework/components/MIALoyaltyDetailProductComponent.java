/*
 * Shows a product detail screen whose data is merged from two sources: the extras of the intent
 * that launched the activity and JSON that arrives through the data dispatcher. onCreateView
 * inflates the layout, copies the extras into item and then asks the dispatcher for this
 * component's data. When onDataChanged receives the JSON, it parses it into a DataModel, merges
 * the extras into its first row and binds the result on the UI thread. The extras must be copied
 * before the data arrives, or the merge works on an empty map.
 */
package com.zentetix.framework.components;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.zentetix.framework.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public class MIALoyaltyDetailProductComponent extends MIABaseFragmentComponent {
	private View view;
	private HashMap<String, String> item;
	
	public MIALoyaltyDetailProductComponent() {
		item = new HashMap<>();
	}
	@Override
	public void onMessageRecived(String component_id, String component_name,
			Object msg) {
		

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.miadetailproductview, container,false);
		Bundle bundle = getActivity().getIntent().getExtras();
		// item is rebuilt on every view creation, so extras from an earlier view never leak into
		// this one.
		item = new HashMap<>(); 
		if(bundle!=null&&bundle.size()>0){
			for (String key : bundle.keySet()){
				// Bundle.getString returns null for extras that are not Strings, so such keys are
				// stored with a null value.
				item.put(key, bundle.getString(key));
			}
		}
			
		// The requested data comes back later through onDataChanged.
		onMIADataDispatcherListener.onRequestComponentData(component.getUid(),
				component.getTarget_uid());
		super.onCreateView(inflater, container, savedInstanceState);
		
		return view;
	}

	@Override
	public void onUserLogin(HashMap<String, String> json) {
		

	}

	@Override
	public void onUserLogout() {
		

	}

	@Override
	public void applyStyle(HashMap<String, String> colors) {
		

	}

	@Override
	public void onParamsRequired() {
		onMIADataDispatcherListener.onParamsRetrived(component.getUid(),
				component.getTarget_uid(), null);

	}

	@Override
	public void onDataRequired(List<NameValuePair> json) {
		

	}

	@Override
	public void onDataChanged(String target_uid,final String json) {

		Gson gson = new Gson();
		DataModel data = gson.fromJson(json,DataModel.class);
		// Extras overwrite same-named keys of row 0. For example, an extra price=5 replaces a JSON
		// price=9 before binding.
		data = addSquidDataToDataModel(item, data);
        final MIADataBinder binder = new MIADataBinder(getActivity(), data, component, styles);
		// bindData changes views, so it is posted to the UI thread.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				view = binder.bindData(view, 0);
			}
		});
	}
	
	// Copies the intent extras into the first data row
	private DataModel addSquidDataToDataModel(HashMap<String, String> hashpain,DataModel datamodel){
		// Row 0 must exist in the parsed model; the changed row is written back to position 0.
		HashMap<String,Object> datitem = datamodel.getDataByPosition(0);
		Iterator<Map.Entry<String, String>> it = hashpain.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<String, String> item = it.next();
            datitem.put(item.getKey(), item.getValue());
		}
		datamodel.setDataByPosition(datitem, 0);
		return datamodel;
	}

}

/*
 * Builds its TextView in onCreateView, asks the dispatcher for its data, and shows the "text"
 * field of the JSON that later reaches onDataChanged.
 */
package com.zentetix.framework.components;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * A fragment component that shows a single full-size TextView with its data's "text". The login,
 * logout and message callbacks do nothing.
 */
public class MIATextComponent extends MIABaseFragmentComponent {
	
	private TextView text;

	@Override
	public void onUserLogin(HashMap<String, String> session) {
		
		
	}

	@Override
	public void onUserLogout() {
		
		
	}

	@Override
	public void onDataChanged(String targetId, final String data) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// The JSON must be an object whose "text" is a string: Gson reads numbers as
				// Double, so a number there throws ClassCastException, while a missing key clears
				// the text.
				text.setText((String) new Gson().fromJson(data, HashMap.class).get("text"));
			}
		});
	}

	@Override
	public void onDataRequired(List<NameValuePair> params) {
		
				
	}

	@Override
	public void applyStyle(HashMap<String, String> settings) {
		// The settings map is not read; styling comes from the base class's applyStyleByView,
		// given the TextView.
		applyStyleByView(text);
		
	}
	
	@Override
	public void onMessageRecived(String componentId, String componentName, Object message) {
		
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		
		LinearLayout content=new LinearLayout(getActivity());
		content.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		text=new TextView(getActivity());
		text.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Shown until the first onDataChanged replaces it.
		text.setText("Questo \u00e8 un testo di prova per il componente della textview");
		text.setTag("text");
		content.addView(text);
		super.onCreateView(inflater, container, savedInstanceState);
		// Requested only after text is assigned, because a reply delivered on the UI thread runs
		// onDataChanged's runnable at once and needs the TextView.
		onMIADataDispatcherListener.onRequestComponentData(component.getUid(), component.getTarget_uid());
		return content;
	}

	@Override
	public void onParamsRequired() {
		
		onMIADataDispatcherListener.onParamsRetrived("", component.getTarget_uid() , null);
	}

}

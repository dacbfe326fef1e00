/*
 * Hosts an MIAWebView, requests its data from the dispatcher on creation, and renders the "text"
 * field of the received JSON as HTML, logging an empty or missing result instead. The container
 * and web view span the width and wrap their content in height.
 */
package com.zentetix.framework.components;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.zentetix.framework.Logger;
import com.zentetix.framework.MIAWebView;
import com.zentetix.framework.exceptions.MIAComponentException;

import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;

public class MIAWebViewComponent extends MIABaseFragmentComponent {

	private MIAWebView webView;
	
	@Override
	public void onUserLogin(HashMap<String, String> session) {
		
		
	}

	@Override
	public void onUserLogout() {
		
		
	}

	@Override
	public void onDataChanged(String targetId, final String json) {
		
		Gson parser=new Gson();
		HashMap<String, Object> item=new HashMap<String, Object>();
		// Gson returns null for an empty string and an empty map for "{}"; both take the branch
		// below.
		item=parser.fromJson(json, HashMap.class);
		
		if(item==null||item.size()<=0){
			try {
				// Thrown and caught at once so Logger records an exception carrying the component
				// uid and a stack trace; nothing reaches the caller.
				throw new MIAComponentException(component.getUid(), "No data from DataSource");
			} catch (MIAComponentException e) {
				Logger.logD(MIAWebViewComponent.class.getSimpleName(), e);	
			}
			
			return;
		}
				
		String text=(String) item.get("text");
		final String html=text;
		
		// A detached fragment has no activity, so the data is dropped without an error.
		if(getActivity()!=null){
			
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					webView.loadData(html, "text/html", "UTF-8");					
				}
			});
			
		}
	}

	@Override
	public void onDataRequired(List<NameValuePair> params) {
		
			
	}

	@Override
	public void applyStyle(HashMap<String, String> settings) {
		applyStyleByView(webView);
	}

	@Override
	public void onMessageRecived(String componentId, String componentName, Object message) {
		
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		LinearLayout content=new LinearLayout(getActivity());
		content.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		webView=new MIAWebView(getActivity());
		webView.setLayoutParams(layoutParams);
		webView.setTag("webview");
			
		// The web view is created before the data request, so a reply that comes back straight
		// away has a target.
		super.onCreateView(inflater, container, savedInstanceState);
		content.addView(webView);
		onMIADataDispatcherListener.onRequestComponentData(component.getUid(), component.getTarget_uid());
		
		return content;
	}

	@Override
	public void onParamsRequired() {
		// Unlike the text component, reports this component's own uid together with its target
		// uid.
		onMIADataDispatcherListener.onParamsRetrived(component.getUid(), component.getTarget_uid(), null);
		
	}
	
	

}

/*
 * Shows a full-width advert banner through an AdView built from a request URL, publisher id,
 * location flag and animation flag that are set beforehand. The component registers itself as the
 * AdView's listener, but its ad callbacks do nothing. Of the component callbacks, only
 * onParamsRequired acts: it answers with null params.
 */
package com.zentetix.framework.components;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.adsdk.sdk.Ad;
import com.adsdk.sdk.AdListener;
import com.adsdk.sdk.banner.AdView;
import com.zentetix.framework.Utils;
import com.zentetix.framework.components.listeners.OnMIAComponentContainerListener;

import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;

public class MIABannerComponent extends MIABaseFragmentComponent implements AdListener {
	
	private String requestURL;
	private String publisherId;
	private boolean includeLocation;
	private boolean animation;
	private OnMIAComponentContainerListener onMIAComponentContainerListener;	
	private AdView adv;
	
	

	/**
	 * requestURL, publisherId, includeLocation and animation are read here only once. Their
	 * setters must therefore be called before the view is created, and later changes do not reach
	 * the existing AdView.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LinearLayout bannerContainer = new LinearLayout(getActivity());
		// 50 is passed through Utils.pxToDP with the activity, and the result is used as the
		// container height; the width matches the parent.
		int bannerContainerHeight = Utils.pxToDP(50, getActivity());
		ViewGroup.LayoutParams bannerContainerParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, bannerContainerHeight);
		
		bannerContainer.setLayoutParams(bannerContainerParams);
		
		adv = new AdView(getActivity(), requestURL, publisherId, includeLocation, animation);
		adv.setAdListener(this);
		
		bannerContainer.addView(adv);
		
		super.onCreateView(inflater, container, savedInstanceState);
		return bannerContainer;
	}



	@Override
	public void onParamsRequired() {
		// The banner has no parameters of its own, so it reports null for its uid and target.
		onMIADataDispatcherListener.onParamsRetrived(component.getUid(), component.getTarget_uid(), null);
		
	}

	@Override
	public void onDataRequired(List<NameValuePair> params) {
		
	}
	

	@Override
	public void onMessageRecived(String componentId, String componentName,
			Object message) {
		
	}

	@Override
	public void applyStyle(HashMap<String, String> settings) {
		
	}
	
	@Override
	public void onDataChanged(String targetId, String data) {
		
	}

	@Override
	public void onUserLogin(HashMap<String, String> session) {
		
	}

	@Override
	public void onUserLogout() {
		
	}

	public String getRequestURL() {
		return requestURL;
	}

	public void setRequestURL(String requestURL) {
		this.requestURL = requestURL;
	}

	public String getPublisherId() {
		return publisherId;
	}

	public void setPublisherId(String publisherId) {
		this.publisherId = publisherId;
	}

	public boolean isIncludeLocation() {
		return includeLocation;
	}

	public void setIncludeLocation(boolean includeLocation) {
		this.includeLocation = includeLocation;
	}

	public boolean isAnimation() {
		return animation;
	}

	public void setAnimation(boolean animation) {
		this.animation = animation;
	}

	@Override
	public void adClicked() {
		
	}



	@Override
	public void adClosed(Ad arg0, boolean arg1) {
		
	}



	@Override
	public void adLoadSucceeded(Ad arg0) {
		
	}



	@Override
	public void adShown(Ad arg0, boolean arg1) {
		
	}



	@Override
	public void noAdFound() {
		
	}
	
	/**
	 * Stores the container listener passed in.
	 */
	public void setOnMIAListListener(OnMIAComponentContainerListener onMIAComponentContainerListener) {
		this.onMIAComponentContainerListener = onMIAComponentContainerListener;
	}
	
}

/*
 * Shows a fixed address line above a map. onCreateView puts a TextView in a vertical LinearLayout
 * and loads an MIAMapComponent into that layout through the child fragment manager, using the
 * latitude and longitude from the component's args. It answers parameter requests with null and
 * ignores data, message, style and session callbacks.
 */
package com.zentetix.framework.components;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.framework.components.listeners.OnMIAComponentContainerListener;

import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;

public class MIALocationComponent extends MIABaseFragmentComponent {

	private OnMIAComponentContainerListener onMIAComponentContainerListener = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		String title_s = "Example Street , 1 , Sample City";
		LinearLayout container_layout = new LinearLayout(getActivity());
		container_layout.setOrientation(LinearLayout.VERTICAL);
		// The layout needs an id because the fragment transaction below places the map by
		// container id.
		container_layout.setId(0x00001088);
		
		TextView title = new TextView(getActivity());
		title.setText(title_s);
		
		container_layout.addView(title);
		
		ComponentWrapper.Args args = component.getArgs();
		MIAMapComponent mapComponent = new MIAMapComponent();
		mapComponent.setLat_pos(args.getLat());
		mapComponent.setLng_pos(args.getLng());

		// commit() schedules the transaction instead of running it at once, so the layout can be
		// returned and attached first; the map fragment's view is then placed in this layout,
		// after the title.
		getChildFragmentManager().beginTransaction().replace(container_layout.getId(), mapComponent).commit();
		
		super.onCreateView(inflater, container, savedInstanceState);
		return container_layout;
	}

	@Override
	public void applyStyle(HashMap<String, String> style) {

	}

	@Override
	public void onUserLogin(HashMap<String, String> credentials) {

	}

	@Override
	public void onUserLogout() {

	}

	@Override
	public void onDataRequired(List<NameValuePair> data) {
		
	}

	@Override
	public void onParamsRequired() {	
		// Replies at once with null parameters for this component's uid and target.
		onMIADataDispatcherListener.onParamsRetrived(component.getUid(), component.getTarget_uid(), null);
	}
	
	@Override
	public void onMessageRecived(String uid, String action, Object object) {
		
	}

	public OnMIAComponentContainerListener getOnMIAListListener() {
		return onMIAComponentContainerListener;
	}

	public void setOnMIAListListener(OnMIAComponentContainerListener onMIAListListener) {
		this.onMIAComponentContainerListener = onMIAListListener;
	}
	
	@Override
	public void onDataChanged(String tag, String data) {
		
	}
}

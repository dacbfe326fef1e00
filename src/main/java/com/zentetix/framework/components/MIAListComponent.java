/*
 * Hosts a list-like view chosen by the component's type: an MIAListView for "table_view" or an
 * MIACollectionView for the collection type. It requests component data when created and again on
 * every pull-to-refresh gesture. Each JSON reply is parsed into a DataModel, and a fresh adapter
 * is installed on the UI thread. Item taps look up the row's "segue_route" and pass it to the
 * container listener for routing.
 */
package com.zentetix.framework.components;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.Gson;
import com.zentetix.framework.ColorParser;
import com.zentetix.framework.Logger;
import com.zentetix.framework.components.listeners.OnListComponentListener;
import com.zentetix.framework.components.listeners.OnMIAComponentContainerListener;
import com.zentetix.framework.components.listeners.OnMIAListViewListener;

import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;

public class MIAListComponent extends MIABaseFragmentComponent implements OnListComponentListener, OnMIAListViewListener {
	private DataModel models = null;
	private View list = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A type matching neither constant leaves list null, and null is then returned as the
		// fragment view.
		String type = component.getArgs().getType();

		if (type.compareToIgnoreCase(MIAListView.LIST_TYPE) == 0)
			list = getVerticalList();

		if (type.compareToIgnoreCase(MIACollectionView.COLLECTION_TYPE) == 0)
			list = getHorizontalList();

		// Data is requested before the base onCreateView runs; the reply comes back through
		// onDataChanged, which relies on list already being set.
		onMIADataDispatcherListener.onRequestComponentData(component.getUid(), component.getTarget_uid());

		super.onCreateView(inflater, container, savedInstanceState);

		return list;
	}

	private View getVerticalList() {
		MIAListView list = new MIAListView(getActivity());
		list.setOnMIAListViewListener(this);
		list.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		list.setComponent(component);
		list.setOnListComponentListener(this);
		return list;
	}

	private View getHorizontalList() {
		MIACollectionView list = new MIACollectionView(context, component);
		list.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		list.setOnListComponentListener(this);
		return list;
	}

	@Override
	public void onParamsRequired() {
		onMIADataDispatcherListener.onParamsRetrived(component.getUid(), component.getTarget_uid(),null);
	}

	@Override
	public void onMessageRecived(String uid, String action, Object object) {

	}

	@Override
	public void onDataChanged(final String target, final String newData) {

		Gson gson = new Gson();
		// models is replaced on the calling thread before the UI update runs, so
		// onItemClickListener resolves taps against the newest data.
		models = gson.fromJson(newData, DataModel.class);

		try {
			// A new adapter is built for each reply rather than updating the old one. Exceptions
			// while scheduling, for instance getActivity() returning null once the fragment is
			// detached, are swallowed, and that reply is dropped.
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if(list instanceof MIAListView){
						((MIAListView) list).refreshAdapter(new MIAListAdapter(getActivity(), models, component,styles));
						((MIAListView) list).onRefreshComplete();
					}
	
					if(list instanceof MIACollectionView) {
						((MIACollectionView) list).setAdapter(new MIACollectionAdapter(getActivity(), models, component,styles));
						((MIACollectionView) list).refreshAdapter();
					}
				}
			});
		} catch (Exception e) {}
	}	

	public OnMIAComponentContainerListener getOnMIAListListener() {
		return onMIAComponentContainerListener;
	}

	public void setOnMIAListListener(OnMIAComponentContainerListener onMIAListListener) {
		this.onMIAComponentContainerListener = onMIAListListener;
	}

	@Override
	public void onDataRequired(List<NameValuePair> data) {

	}

	@Override
	public void onPtrActionUp() {
		// Both gesture directions reload the whole data set the same way; the direction does not
		// select a page.
		onMIADataDispatcherListener.onRequestComponentData(component.getUid(), component.getTarget_uid());
	}

	@Override
	public void onPtrActionDown() {
		onMIADataDispatcherListener.onRequestComponentData(component.getUid(), component.getTarget_uid());
	}

	@Override
	public void applyStyle(HashMap<String, String> style) {
		
		// The style map is not read. A list or grid inside an MIAListView gets a white background,
		// only a ListView also gets a 1-pixel #333333 divider, and a collection view is left as
		// is.
		View l = null;
		
		if (list instanceof MIAListView)
			l = ((MIAListView) list).getList();
		
		if(l != null)
			l.setBackgroundColor(Color.WHITE);
		
		if(l instanceof ListView) {
			((ListView) l).setDivider(new ColorDrawable(ColorParser.parseColor("#333333")));
			((ListView) l).setDividerHeight(1);
		}
	}

	@Override
	public void onUserLogin(HashMap<String, String> credentials) {

	}

	@Override
	public void onUserLogout() {

	}

	@Override
	public void onItemClickListener(int position) {
		try {
			// A row with no "segue_route", or an empty one, is routed to "#". Exceptions, such as
			// a tap before any data has arrived, are logged and ignored.
			String router_id = (String) models.getDataByPosition(position).get("segue_route");
			if(router_id == null || router_id.length() == 0)
				router_id = "#";
			onMIAComponentContainerListener.onDispatchRouter(component.getUid(), component.getTarget_uid(), router_id, position);
		} catch (Exception e) {
			Logger.logD(MIAListComponent.class.getSimpleName(), e);
		}
	}
}

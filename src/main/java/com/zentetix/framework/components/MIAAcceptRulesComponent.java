/*
 * Shows a rules checkbox and a button that opens a terms dialog, and reports the checkbox state to
 * the data dispatcher as a one-key JSON map. The terms URL comes from the hosting activity's
 * intent extras. When data arrives in onDataChanged, it is bound into the view and the widgets and
 * listeners are set up again.
 */
package com.zentetix.framework.components;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.google.gson.Gson;
import com.zentetix.framework.MIATermsAndConditionsDialog;
import com.zentetix.framework.R;

import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;

public class MIAAcceptRulesComponent extends MIABaseFragmentComponent {

	private View view;
	private Button loyaltyDisclaimerButton;
	private CheckBox accept_rule;
	private String url = "" ;
	/**
	 * Answer sent by onDataRequired; its "value" key mirrors the checkbox, for example
	 * {"value":true} once the box is checked.
	 */
	private HashMap<String, Object> response = new HashMap<String, Object>();
	private MIATermsAndConditionsDialog miaWebViewDialog;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.view = inflater.inflate(R.layout.miadisclaimerview, container, false);
		// The hosting activity must have been started with extras, because getExtras() returns
		// null when there are none.
		url = getActivity().getIntent().getExtras().getString("terms_url");
		initViews();
		super.onCreateView(inflater, container, savedInstanceState);		
		// Runs after initViews has set view, so a reply delivered to onDataChanged has a view to
		// bind into.
		onMIADataDispatcherListener.onRequestComponentData(component.getUid(), component.getTarget_uid());
		return view;
	}
	
	private void initViews(){
		if(response != null){
			loyaltyDisclaimerButton = (Button)view.findViewById(R.id.loyalty_disclaimer_button);

			accept_rule = (CheckBox)view.findViewById(R.id.accept_rule);
			// Seeds the answer from the current box state, so it is correct even if the user never
			// touches the box.
			response.put("value", accept_rule.isChecked());

			miaWebViewDialog = new MIATermsAndConditionsDialog(getContext());
			miaWebViewDialog.setUrl(url);
			miaWebViewDialog.setOnStateListener(new MIATermsAndConditionsDialog.OnStateListener() {

				@Override
				public void onClose() {

				}

				@Override
				public void onAccept() {
					// When this changes the state, the change listener below fires and updates
					// response.
					accept_rule.setChecked(true);

				}
			});

			accept_rule.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					response.put("value", isChecked);

				}
			});


			loyaltyDisclaimerButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					miaWebViewDialog.show();


				}
			});

		}
	}


	@Override
	public void onUserLogin(HashMap<String, String> session) {


	}

	@Override
	public void onUserLogout() {


	}

	@Override
	public void applyStyle(HashMap<String, String> settings) {


	}

	@Override
	public void onParamsRequired() {
		onMIADataDispatcherListener.onParamsRetrived(component.getUid(), component.getTarget_uid(), null);	

	}

	@Override
	public void onDataRequired(List<NameValuePair> params) {
		// Serializes the current answer, for example {"value":false}, and reports it under this
		// component's uid; params are not used.
		onMIADataDispatcherListener.onDataChanged(component.getUid(), new Gson().toJson(response));
	}

	@Override
	public void onMessageRecived(String componentId, String componentName,
			Object message) {

	}

	@Override
	public void onDataChanged(String targetId, String data) {
		DataModel model = new Gson().fromJson(data, DataModel.class);
		MIADataBinder binder = new MIADataBinder(getActivity(), model, component, styles);
		// bindData returns the view to use. initViews then looks up the button and checkbox in
		// that view again, reseeds response and reattaches the dialog and listeners.
		view = binder.bindData(view, 0);
		initViews();
		
	}


}

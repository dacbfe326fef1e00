/*
 * Shows a login button aligned to the right, with a text view filling the space to its left, and
 * forwards button clicks to an optional OnInForYouComponentListener. Apart from building this
 * layout, every data, message, style and session callback from the base class is left empty, so
 * the component neither requests nor displays data.
 */
package com.zentetix.framework.components;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentetix.framework.components.listeners.OnMIAComponentContainerListener;

import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;

public class MIAInForYouComponent extends MIABaseFragmentComponent {

	/**
	 * Implemented by the host to react when the user taps the login button; it is registered
	 * through setOnInForYouComponentListener.
	 */
	public interface OnInForYouComponentListener {
		void onLoginClickListener();
	}

	private RelativeLayout container;
	private OnMIAComponentContainerListener onMIAComponentContainerListener = null;
	private OnInForYouComponentListener onInForYouComponentListener = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		this.container = new RelativeLayout(getActivity());

		Button login = new Button(getActivity());
		RelativeLayout.LayoutParams login_params = new RelativeLayout.LayoutParams(
																RelativeLayout.LayoutParams.WRAP_CONTENT, 
																RelativeLayout.LayoutParams.WRAP_CONTENT);
		login_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		login.setLayoutParams(login_params);
		login.setText("Accedi");
		// A fixed id is needed because the text view's LEFT_OF rule refers to the button by id;
		// without it the rule would have nothing to anchor to.
		login.setId(34324);
		login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks made before a listener is set are ignored.
				if(onInForYouComponentListener != null)
					onInForYouComponentListener.onLoginClickListener();
			}
		});
		
		this.container.addView(login);
		
		TextView msg = new TextView(getActivity());
		// MATCH_PARENT width combined with ALIGN_PARENT_LEFT and LEFT_OF stretches the text across
		// whatever space the button leaves; no text is ever set, so it stays empty.
		RelativeLayout.LayoutParams msg_param = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		msg_param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		msg_param.addRule(RelativeLayout.LEFT_OF, login.getId());
		msg.setLayoutParams(msg_param);
		this.container.addView(msg);
		// Here container is the method parameter, not the field, because the parameter shadows it,
		// so the base class receives the real parent view.
		super.onCreateView(inflater, container, savedInstanceState);
		return this.container;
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
		
	}
	
	@Override
	public void onMessageRecived(String uid, String action, Object object) {
		
	}
	
	@Override
	public void onDataChanged(String tag, String data) {
		
	}

	public OnInForYouComponentListener getOnInForYouComponentListener() {
		return onInForYouComponentListener;
	}

	public void setOnInForYouComponentListener(OnInForYouComponentListener onInForYouComponentListener) {
		this.onInForYouComponentListener = onInForYouComponentListener;
	}
	
	public OnMIAComponentContainerListener getOnMIAListListener() {
		return onMIAComponentContainerListener;
	}
	
	public void setOnMIAListListener(OnMIAComponentContainerListener onMIAListListener) {
		this.onMIAComponentContainerListener = onMIAListListener;
	}
}

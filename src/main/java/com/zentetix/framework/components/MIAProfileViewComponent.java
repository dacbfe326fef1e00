/*
 * Shows a login prompt or the signed-in user's name, picture and points balance, depending on the
 * stored login token. Once its views are bound, it registers with MIAUserSessionManager so login
 * and logout callbacks switch between the two panels. It also asks the data dispatcher for its
 * component data. The dispatcher answers through onDataChanged, which reads the points entry from
 * the loyalty map and writes it to the label on the UI thread. applyStyle binds styles to the root
 * view or to child views found by tag.
 */
package com.zentetix.framework.components;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.framework.LoginViewActivity;
import com.zentetix.framework.MIAUserSessionManager;
import com.zentetix.framework.R;
import com.zentetix.framework.RoundedImageView;
import com.zentetix.framework.SessionProvider;
import com.zentetix.framework.UserData;
import com.zentetix.framework.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public class MIAProfileViewComponent extends MIABaseFragmentComponent {

	private TextView welcomeLbl, nameLbl, pointsDescLbl, pointsLbl;

	private RoundedImageView profileImage;

	private LinearLayout profileLayout, wrapperLogin;

	private Button showCardBtn, login_btn;

	private UserData userData;

	private View view;

	/**
	 * Holds the last points text shown and persists across onDataChanged calls, so a payload
	 * without a points entry leaves the previous balance on screen.
	 */
	private String points_value = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.loyalty_profile, container, false);

		wrapperLogin = (LinearLayout) view.findViewById(R.id.wrapperLogin);
		profileLayout = (LinearLayout) view.findViewById(R.id.profileWrapper);

		profileImage = (RoundedImageView) view.findViewById(R.id.profileImg);

		welcomeLbl = (TextView) view.findViewById(R.id.welcomeLbl);

		nameLbl = (TextView) view.findViewById(R.id.nameLbl);

		pointsDescLbl = (TextView) view.findViewById(R.id.pointsDescLbl);

		pointsLbl = (TextView) view.findViewById(R.id.pointsLbl);

		showCardBtn = (Button) view.findViewById(R.id.showCardBtn);

		login_btn = (Button) view.findViewById(R.id.login_btn);

		// Registered here and removed in onDestroyView, so session callbacks are tied to the
		// lifetime of this view.
		MIAUserSessionManager.getInstance(getContext()).addListener(this);

		userData = UserData.getInstance(getActivity());

		login_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), LoginViewActivity.class));
			}
		});

		showCardBtn.setText("Visualizza carta");

		welcomeLbl.setText("Benvenuto");

		setUserData();

		// The initial panel comes from the stored login token; afterwards onUserLogin and
		// onUserLogout switch the panels.
		if (!SessionProvider.haveLoginToken(getActivity())) {
			profileLayout.setVisibility(View.GONE);
			wrapperLogin.setVisibility(View.VISIBLE);
		} else {
			profileLayout.setVisibility(View.VISIBLE);
			wrapperLogin.setVisibility(View.GONE);
		}

		String img_url = userData.getUserData(UserData.KEY_USER_FB_IMG_URL);
		// The picture loads only when a non-empty URL is stored; otherwise the image view keeps
		// its layout default.
		if (img_url != null && img_url.length() > 0) {
			profileImage.loadImage(img_url, true);
		}

		pointsDescLbl.setText("Il tuo saldo punti");

		// The data request comes after super.onCreateView and after every label is bound, so a
		// reply delivered during the call can already write pointsLbl.
		super.onCreateView(inflater, container, savedInstanceState);

		// Richiedo i dati al dispatcher
		onMIADataDispatcherListener.onRequestComponentData(component.getUid(), component.getTarget_uid());

		return view;
	}

	@Override
	public void onDestroyView() {
		MIAUserSessionManager.getInstance(getContext()).removeListener(this);
		super.onDestroyView();
	}

	private void setUserData() {

		// String.valueOf and string concatenation both render a missing part as the text null, so
		// a stored first name without a surname shows as that name followed by null.
		String name = String.valueOf(userData.getUserData(UserData.KEY_USER_FIRST_NAME)) + " " + userData.getUserData(UserData.KEY_USER_SURNAME);

		nameLbl.setText(name);
	}

	@Override
	public void onDataChanged(String targetId, String data) {
		Gson parser = new Gson();
		DataModel model = parser.fromJson(data, DataModel.class);

		HashMap<String, Object> notification_center = model.getLoyalty_center();

		if (notification_center != null && notification_center.get("points") != null) {
			// Gson maps untyped JSON numbers to Double, so a balance of 120.0 goes through
			// intValue and shows as 120, and 12.7 is truncated to 12.
			Object points_o = notification_center.get("points");

			// Points may arrive as a number or as a string
			if (points_o instanceof Double)
				points_value = String.valueOf(((Double) points_o).intValue());
			if (points_o instanceof Integer)
				points_value = String.valueOf(((Integer) points_o));
			if (points_o instanceof String)
				points_value = (String) points_o;

		}

		// When the fragment is detached, getActivity() returns null; the exception is swallowed
		// and this label update is dropped.
		try {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					pointsLbl.setText(points_value);
				};
			});
		} catch (Exception e) {

		}

	}

	@Override
	public void onParamsRequired() {
		// No parameters are supplied, so the dispatcher gets null for this component's uid and
		// target.
		onMIADataDispatcherListener.onParamsRetrived(component.getUid(), component.getTarget_uid(), null);
	}

	@Override
	public void applyStyle(HashMap<String, String> settings) {
		// Walks the inherited styles map, whose values are Gson tree maps keyed by view tag. The
		// tag # (any case) styles the root view, and any other tag styles the child found with
		// findViewWithTag.
		Iterator<Map.Entry<String, Object>> iterator = styles.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Object> next = iterator.next();
			String tag = next.getKey();
			LinkedTreeMap<String, Object> value = (LinkedTreeMap<String, Object>) next.getValue();

			if (tag != null && tag.compareToIgnoreCase("#") == 0) {
				MIAStyler.bindStyle(getActivity(), view, Utils.parseLinkedTreeMapToHashMap(value));
			} else {
				View view_child = view.findViewWithTag(tag);
				MIAStyler.bindStyle(getActivity(), view_child, Utils.parseLinkedTreeMapToHashMap(value));
			}
		}
	}

	@Override
	public void onUserLogin(HashMap<String, String> session) {
		// View changes run on the UI thread; with no activity attached, the login is ignored here.
		if (getActivity() != null)
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					profileLayout.setVisibility(View.VISIBLE);
					wrapperLogin.setVisibility(View.GONE);

					setUserData();

					// Data is requested again so the points label reflects the user who just
					// logged in.
					onMIADataDispatcherListener.onRequestComponentData(component.getUid(), component.getTarget_uid());
				}
			});
	}

	@Override
	public void onUserLogout() {
		if (getActivity() != null)
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Only visibility changes on logout; the name and points labels keep their old
					// text while hidden.
					profileLayout.setVisibility(View.GONE);
					wrapperLogin.setVisibility(View.VISIBLE);

				}
			});

	}

	@Override
	public void onDataRequired(List<NameValuePair> params) {

	}

	@Override
	public void onMessageRecived(String componentId, String componentName, Object message) {

	}

}

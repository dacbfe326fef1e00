/*
 * A fragment that shows an icon and a text side by side in a horizontal row built in code. When
 * its view is created, it asks the dispatcher for its data, and onDataChanged puts the JSON's
 * "text" field into the TextView on the UI thread. applyStyle passes both child views to the base
 * class's applyStyleByView.
 */
package com.zentetix.framework.components;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zentetix.framework.AwesomeTextView;

import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;

public class MIAIconTextComponent extends MIABaseFragmentComponent {

    private LinearLayout container;
    private AwesomeTextView icon;
    private TextView text;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container_v, Bundle savedInstanceState) {


        container = new LinearLayout(getActivity());


        container.setOrientation(LinearLayout.HORIZONTAL);

        ViewGroup.LayoutParams containerLp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.
                MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        container.setLayoutParams(containerLp);


        icon = new AwesomeTextView(getActivity());


        // The icon only wraps its content, while the text gets the rest of the row's width.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.
                WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        icon.setLayoutParams(lp);
        icon.setTag("icon");


        text = new TextView(getActivity());

        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.
                MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        text.setLayoutParams(lp);
        text.setTag("text");


        container.addView(icon);
        container.addView(text);


        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				/* eat up clicks */
            }
        });

        // The view returned by the base class is not used; this method returns the container built
        // above.
        super.onCreateView(inflater, container_v, savedInstanceState);


        // Asks for this component's data; the answer arrives through onDataChanged.
        onMIADataDispatcherListener.onRequestComponentData(component.getUid(), component.getTarget_uid());


        return container;
    }

    @Override
    public void onDataChanged(String target_uid, final String json) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // The JSON must be an object whose "text" value is a string, because the value is
                // cast to String; a missing key gives null.
                text.setText((String) new Gson().fromJson(json, HashMap.class).get("text"));
            }
        });
    }

    @Override
    public void onMessageRecived(String emitter_uid, String emitter_target, Object msg) {
    }

    @Override
    public void onParamsRequired() {
        // Answers a request for parameters with null, since this component supplies none.
        onMIADataDispatcherListener.onParamsRetrived(component.getUid(), component.getTarget_uid(), null);
    }

    @Override
    public void onDataRequired(List<NameValuePair> params) {
    }

    @Override
    public void onUserLogin(HashMap<String, String> logged_user) {
    }

    @Override
    public void onUserLogout() {
    }


    /**
     * common method used to apply styles to view
     * @param settings
     */
    @Override
    public void applyStyle(HashMap<String, String> settings) {

        applyStyleByView(icon);
        applyStyleByView(text);


    }
}

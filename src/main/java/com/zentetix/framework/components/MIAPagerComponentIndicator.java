/*
 * Shows a tab strip for the pager: a horizontally scrolling row of buttons, one per controller
 * entry, built from JSON delivered by the data dispatcher. onCreateView requests the data, and
 * onDataChanged parses the component_json array and adds the buttons on the UI thread. A tap sends
 * the tab's position to the component named controller_pager_component. Integer messages coming
 * back mark the button at that position as selected and all others as not selected.
 */
package com.zentetix.framework.components;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;

public class MIAPagerComponentIndicator extends MIABaseFragmentComponent {

    private LinearLayout container;
    private HorizontalScrollView wrapper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container_, Bundle savedInstanceState) {
        wrapper = new HorizontalScrollView(getActivity());
        container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.HORIZONTAL);
        wrapper.addView(container);
        super.onCreateView(inflater, container_, savedInstanceState);

        onMIADataDispatcherListener.onRequestComponentData(component.getUid(), component.getTarget_uid());

        return wrapper;
    }

    // Adds one tab button per controller; the button's tag holds its position
    private void addItems(HashMap[] items) {
        if (items != null && items.length > 0) {
            for (int i = 0; i < items.length; i++) {
                // An entry without controller_title gives a button with no text.
                String title = (String) items[i].get("controller_title");
                Button title_v = new Button(getActivity());
                // The tag is read back in onClick, so each listener sends its own index.
                title_v.setTag(i);
                title_v.setText(title);
                title_v.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Integer position = (Integer) v.getTag();
                        MIAMessageDispatcher.getInstance().dispatchMessageByComponentName(
                                "controller_pager_component", position);
                    }
                });

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                title_v.setLayoutParams(params);
                container.addView(title_v);
                container.invalidate();
            }
            // container is already inside wrapper from onCreateView; this removes it and adds it
            // back.
            wrapper.removeAllViews();
            wrapper.addView(container);
        }

    }

    @Override
    public void onDataChanged(String json, String component_json) {

        if (json != null) {
            Gson gson = new Gson();
            // component_json must be a JSON array of objects, each with a controller_title key.
            // Gson returns null for a null or empty string, and addItems ignores null.
            final HashMap[] items = gson.fromJson(component_json, HashMap[].class);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Buttons are appended and existing children are not cleared, so each delivery
                    // adds one more set.
                    addItems(items);

                }
            });
        }

    }

    @Override
    public void onParamsRequired() {
        onMIADataDispatcherListener.onParamsRetrived(component.getUid(), component.getTarget_uid(), null);

    }

    @Override
    public void onDataRequired(List<NameValuePair> json) {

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
    public void onMessageRecived(String component_id, String component_name, final Object message) {
        // The catch covers only posting the Runnable; the loop itself runs later on the UI thread,
        // outside it.
        try {
            if (message instanceof Integer) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Integer position = (Integer) message;

                        // Child index i is matched against the position, which holds while the
                        // children are exactly the buttons added in tag order.
                        for (int i = 0; i < container.getChildCount(); i++) {

                            Button button = (Button) container.getChildAt(i);
                            // position is unboxed for the comparison, so exactly one button is
                            // selected when the position is in range, and none when it is not.
                            button.setSelected(i == position);

                        }
                    }
                });

            }

        } catch (Exception e) {

        }
    }

}

/*
 * Hosts a ViewPager whose pages are component containers built from the controller_sequence in the
 * component's args. Each entry's controller_class is resolved to an activity, and the
 * controller_args JSON in that activity's intent configures the page. The pager and its indicator
 * stay in step through the message dispatcher: every page change is sent to the component named
 * segmented_pager_navigator, and Integer messages received here switch the page. onDataRequired
 * publishes the raw controller sequence as JSON, so another component can build its tabs from it.
 */
package com.zentetix.framework.components;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.zentetix.framework.JSONParser;
import com.zentetix.framework.NavigationFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;

public class MIAPagerComponent extends MIABaseFragmentComponent {

    private ViewPager pager;
    /**
     * Filled by fetchControllers and read again by onDataRequired.
     */
    private HashMap[] controller_sequence;
    private int indicator_position = 0;

    @Override
    public void onMessageRecived(String component_id, String component_name, Object msg) {
        // Only Integer messages select a page.
        if (msg instanceof Integer) {
            // The position is also kept in indicator_position. pager exists only after
            // onCreateView has run.
            indicator_position = (Integer) msg;
            pager.setCurrentItem(indicator_position);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        pager = new ViewPager(getActivity());
        // A ViewPager backed by a fragment adapter needs a view id for its page fragments.
        pager.setId(4543636);

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Every page change, a tab's or a swipe's, is shown on the indicator.
                MIAMessageDispatcher.getInstance().dispatchMessageByComponentName(
                        "segmented_pager_navigator", position);

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });

        ArrayList<MIABaseComponentContainer> fetchControllers = fetchControllers();
        // The child fragment manager nests the page fragments inside this fragment.
        MIAPagerComponentAdapter adapter = new MIAPagerComponentAdapter(getChildFragmentManager(), fetchControllers);

        pager.setAdapter(adapter);

        super.onCreateView(inflater, container, savedInstanceState);
        return pager;
    }

    // Builds one container per entry of the controller sequence
    private ArrayList<MIABaseComponentContainer> fetchControllers() {
        ComponentWrapper.Args args = component.getArgs();

        ArrayList<MIABaseComponentContainer> items = new ArrayList<>();

        controller_sequence = args.getController_sequence();
        if (controller_sequence != null && controller_sequence.length > 0) {
            for (HashMap map : controller_sequence) {
                // An entry without controller_class gives a null name here.
                String controller = (String) map.get("controller_class");

                String activity = MIAClassFactory.getInstance(context).getActivityName(controller);

                Intent intent = NavigationFactory.getIntentByName(getActivity(), activity);

                // This is null when the intent carries no controller_args; the container is still
                // added.
                ComponentWrapper configuration = getConfiguration(intent);

                MIABaseComponentContainer mIABaseComponentContainer = new MIABaseComponentContainer();

                // Pages get no activity listener and no UI service.
                mIABaseComponentContainer.setOnFragmentActivityListener(null);
                mIABaseComponentContainer.setUiService(null);
                mIABaseComponentContainer.setConfiguration(configuration);

                items.add(mIABaseComponentContainer);
            }

            return items;
        } else {
            return items;
        }

    }

    private ComponentWrapper getConfiguration(Intent inte) {

        ComponentWrapper ret = null;
        String intent_json = "";

        // Any exception here, such as a null extras bundle, leaves intent_json empty, and the
        // method returns null.
        try {
            Bundle bundle = inte.getExtras();
            intent_json = bundle.getString("controller_args");
        } catch (Exception e) {

        }

        if (intent_json != null && intent_json.length() > 0) {
            ret = parseJSON(intent_json);
        }

        return ret;
    }

    private ComponentWrapper parseJSON(String json_s) {

        JSONParser parser = JSONParser.getInstance();
        ComponentWrapper json = (ComponentWrapper) parser.parse(json_s, ComponentWrapper.class);
        return json;
    }

    @Override
    public void onParamsRequired() {
        onMIADataDispatcherListener.onParamsRetrived(component.getUid(), component.getTarget_uid(), null);

    }

    @Override
    public void onDataRequired(List<NameValuePair> json) {
        if (controller_sequence == null || controller_sequence.length == 0) {
            // Called only to fill controller_sequence; the containers it builds are discarded.
            fetchControllers();
        }
        // If the sequence is still null, Gson writes the JSON text null.
        onMIADataDispatcherListener.onDataChanged(component.getUid(), new Gson().toJson(controller_sequence));

    }

    @Override
    public void onDataChanged(String json, String component_json) {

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

}

/*
 * Routes navigation requests to activities described in the component's route list. On start it
 * asks the dispatcher for data and keeps the parsed DataModel from onDataChanged. onDispatchSegue
 * picks a route by id and builds an Intent for its controller class. The Intent's extras come from
 * the route's build arguments, with $ expressions resolved through MIASquid globally or against
 * the data row at the given position, and the activity is then started.
 */
package com.zentetix.framework.components;

import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.framework.NavigationFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public class MIASegueRouterComponent extends MIABaseServiceComponent {

    /**
     * Last payload from the dispatcher; it stays null until onDataChanged runs, and then segues
     * resolve context expressions against an empty map.
     */
    private DataModel dataModel;

    public void init() {
        onMIADataDispatcherListener.onRequestComponentData(component.getUid(), component.getTarget_uid());
    }

    public void onDataChanged(String targetId, String json) {
        Gson parser = new Gson();
        dataModel = parser.fromJson(json, DataModel.class);
    }

    public void onParamsRequired() {
        onMIADataDispatcherListener.onParamsRetrived(component.getUid(), component.getTarget_uid(), null);
    }

    private void dispatchSegue(HashMap<String, Object> segue, int data_source_position) {
        LinkedTreeMap<String, Object> build_args = (LinkedTreeMap<String, Object>) segue.get("build_args");
        String name = (String) segue.get("controller_class");
        // The configured controller name is mapped through MIAClassFactory before
        // NavigationFactory builds the Intent.
        name = MIAClassFactory.getInstance(context).getActivityName(name);
        Intent inte = NavigationFactory.getIntentByName(context, name);

        // Clean old parameters
        try {
            inte.getExtras().clear();
        } catch (Exception e) {
        }

        if (build_args != null && build_args.size() > 0) {
            // The empty default makes context lookups return empty strings when no data has
            // arrived yet.
            HashMap<String, Object> ds_context = new HashMap<String, Object>(0);
            if (dataModel != null)
                ds_context = dataModel.getDataByPosition(data_source_position);
            Iterator<Map.Entry<String, Object>> iterator = build_args.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> next = iterator.next();
                String key = next.getKey();
                String value = (String) next.getValue();
                // Values starting with $ are first resolved by MIASquid.get; if that yields
                // nothing, they are resolved against the data row, so $mia.context.id takes the id
                // field of the row at data_source_position. Other values pass through unchanged.
                if (MIASquid.isSquid(value)) {
                    value = MIASquid.get(context, value);
                    if (value == null || value.length() == 0) {
                        Object object = next.getValue();
                        if (object instanceof Double)
                            value = String.valueOf(((Double) object));
                        if (object instanceof Integer)
                            value = String.valueOf(((Integer) object));
                        if (object instanceof Float)
                            value = String.valueOf(((Float) object));
                        value = MIASquid.getContext(ds_context, (String) object);
                    }
                }

                inte.putExtra(key, value);
            }
        }

        context.startActivity(inte);
    }

    // Finds the route with the given id and dispatches its segue
    public void onDispatchSegue(String segueRouterId, int data_source_position) {

        HashMap<String, Object>[] routes = component.getArgs().getRoutes();

        if (routes != null && routes.length > 0)
            for (int i = 0; i < routes.length; i++) {
                HashMap<String, Object> segue = routes[i];
                String route_id = (String) segue.get("route_id");

                // Matching ignores case and stops at the first route whose id matches; with no
                // match nothing is dispatched, and a route without route_id makes
                // compareToIgnoreCase throw.
                if (segueRouterId.compareToIgnoreCase(route_id) == 0) {
                    dispatchSegue(segue, data_source_position);
                    return;
                }
            }
    }

    @Override
    public void onDataRequired(List<NameValuePair> params) {

    }

    @Override
    public void start() {
        // Starting only requests data; routes are dispatched later through onDispatchSegue.
        init();
    }

}

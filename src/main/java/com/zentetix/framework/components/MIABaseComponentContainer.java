/*
 * Builds a fragment screen from the components listed in a ComponentWrapper configuration. At view
 * creation it reads two asset JSON maps from component name to class name: one for visual fragment
 * components and one for non-visual service components. For each configured component it creates
 * the mapped classes by reflection. Each instance is wired to a shared MIADataDispatcher, to this
 * container as its OnMIAComponentContainerListener, and to callback maps keyed by target_uid.
 * Components later call onLoadingData to switch to the progress bar and onDispatchRouter to reach
 * the service component stored for a target. setConfiguration must be called before the view is
 * created.
 */
package com.zentetix.framework.components;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import com.zentetix.framework.ComponentContainer;
import com.zentetix.framework.JSONParser;
import com.zentetix.framework.Logger;
import com.zentetix.framework.UIService;
import com.zentetix.framework.Utils;
import com.zentetix.framework.components.listeners.OnComponentListener;
import com.zentetix.framework.components.listeners.OnFragmentActivityListener;
import com.zentetix.framework.components.listeners.OnMIAComponentContainerListener;
import com.zentetix.framework.components.listeners.OnServiceComponentListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.NameValuePair;

public class MIABaseComponentContainer extends Fragment implements OnMIAComponentContainerListener {
    private ComponentWrapper cmpWrapper;
    private UIService uiService;
    private OnFragmentActivityListener onFragmentActivityListener;
    /**
     * Maps a component name to the class name of its fragment component, read from
     * components_layout_list.json. It stays empty if the asset cannot be opened, and then no
     * layout component is built.
     */
    private HashMap<String, String> components_layout_list;
    /**
     * Maps a component name to the class name of its service component, read from
     * components_service_list.json. It stays empty if the asset cannot be opened.
     */
    private HashMap<String, String> components_service_list;
    /**
     * For each target_uid, a map of fragment component listeners. The same inner map instance is
     * handed to every layout component with that target_uid, so entries one component adds are
     * seen by requireParamsToComponents for that target.
     */
    private HashMap<String,HashMap<String,OnComponentListener>> componentsCallback = new HashMap<String,HashMap<String,OnComponentListener>>();
    /**
     * For each target_uid, the service listener that onDispatchRouter forwards routes to, keyed by
     * the service component's uid.
     */
    private HashMap<String,HashMap<String,OnServiceComponentListener>> componentsServiceCallback = new HashMap<String,HashMap<String,OnServiceComponentListener>>();
    /**
     * Request counter per target_uid, read by requireParamsToComponents. A missing entry is
     * treated as, and stored as, 0.
     */
    private HashMap<String, Integer> componentRequestedCount = new HashMap<String,Integer>();
    /**
     * Parameter list per target_uid, emptied at the start of each params request round.
     */
    private HashMap<String,ArrayList<NameValuePair>> params = new HashMap<String,ArrayList<NameValuePair>>();
    private ProgressBar pb;
    private LinearLayout wrapperContainer;
    /**
     * 1 keeps the layout fixed and 0 wraps it in a ScrollView. It stays 1 when the configuration
     * carries no layout params.
     */
    private int fixed_content = 1;
    /**
     * Created anew in each onCreateView and shared by every component built in that pass.
     */
    private MIADataDispatcher dataDispatcher;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The outer vertical layout holds the hidden progress bar above the component wrapper, so
        // onLoading only has to swap which of the two is visible.
        LinearLayout loadingWrapper = new LinearLayout(getActivity());
        loadingWrapper.setOrientation(LinearLayout.VERTICAL);
        pb = new ProgressBar(getActivity());
        pb.setIndeterminate(true);
        pb.setVisibility(View.GONE);
        loadingWrapper.addView(pb);

        components_layout_list = new HashMap<String,String>();
        // A missing asset is swallowed and leaves the empty map in place.
        try {
            InputStream components_list_is = getActivity().getApplication().getAssets().open("components_layout_list.json");
            components_layout_list = (HashMap<String,String>)JSONParser.getInstance().parse(components_list_is, HashMap.class);
            components_list_is.close();
        }catch (IOException e){

        }

        components_service_list = new HashMap<String,String>();
        try{
            InputStream components_srv_list_is = getActivity().getApplication().getAssets().open("components_service_list.json");
            components_service_list = (HashMap<String,String>)JSONParser.getInstance().parse(components_srv_list_is, HashMap.class);
            components_srv_list_is.close();
        }catch (IOException e){

        }

        wrapperContainer = new LinearLayout(getActivity());
        wrapperContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        wrapperContainer.setOrientation(LinearLayout.VERTICAL);


        // Any failure reading the layout params, such as a null getLayout_params(), is only
        // logged, and fixed_content keeps its default of 1.
        try {
            fixed_content = cmpWrapper.getLayout_params().getFixed_content();
        }catch (Exception e){
            Logger.logD(MIABaseComponentContainer.class.getSimpleName(), e);
        }

        dataDispatcher = new MIADataDispatcher();
        // This call is outside any try, so a null configuration throws a NullPointerException
        // here.
        ComponentWrapper.ComponentModel[] components = cmpWrapper.getComponents();
        HashMap[] styles = cmpWrapper.getStyles();

        for(int i=0;i<components.length;i++) {
            ComponentWrapper.ComponentModel componentModel = components[i];
            String comp_weight = "";
            String comp_width = "";
            String comp_height = "";
            // Missing args or params leave all three sizes as empty strings, which
            // fetchLayoutComponents turns into a weight of 0.
            try{
                ComponentWrapper.LayoutParams componentLayoutParams = componentModel.getArgs().getParams();
                comp_weight = componentLayoutParams.getWeight();
                comp_width = componentLayoutParams.getWidth();
                comp_height = componentLayoutParams.getHeight();
            }catch(Exception e){}
            String uid = componentModel.getUid();
            // Picks the style rules whose id matches this component's uid and converts them to a
            // HashMap keyed by view tag.
            HashMap<String,Object> styleRules = Utils.parseLinkedTreeMapToHashMap(Utils.getStyleRulesById(uid, styles));
            // The service component for a model is created, registered with the dispatcher and
            // started before the layout component of the same model is registered. A name missing
            // from either map only makes that call log and return.
            fetchServiceComponents(componentModel);
            fetchLayoutComponents(componentModel, styleRules, comp_weight, comp_width, comp_height);
        }

        loadingWrapper.addView(wrapperContainer);
        View parentView;
        // A configured fixed_content of 0 puts the whole layout, progress bar included, inside a
        // ScrollView. Any other value, including the default 1, returns the layout as is.
        if(fixed_content==0){//stretch content
            ScrollView scrollContainer = new ScrollView(getActivity());
            parentView = scrollContainer;
            scrollContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            scrollContainer.addView(loadingWrapper);
        }else{//fixed content
            parentView = loadingWrapper;
        }
        return parentView;
    }

    /**
     * Creates the fragment component mapped to the model's name, gives it its own LinearLayout
     * slot in wrapperContainer, and attaches it through the child fragment manager. A name missing
     * from the map passes null to Class.forName. That exception is only logged and no slot is
     * added, though an empty callback map for the target has already been created.
     */
    private void fetchLayoutComponents( ComponentWrapper.ComponentModel component, HashMap<String,Object> styles, String weight_s, String width_s, String height_s){
        if (components_layout_list!=null && components_layout_list.size() > 0) {
            String className = components_layout_list.get(component.getName());

            // A numeric uid n gives view id n*1000, e.g. "3" gives 3000. A non-numeric uid falls
            // back to the first id from 1000 up not yet used in the wrapper. Uids above 2147483
            // wrap around the int range.
            int c_id = 1000;
            try{
                c_id=Integer.parseInt(component.getUid())*1000;
            }catch(NumberFormatException e){
                Logger.logD(ComponentContainer.class.getSimpleName(),e);
                while(wrapperContainer.findViewById(c_id)!=null){
                    c_id++;
                }
            }

            LinearLayout componentContainer = new LinearLayout(getActivity());
            componentContainer.setId(c_id);

            float weight = 0;
            try{
                // An empty or non-numeric weight string leaves 0. For example, "1.5" gives 1.5f
                // and "" gives 0.
                weight = Float.parseFloat(weight_s);
            }catch(Exception e){

            }

            LinearLayout.LayoutParams container_params = MIALayoutManager.makeComponentContainerLayoutParams(getActivity(), fixed_content, weight, width_s, height_s);
            componentContainer.setLayoutParams(container_params);

            // Layout components with the same target_uid share one callback map, created on first
            // use.
            HashMap<String,OnComponentListener> componentCallback = componentsCallback.get(component.getTarget_uid());
            if(componentCallback==null){
                componentCallback = new HashMap<String,OnComponentListener>();
                componentsCallback.put(component.getTarget_uid(), componentCallback);
            }

            try {
                Class<MIABaseFragmentComponent> componentClass = (Class<MIABaseFragmentComponent>) Class.forName(className);
                MIABaseFragmentComponent componente = componentClass.newInstance();
                componente.setContext(getActivity());
                componente.setComponent(component);
                componente.setComponentsCallback(componentCallback);
                componente.setOnMIADataDispatcherListener(dataDispatcher.getOnMIADataDispatcherListener());
                componente.setOnMIAComponentListener(this);
                componente.setStyles(styles);
                // Registered under both uid and name, so messages addressed to this component
                // reach its onMessageRecived.
                MIAMessageDispatcher.getInstance().registerComponent(component.getUid(), component.getName(), componente);
                dataDispatcher.addComponent(component.getUid(), component.getTarget_uid(), componente);
                // The slot is added to the wrapper before the transaction is committed, so the
                // container id exists when the child fragment manager runs the replace. The
                // fragment is tagged with the component uid.
                wrapperContainer.addView(componentContainer);
                getChildFragmentManager().beginTransaction().replace(componentContainer.getId(), componente, component.getUid()).commit();
            } catch (ClassNotFoundException e) {
                    Logger.logD(MIABaseComponentContainer.class.getSimpleName(), e);
            } catch (InstantiationException e) {
                Logger.logD(MIABaseComponentContainer.class.getSimpleName(), e);
            } catch (IllegalAccessException e) {
                Logger.logD(MIABaseComponentContainer.class.getSimpleName(), e);
            }catch (Exception e) {
                Logger.logD(MIABaseComponentContainer.class.getSimpleName(), e);
            }
        }
    }

    /**
     * Creates, wires and starts the service component mapped to the model's name. Any failure,
     * including a name missing from the map, is only logged. If start() throws, the component
     * stays registered with the dispatcher but its listener is not stored.
     */
    private void fetchServiceComponents(ComponentWrapper.ComponentModel component){
        if (components_service_list!=null && components_service_list.size() > 0) {
            String component_id = component.getUid();
            String className = components_service_list.get(component.getName());

            try {
                Class<MIABaseServiceComponent> componentClass = (Class<MIABaseServiceComponent>) Class.forName(className);
                MIABaseServiceComponent componente = componentClass.newInstance();
                componente.setContext(getActivity());
                componente.setActivity(getActivity());
                componente.setComponent(component);
                componente.setOnMIAComponentListener(this);
                componente.setOnMIADataDispatcherListener(dataDispatcher.getOnMIADataDispatcherListener());

                dataDispatcher.addComponent(component.getUid(), component.getTarget_uid(), componente);
                componente.start();

                // Only the first service component for a target_uid is stored. A later one with
                // the same target finds the map already present and is not added, so
                // onDispatchRouter never reaches it.
                HashMap<String,OnServiceComponentListener> componentCallback = componentsServiceCallback.get(component.getTarget_uid());
                if(componentCallback==null){
                    componentCallback = new HashMap<String,OnServiceComponentListener>();
                    componentCallback.put(component_id, componente.getOnServiceComponentListener());
                    componentsServiceCallback.put(component.getTarget_uid(), componentCallback);
                }
            } catch (ClassNotFoundException e) {
                Logger.logD(MIABaseComponentContainer.class.getSimpleName(), e);
            } catch (InstantiationException e) {
                Logger.logD(MIABaseComponentContainer.class.getSimpleName(), e);
            } catch (IllegalAccessException e) {
                Logger.logD(MIABaseComponentContainer.class.getSimpleName(), e);
            }catch (Exception e) {
                Logger.logD(MIABaseComponentContainer.class.getSimpleName(), e);
            }
        }
    }


    public ComponentWrapper getConfiguration() {
        return cmpWrapper;
    }

    public void setConfiguration(ComponentWrapper cmpWrapper) {
        this.cmpWrapper = cmpWrapper;
    }

    /**
     * Starts a params request round for a target. When the stored count is 0 or below, it empties
     * the target's parameter list and asks every listener in the target's callback map for its
     * params through onParamsRequired. A target with no map gets an empty one, and then no
     * listener is called.
     */
    private void requireParamsToComponents(String targetId){
        Integer componentRequestedC = componentRequestedCount.get(targetId);
        if(componentRequestedC==null){
            componentRequestedC=0;
            componentRequestedCount.put(targetId, componentRequestedC);
        }
        if(componentRequestedC<=0){
            ArrayList<NameValuePair> params_ = params.get(targetId);
            if(params_==null){
                params_ = new ArrayList<NameValuePair>(0);
            }
            params_.clear();
            params.put(targetId, params_);

            HashMap<String,OnComponentListener> cmpCallback = componentsCallback.get(targetId);
            if(cmpCallback==null){
                cmpCallback = new HashMap<String,OnComponentListener>();
                componentsCallback.put(targetId, cmpCallback);
            }
            Iterator it = cmpCallback.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String,OnComponentListener> pair = (Map.Entry) it.next();
                OnComponentListener callBack = pair.getValue();
                callBack.onParamsRequired();
            }
        }
    }
    public OnFragmentActivityListener getOnComponentContainerListener() {
        return onFragmentActivityListener;
    }

    public UIService getUiService() {
        return uiService;
    }
    public void setUiService(UIService uiService) {
        this.uiService = uiService;
    }

    public void setOnFragmentActivityListener(OnFragmentActivityListener onFragmentActivityListener) {
        this.onFragmentActivityListener = onFragmentActivityListener;
    }

    /**
     * Posts the visibility swap to the UI thread, so onLoadingData may be called from any thread.
     * getActivity() returns null once the fragment is detached, and a call after that throws.
     */
    private void onLoading(final boolean onLoad){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(onLoad){
                    pb.setVisibility(View.VISIBLE);
                    wrapperContainer.setVisibility(View.GONE);
                }else{
                    pb.setVisibility(View.GONE);
                    wrapperContainer.setVisibility(View.VISIBLE);
                }
            }
        });
    }



    /**
     * Forwards a route to the service listener stored for targetId; componentId is not used. The
     * loop breaks after the first entry, so at most one service receives onDispatchSegue. Nothing
     * happens when no service was stored for the target.
     */
    @Override
    public void onDispatchRouter(String componentId, String targetId, String routeId, int data_source_position) {
        final HashMap<String,OnServiceComponentListener> callBackServices = componentsServiceCallback.get(targetId);
        if(callBackServices!=null && callBackServices.size()>0){
            Iterator it = callBackServices.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String,OnServiceComponentListener> pair = (Map.Entry)it.next();
                OnServiceComponentListener callBack = pair.getValue();
                callBack.onDispatchSegue(routeId, data_source_position);
                break;
            }
        }
    }

    /**
     * Entry point for components: true shows the progress bar and hides the components, false does
     * the reverse.
     */
    @Override
    public void onLoadingData(boolean onLoading) {
        onLoading(onLoading);
    }
}

/*
 * Abstract base for the visual components that MIABaseComponentContainer creates with the
 * no-argument constructor and then configures through setters. It holds the component model, the
 * shared dispatcher and container listeners, the callback map shared by its target, and the style
 * rules for its uid. onCreateView calls the subclass's applyStyle with the global
 * IPConstants.app_settings. bindStyle and applyStyleByView apply style rules, keyed by view tag,
 * to an inflated view through MIAStyler.
 */
package com.zentetix.framework.components;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.framework.IPConstants;
import com.zentetix.framework.Logger;
import com.zentetix.framework.MIAUserSessionManager.OnSessionChangeListener;
import com.zentetix.framework.Utils;
import com.zentetix.framework.components.ComponentWrapper.ComponentModel;
import com.zentetix.framework.components.listeners.OnComponentListener;
import com.zentetix.framework.components.listeners.OnMIAComponentContainerListener;
import com.zentetix.framework.components.listeners.OnMIADataDispatcherListener;
import com.zentetix.framework.components.listeners.OnMessageListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * MIABaseFragmentComponent: classe base per la struttura dei componenti
 *
 * è il layer che permette l'applicazione degli stili di base all'interno di ciascun componente in modo da avere componenti completamente rea utilizzabili, ed i relativi callbacks.
 * **/
public abstract class MIABaseFragmentComponent extends Fragment implements OnComponentListener, OnSessionChangeListener, OnMessageListener {
    public ComponentModel component;
    public OnMIADataDispatcherListener onMIADataDispatcherListener;
    /**
     * Read and written only through its accessors here; onCreateView passes
     * IPConstants.app_settings to applyStyle instead of this map.
     */
    public HashMap<String,String> app_settings = new HashMap();
    /**
     * Style rules for this component's uid, keyed by view tag. The key "#" stands for the
     * component's root view, and each value is expected to be a LinkedTreeMap.
     */
    public HashMap<String, Object> styles = new HashMap<String,Object>();
    public OnMIAComponentContainerListener onMIAComponentContainerListener;
    public Context context;
    /**
     * Callback map shared with every component of the same target_uid; the container passes the
     * same instance to each of them.
     */
    public HashMap<String,OnComponentListener> componentsCallback;

    /**
     * Needed because the container builds components with Class.newInstance(). Android also uses a
     * public no-argument constructor when it re-creates a fragment.
     */
    public MIABaseFragmentComponent() {

    }

    public MIABaseFragmentComponent(ComponentModel component, OnMIADataDispatcherListener onMIADataDispatcherListener, HashMap<String, String> app_settings, OnMIAComponentContainerListener onMIAComponentContainerListener, HashMap<String, Object> styles, Context context, HashMap<String, OnComponentListener> componentsCallback) {
        this.component = component;
        this.onMIADataDispatcherListener = onMIADataDispatcherListener;
        this.app_settings = app_settings;
        this.onMIAComponentContainerListener = onMIAComponentContainerListener;
        this.styles = styles;
        this.context = context;
        this.componentsCallback = componentsCallback;
    }

    public ComponentModel getComponent() {
        return component;
    }

    /**
     * Calls applyStyle and returns the base Fragment view. Subclasses that inflate their own view,
     * such as MIAButtonComponent, call this for the applyStyle step and discard the returned
     * value.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        applyStyle(IPConstants.app_settings);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public void setComponent(ComponentModel component) {
        this.component = component;
    }

    public HashMap<String, String> getApp_settings() {
        return app_settings;
    }

    public void setApp_settings(HashMap<String, String> app_settings) {
        this.app_settings = app_settings;
    }

    public abstract void applyStyle(HashMap<String,String> settings);

    public HashMap<String, Object> getStyles() {
        return styles;
    }

    public OnComponentListener getComponentListener(){
        return this;
    }

    public void setStyles(HashMap<String, Object> styles) {
        this.styles = styles;
    }

    /**
     * Looks up the rule stored under the view's own tag and applies it. Any exception, for example
     * a tag that is not a String or a rule that is not a LinkedTreeMap, is only logged.
     */
    public void applyStyleByView(View view){
        try{
            LinkedTreeMap st = (LinkedTreeMap)styles.get((String) view.getTag());
            MIAStyler.bindStyle(getActivity(), view, Utils.parseLinkedTreeMapToHashMap(st));
        }catch(Exception e){Logger.logD(MIAImageComponent.class.getSimpleName(), e);}
    }

    /**
     * Walks every tag in the style map. "#" styles the given view itself, and any other key styles
     * the descendant found by findViewWithTag. For example, {"#":{...},"title":{...}} styles the
     * view and its child tagged "title". A tag with no matching child passes null to
     * MIAStyler.bindStyle. Exceptions are not caught here, so a value that is not a LinkedTreeMap
     * throws ClassCastException to the caller.
     */
    public void bindStyle(View view){
        LinkedTreeMap<String, Object> rule = Utils.parseHashMapToLinkedTreeMap(styles);
        if (rule != null && rule.entrySet() != null && rule.entrySet().size() > 0) {
            Iterator it = rule.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Object> pair = (Map.Entry) it.next();
                String tag = pair.getKey();
                LinkedTreeMap<String,Object> value = (LinkedTreeMap)pair.getValue();
                if(tag!=null && tag.compareToIgnoreCase("#")==0){
                    MIAStyler.bindStyle(getActivity(), view, Utils.parseLinkedTreeMapToHashMap(value));
                }else{
                    View view_child = view.findViewWithTag(tag);
                    MIAStyler.bindStyle(getActivity(), view_child, Utils.parseLinkedTreeMapToHashMap(value));
                }
            }
        }
    }

    public OnMIAComponentContainerListener getOnMIAComponentListener() {
        return onMIAComponentContainerListener;
    }

    public void setOnMIAComponentListener(OnMIAComponentContainerListener onMIAComponentContainerListener) {
        this.onMIAComponentContainerListener = onMIAComponentContainerListener;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public HashMap<String, OnComponentListener> getComponentsCallback() {
        return componentsCallback;
    }

    public void setComponentsCallback(HashMap<String, OnComponentListener> componentsCallback) {
        this.componentsCallback = componentsCallback;
    }

    public OnMIADataDispatcherListener getOnMIADataDispatcherListener() {
        return onMIADataDispatcherListener;
    }

    public void setOnMIADataDispatcherListener(OnMIADataDispatcherListener onMIADataDispatcherListener) {
        this.onMIADataDispatcherListener = onMIADataDispatcherListener;
    }
}

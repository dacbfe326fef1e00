/*
 * Abstract base for non-visual service components, created with the no-argument constructor and
 * configured through setters before start is called. Both constructors run initBase, which makes
 * the component its own OnServiceComponentListener. getOnServiceComponentListener therefore
 * returns this unless setOnServiceComponentListener replaces it. MIABaseComponentContainer stores
 * that listener per target so it can forward routes to it.
 */
package com.zentetix.framework.components;

import android.app.Activity;
import android.content.Context;

import com.zentetix.framework.components.ComponentWrapper.ComponentModel;
import com.zentetix.framework.components.listeners.OnComponentListener;
import com.zentetix.framework.components.listeners.OnMIAComponentContainerListener;
import com.zentetix.framework.components.listeners.OnMIADataDispatcherListener;
import com.zentetix.framework.components.listeners.OnServiceComponentListener;

import java.util.HashMap;

/**
 * MIABaseServiceComponent: classe base per la struttura dei componenti di servizio
 *
 * è il layer che fornisce a ciascun componente di servizio i relativi callbacks.
 * **/
public abstract class MIABaseServiceComponent  implements OnComponentListener, OnServiceComponentListener {
    public Activity activity;
    /**
     * Set to this by initBase in both constructors.
     */
    public OnServiceComponentListener onServiceComponentListener;
    public ComponentModel component;
    /**
     * Assigned by the container to the shared dispatcher's listener. The five-argument constructor
     * does not take it, so it stays null until the setter is called.
     */
    public OnMIADataDispatcherListener onMIADataDispatcherListener;
    public HashMap<String,String> app_settings = new HashMap();
    public OnMIAComponentContainerListener onMIAComponentContainerListener;
    public Context context;
    /**
     * MIABaseComponentContainer does not call setComponentsCallback for service components, so
     * unless a subclass sets it, it stays null.
     */
    public HashMap<String,OnComponentListener> componentsCallback;

    public MIABaseServiceComponent() {
        initBase();
    }

    /**
     * Takes neither the activity nor the dispatcher listener; those still need their setters.
     */
    public MIABaseServiceComponent(ComponentModel component, HashMap<String, String> app_settings, OnMIAComponentContainerListener onMIAComponentContainerListener, Context context, HashMap<String, OnComponentListener> componentsCallback) {
        this.component = component;
        this.app_settings = app_settings;
        this.onMIAComponentContainerListener = onMIAComponentContainerListener;
        this.context = context;
        this.componentsCallback = componentsCallback;
        initBase();
    }

    /**
     * The container calls this after all its setters and after registering the component with the
     * data dispatcher. Context, activity, component and both listeners are therefore assigned by
     * the time it runs.
     */
    public abstract void start();

    /**
     * Called from both constructors. An override that neither assigns the field nor calls super
     * leaves getOnServiceComponentListener returning null to the container.
     */
    public void initBase(){
        onServiceComponentListener = this;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public OnServiceComponentListener getOnServiceComponentListener() {
        return onServiceComponentListener;
    }

    /**
     * The container reads this listener once, at registration. Replacing it afterwards does not
     * change the reference the container already stored.
     */
    public void setOnServiceComponentListener(OnServiceComponentListener onServiceComponentListener) {
        this.onServiceComponentListener = onServiceComponentListener;
    }

    public OnMIADataDispatcherListener getOnMIADataDispatcherListener() {
        return onMIADataDispatcherListener;
    }

    public void setOnMIADataDispatcherListener(OnMIADataDispatcherListener onMIADataDispatcherListener) {
        this.onMIADataDispatcherListener = onMIADataDispatcherListener;
    }

    public ComponentModel getComponent() {
        return component;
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
}

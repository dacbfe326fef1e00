/*
 * A button fragment whose label is the string resource named by the model's button_title. A click
 * runs the model's action map through MIAActionsManager, and this component receives the result.
 * onActionComplete runs a further action when the response JSON contains a "class" key.
 * onDataChanged shows an alert chosen by a boolean "value" in the incoming data.
 */
package com.zentetix.framework.components;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.zentetix.framework.R;
import com.zentetix.framework.components.actions.BaseAction;
import com.zentetix.framework.components.actions.MIAActionsManager;

import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * MIAButtonComponent: classe che rappresenta un pulsante
 * **/
public class MIAButtonComponent extends MIABaseFragmentComponent implements BaseAction.OnActionListener {
    private View view;
    private AlertDialog.Builder alert;

    //This event is triggered when the view is created
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated first and super.onCreateView runs afterwards; that call runs
        // applyStyle and its returned view is discarded.
        view = inflater.inflate(R.layout.miabuttoncomponenttmpl, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        // getContext() here is the base class accessor, which returns the context injected by the
        // container.
        alert = new AlertDialog.Builder(getContext());

        final ComponentWrapper.Args args = this.component.getArgs();
        String button_title = args.getButton_title();
        final HashMap<String,Object> action = args.getAction();

        Button confirmButton = (Button) view.findViewWithTag("confirmButton");

        // getIdentifier returns 0 when no string resource has that name, and setText(0) then
        // throws Resources.NotFoundException.
        int identifier = getResources().getIdentifier(button_title, "string" ,  getContext().getPackageName());
        confirmButton.setText(identifier);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MIAActionsManager.executeAction(getActivity(), action, MIAButtonComponent.this);

            }
        });

        bindStyle(view);

        return view;
    }


    @Override
    public void onMessageRecived(String componentId, String componentName, Object message) {
    }

    @Override
    public void applyStyle(HashMap<String, String> settings) {
    }

    /**
     * data must be a JSON object with a boolean "value"; a missing value makes the unboxing cast
     * throw a NullPointerException. The message is set on the calling thread and only show() is
     * posted to the UI thread.
     */
    @Override
    public void onDataChanged(String targetId, String data) {
        boolean isOk = (boolean)new Gson().fromJson(data, HashMap.class).get("value");
        if(isOk){
            alert.setMessage("Termini del regolamento accettati");
        }else{
            alert.setMessage("Non hai accettato i termini del regolamento");
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alert.show();
            }
        });
    }

    /**
     * Answers a params request by reporting null params under its own uid and target.
     */
    @Override
    public void onParamsRequired() {
        onMIADataDispatcherListener.onParamsRetrived(component.getUid(), component.getTarget_uid(),null);
    }



    @Override
    public void onDataRequired(List<NameValuePair> params) {

    }

    @Override
    public void onUserLogin(HashMap<String, String> session) {

    }

    @Override
    public void onUserLogout() {

    }

    /**
     * A response that fails to parse leaves the empty map, so nothing runs. A parsed response
     * carrying a "class" key is itself executed as an action, with this component as listener
     * again, so actions can chain.
     */
    @Override
    public void onActionComplete(String response) {
        HashMap<String, Object> json = new HashMap<>();
        try{
            json = new Gson().fromJson(response, HashMap.class);
        }catch (com.google.gson.JsonSyntaxException e){
            e.printStackTrace();
        }catch (Exception e){

        }
        // an empty response parses to null
        if(json != null && json.containsKey("class")){
            MIAActionsManager.executeAction(getActivity(), json, this);
        }
    }
}

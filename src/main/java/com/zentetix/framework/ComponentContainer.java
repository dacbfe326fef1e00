/*
 * Hosts a screen built from a component configuration. A vertical root layout gets a
 * navigation-bar fragment on top and a base component-container fragment, which receives the
 * parsed configuration and the activity's uiservice. The configuration JSON comes from the
 * "controller_args" intent extra when it is present, and otherwise from the bundled
 * module_components.json asset. Fragments call back through the listener methods here to swap the
 * main fragment, start activities or go back. The navbar's back action and the hardware back key
 * share one routine: it pops the fragment back stack, or finishes the activity when the stack is
 * empty.
 */
package com.zentetix.framework;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.LinearLayout;

import com.zentetix.framework.components.ComponentWrapper;
import com.zentetix.framework.components.MIABaseComponentContainer;
import com.zentetix.framework.components.MIANavBarComponent;
import com.zentetix.framework.components.listeners.OnFragmentActivityListener;

import java.io.IOException;
import java.io.InputStream;

public class ComponentContainer extends UIServiceBaseActivity implements OnFragmentActivityListener, MIANavBarComponent.OnNavbarComponentListener
{
	private LinearLayout wrapperContainer;

	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		wrapperContainer= new LinearLayout(this);
		// Fragment transactions address their container by view id, so the root needs an id before
		// any fragment can be placed into it.
		wrapperContainer.setId(2000);
		wrapperContainer.setOrientation(LinearLayout.VERTICAL);
		setContentView(wrapperContainer);
		
		MIABaseComponentContainer mIABaseComponentContainer= new MIABaseComponentContainer();
		
		LinearLayout navbarComponentContainer;
		
		
		navbarComponentContainer= new LinearLayout(this);
		LinearLayout.LayoutParams navbarComponentContainer_params= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Gets its own id so the navbar fragment can be committed into this child container
		// separately from the main fragment.
		navbarComponentContainer.setId(12090);
		navbarComponentContainer.setLayoutParams(navbarComponentContainer_params);
		
		wrapperContainer.addView(navbarComponentContainer);
		
		MIANavBarComponent navbar= new MIANavBarComponent();
		navbar.setOnNavbarComponentListener(this);
		navbar.setTitle_src_text(MainApplication.getResourceDescriptor().getApp_name());
		navbar.setLeft_button_action(MIANavBarComponent.NavbarActions.LEFT_BUTTON_ACTION_BACK);
		
		
		getSupportFragmentManager().beginTransaction().replace(navbarComponentContainer.getId(), navbar).commit();
		
		ComponentWrapper configuration= getConfiguration();
		mIABaseComponentContainer.setOnFragmentActivityListener(this);
		mIABaseComponentContainer.setUiService(uiservice);
		mIABaseComponentContainer.setConfiguration(configuration);
		// The main fragment is placed by the root's id after the navbar transaction. Neither
		// initial transaction is added to the back stack, so a back press in this starting state
		// finishes the activity.
		getSupportFragmentManager().beginTransaction().replace(wrapperContainer.getId(), mIABaseComponentContainer).commit();
	}
	
	// Uses the JSON passed in the intent extras, falling back to the bundled asset
	private ComponentWrapper getConfiguration()
	{
		String intent_json= "";
		// Any exception here, such as a missing extras bundle, is swallowed and leaves the string
		// empty, so the asset fallback is used.
		try {intent_json= getIntent().getExtras().getString("controller_args");}catch(Exception ex){}
		ComponentWrapper ret;
		
		// A null or empty extra selects the bundled asset file instead.
		if(intent_json != null && intent_json.length() > 0) {ret= parseJSON(intent_json);}else{ret= parseJSONFromRes();}
		return ret;
	}
	
	private ComponentWrapper parseJSON(String json_s)
    {
		JSONParser parser= JSONParser.getInstance();
		
		ComponentWrapper json= (ComponentWrapper) parser.parse(json_s, ComponentWrapper.class);
		
		return json;
    }
    
    private ComponentWrapper parseJSONFromRes()
    {   	    	
    	InputStream is= null;
    	
    	// An open failure is only logged, tagged with the container fragment's class name.
    	try {is= getAssets().open("module_components.json");} catch (IOException e) {Logger.logD(MIABaseComponentContainer.class.getSimpleName(), e);}
    	JSONParser parser= JSONParser.getInstance();
		
		ComponentWrapper json= (ComponentWrapper) parser.parse(is, ComponentWrapper.class);
		
		return json;
    }

    private void onBackButton() 
    {
        // With no back-stack entries, which is the case after onCreate alone, the activity closes.
        // Otherwise one entry is popped synchronously so the previous fragment shows again.
        int fragmentsCounts = getSupportFragmentManager().getBackStackEntryCount();
        if (fragmentsCounts == 0) 
        {
        	
        	this.finish();
        } 
        else 
        {
            getSupportFragmentManager().popBackStackImmediate();
        }
    }
    
    @Override
	public void onBackPressed()
    {
        onBackButton();
    }

	@Override
	public void onBackButtonPressed() 
	{
		onBackButton();
	}

	@Override
	public void onReplaceFragment(Fragment fragment, boolean addToBackStack) 
	{
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(wrapperContainer.getId(), fragment);
		// The replacement is recorded only when requested, which lets onBackButton undo it;
		// unrecorded replacements are not revisited by back.
		if(addToBackStack)ft.addToBackStack(null);
		ft.commit();
	}

	@Override
	public void onStartActivity(Intent intent) 
	{
		// Delegated to the inherited uiservice rather than started from this activity.
		uiservice.startActivity(intent);	
	}

	@Override
	public void onLeftButtonClickListener(MIANavBarComponent.NavbarActions action) 
	{
		// compareTo returns 0 only for the same enum constant, so only the back action navigates;
		// any other left-button action does nothing.
		if(action.compareTo(MIANavBarComponent.NavbarActions.LEFT_BUTTON_ACTION_BACK) == 0)
		{
			onBackButtonPressed();
		}	
	}

	@Override
	public void onRightButtonClickListener(MIANavBarComponent.NavbarActions action) 
	{
			
	}
}

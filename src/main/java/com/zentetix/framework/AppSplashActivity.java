/*
 * A splash screen that loads the app settings, waits two seconds and then opens the next screen.
 * onCreate shows the splash background and runs SettingsTaskLoader with this activity as both
 * listeners. onPreExecute shows the loading box, onSettingsLoadinComplete reloads the background,
 * and onPostExecute hides the box and starts the timer. When the timer ends, it opens the
 * Bluetooth LE notice, the smart clip screen or the navigation activity from NavigationHelper; the
 * two launch methods act only while the inherited uiServiceBounded flag is set. The callbacks post
 * their view changes with runOnUiThread so that they run on the main thread.
 */
package com.zentetix.framework;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melvavel.customdialogs.CustomDialog;

import java.util.HashMap;

/**
 * AppSplashActivity. 
 * Shows a splash screen while loading the settings, then starts the
 * navigation activity given by {@link NavigationHelper}.
 *
 */
public class AppSplashActivity extends UIServiceBaseActivity implements BaseAsyncTask.OnBaseAsyncTaskListener, SettingsTaskLoader.OnSettingsListener{
	
	private MemCacheableImageView bgContainer;
	private LinearLayout loadingBox;
	/**
	 * Created in onCreate and started from onPostExecute; onDestroy cancels it so the routing does
	 * not run after the activity is gone.
	 */
	private CountDownTimer counter;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_view_layout);
		String reg_id=AppPreference.getInstance(AppSplashActivity.this).getString("device_token");
		
		Logger.logD("AppSplashActivity", reg_id);
			
		bgContainer=(MemCacheableImageView)findViewById(R.id.background_container);
		
		loadingBox=(LinearLayout)findViewById(R.id.loadingBox);
		loadingBox.setBackgroundResource(android.R.color.black);
		
		setBackground();
		
		SettingsTaskLoader loader;
		// The activity is passed as the context and as both listeners, so progress and completion
		// come back through the callbacks below.
		loader=new SettingsTaskLoader(AppSplashActivity.this,AppSplashActivity.this,AppSplashActivity.this);
		loader.run();
		
		// started in onPostExecute once the settings are loaded
		 counter = new CountDownTimer(2000, 2000) {
			     public void onTick(long millisUntilFinished) {}
			     public void onFinish() {
			    	
			    	 
			    	 if(IPConstants.app_settings!=null)
			    	 {	
			    	
			    		 boolean just_ble_shown = AppPreference.getInstance(AppSplashActivity.this).getBoolean("ble_adv_ok");
			    	   		 
			    		 // The notice appears only when beacons are configured, the user has not
			    		 // yet confirmed it and the device lacks Bluetooth LE. In that case the
			    		 // dialog's OK button continues the routing instead.
			    		 if( SettingsManager.getInstance().getBeaconsSettings()!=null && SettingsManager.getInstance().getBeaconsSettings().length!=0 && !just_ble_shown && !haveBLE() )
			    		 {
			    			 showBLEDialog();
			    			 return;
			    		 }
			    		 
			    		 String has_smartclip=IPConstants.app_settings.get("app_std_smart_clip_adv");
					    	
			    		 // Only a case-insensitive YES enables smart clip; a missing key or any
			    		 // other value goes to the main navigation.
			    		 if(has_smartclip!=null && has_smartclip.compareToIgnoreCase("YES")==0)
			    		 {
			    			launchSmartClip();
			    		 }
			    		 else
			    		 {
			    			launchMainNav();
			    		 }	
			    	 }	
			    	 else
			    	 {
			    		 
			    			try {
								// With no settings the exception is thrown and caught only to
								// print a stack trace; nothing is launched and the splash stays.
								throw new Exception("Settings null");
							} catch (Exception e) {
								e.printStackTrace();
							}		
			    	 }
			    	 	 
			     }
			  };
		
	}

	@Override
	protected void onDestroy() {
		if(counter!=null)
		{
			counter.cancel();
		}
		super.onDestroy();
	}

	private void setBackground()
	{
		ImageManager mgr=new ImageManager(AppSplashActivity.this);
		Bitmap background=mgr.getImageF("app_std_splash_bg");
		
		bgContainer.setImageBitmap(background);
		bgContainer.setScaleType(ImageView.ScaleType.FIT_XY);
		
	}

	@Override
	public void onSettingsLoadinComplete() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Reloads the splash image now that the settings have been loaded.
				setBackground();
			}
		});
	}

	@Override
	public void onError() {
		
	}

	@Override
	public void onPreExecute() {
		
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
			loadingBox.setVisibility(View.VISIBLE);	
			}
		});
		
	}

	@Override
	public void onPostExecute() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				loadingBox.setVisibility(View.GONE);
				
				
				counter.start();
			}
		});
	}
	
	@Override
	public void onResourcesDescriptorLoaded() {
		
	}
	
	
	private void launchMainNav()
	{	
		// When the UI service is not bound, nothing happens and the splash stays open.
		if(uiServiceBounded )
		{
			String navActivity=NavigationHelper.getNavActivity(AppSplashActivity.this);
			Logger.logD(AppSplashActivity.class.getSimpleName(), "starting nav..."+navActivity);
			
			try 
			{
				Intent inte = new Intent(AppSplashActivity.this,
				Class.forName(navActivity));
				
				
				HashMap<String, String> pushDetailParams=new HashMap<String, String>();
				String section_name = "";
				String section_type = "";
				String section_id = "";
				
				// Each extra is read in its own try, so a missing extras bundle leaves that value
				// empty instead of stopping the launch; getString can also return null, which the
				// checks below handle.
				try
				{
					section_name = getIntent().getExtras().getString("c");
				}catch(Exception e){}
				
				try
				{
					section_type = getIntent().getExtras().getString("section");
				}catch(Exception e){}
				
				try
				{
					section_id = 	 getIntent().getExtras().getString("id");
				}catch(Exception e){}
		
				// Example: extras c=news and id=7 give {ctrl=news, section_uniqueid=7}, and
				// section is left out because it is empty.
				if(section_name!=null && section_name.length()>0)
				{
					pushDetailParams.put("ctrl", section_name);
				}
		
				if(section_type!=null&&section_type.length()>0)
				{
					pushDetailParams.put("section", section_type);
				}
		
				if(section_id!=null && section_id.length()>0)
				{
					pushDetailParams.put("section_uniqueid", section_id);
				}
				
				startActivity(inte);
				
				uiservice.checkStartLogin();
				
				// The push target is stacked after the navigation activity starts and after
				// checkStartLogin, and only when at least one extra was present.
				if(pushDetailParams.size()>0)
				{
					UIService.addPushToStack(AppSplashActivity.this, section_name, pushDetailParams);
				}
			
			} 
			catch (Exception e) 
			{				
				e.printStackTrace();
			}
			// Runs even when the class lookup or the start fails, so the level stack is cleared
			// and the splash closed either way.
			UIService.clearLevelStack();
			finish();
		}
	}
	
	private boolean haveBLE()
	{
		boolean haveBLE=false;
		try{
			// Any Exception or Error from the feature lookup counts as no Bluetooth LE.
			haveBLE=getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
		
		}catch(Exception | Error e){}
		
		return haveBLE;
	}


	private void showBLEDialog()
	{
		CustomDialog.Builder dialog=new CustomDialog.Builder(AppSplashActivity.this);
		
		dialog.setTitle(getApplication().getResources().getString(R.string.no_ble_title));	
		
		dialog.setMessage(getApplication().getResources().getString(R.string.no_ble_message));
		
		dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {	
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Stores the confirmation so onFinish skips this dialog on later launches.
				AppPreference.getInstance(AppSplashActivity.this).putBoolean("ble_adv_ok", true);	
				
				String has_smartclip=IPConstants.app_settings.get("app_std_smart_clip_adv");
		    	
	    		 if(has_smartclip!=null && has_smartclip.compareToIgnoreCase("YES")==0)
	    		 {
	    			launchSmartClip();
	    		 }
	    		 else
	    		 {
	    			launchMainNav();
	    		 }	
				
				// Closes the splash even when the launch method did nothing because the service
				// was not bound.
				finish();
			}
		});
		
		dialog.show();
	}
	
	
	private void launchSmartClip()
	{
		if(uiServiceBounded )
		{
			Intent inte = new Intent(AppSplashActivity.this,
			SmartClipActivity.class);
			// Marks the splash as the parent for SmartClipActivity.
			inte.putExtra("parent", "splash");
			startActivity(inte);					
			finish();
		}
	}
}

/*
 * Hosts the app's main tab bar. It builds one tab per intent from NavigationFactory and styles
 * each tab from the IPConstants.app_settings map. It binds to UIService and launches activities
 * through it; intents that arrive before the binding completes are queued and sent from
 * onServiceConnected. While in the foreground it takes NFC tags through foreground dispatch and
 * opens the controller named by a tag's text record. It also asks once about push notifications
 * and registers with GCM on consent, and it starts and stops GPS and Flurry sessions across the
 * lifecycle. Static fields expose the most recently created instance and a foreground flag.
 */
package com.zentetix.framework;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gcm.GCMRegistrar;
import com.melvavel.customdialogs.CustomDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Actividad con barra de pestañas. Altamente parametrizada.
 *
 */
@SuppressLint("InflateParams")
public final class AppTabBarActivity extends GenericTabActivity implements IPush, PackageComponents, ServiceConnection
{
	/**
	 * Set to the newly created instance in onCreate, so it always refers to the latest created tab
	 * bar.
	 */
	public static Activity instance;

    /**
     * Atributos de la clase.
     */
    private final int TABBAR_HEIGHT = 52;
    private HorizontalScrollView hScrollView;
    /**
     * Also set in onCreate, and returned by getAppTabBarActivity.
     */
    private static AppTabBarActivity mTabActivity;

    /**
     * Set true in onStart, onResume and onCreate, and false in onStop and onDestroy; read through
     * isActiveOnForeGround().
     */
    private static boolean isActiveOnForeGround;
    // NFC

    private PendingIntent mPendingIntent;
    /**
     * Holds only the NDEF filter, or stays null if adding its MIME type fails; it is passed to
     * enableForegroundDispatch in onResume.
     */
    private IntentFilter[] mIntentFilters;
    private String[][] mNFCTechLists;
    private NfcAdapter mNfcAdapter;
    /**
     * Stays true while onNewIntent decodes a tag, and makes a nested call skip the work.
     */
    private boolean onLoad;

    private TabHost tabHost;
    /**
     * Shared between setTabs, which creates each spec, and setTabSettings, which fills it in and
     * adds it, so setTabs must create the spec before calling setTabSettings.
     */
    private TabHost.TabSpec tab;

    private View tabIndicator;

    private String sectionName;
    /**
     * The intent that started this activity; checkForPush reads its push extras ("c", "section",
     * "section_uniqueid").
     */
    private Intent pin;

    /**
     * Becomes true when a tab takes over the pushed section, so that onCreateContentView does not
     * also open the comments screen for it.
     */
    private boolean pushLaunched;
    private LoadSettingsTask mLoadSettingsTask;

    /**
     * Intents waiting for UIService to bind. Key 0 is the only key used, so a newer pending intent
     * replaces the older one; onServiceConnected launches and clears them.
     */
    private HashMap<Integer, Intent> intentsToLaunch = new HashMap<Integer, Intent>();

	/**
	 * Name of a controller to show on start, read from the "activity_selected_name" extra; it may
	 * become null if the extra is absent.
	 */
	private String activitySelectedName = "";
	/**
	 * Index of the tab whose controller matches activitySelectedName, or -1 when none matched and
	 * the activity must be launched through UIService instead.
	 */
	private int activitySelectedPosition = -1;
	private ImageManager imageManager;
	/**
	 * True once onServiceConnected has run; launches through uiservice are guarded by this flag.
	 */
	private boolean bounded;
	private UIService uiservice;
	private int width;
	
    @Override
  	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// The binding completes asynchronously in onServiceConnected, which repeats the
    	// selected-activity launch and login check that onCreateContentView can only do once the
    	// service is bound.
    	bindUIService();
	    // With no extras getExtras() returns null, the exception is swallowed, and the name keeps
	    // its empty default.
	    try {
        	activitySelectedName = getIntent().getExtras().getString("activity_selected_name");
	    } catch (Exception ex) {

	    }

        imageManager = new ImageManager(this);
        instance = this;

      	setContentView(R.layout.tab_host);
      	
      	mTabActivity = this;
      	
    	width = getDeviceWidth();

	    // Used to scale TABBAR_HEIGHT into pixels when each tab is sized.
	    density = Utils.getDensity(mContext);

        isActiveOnForeGround = true;

    	tabHost = (TabHost)findViewById(android.R.id.tabhost);
        onCreateContentView();
        registerNFC();
    }

    /**
     * Runs only on devices with NFC; otherwise mNfcAdapter stays null, and onResume and onPause
     * skip foreground dispatch.
     */
    private void registerNFC() {
        if(Utils.haveNFC(this))
        {
            mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
            // The pending intent targets this same class with SINGLE_TOP and CLEAR_TOP, so a
            // scanned tag reaches the running instance through onNewIntent instead of creating a
            // new one.
            mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP), 0);

            // Setup an intent filter for all MIME based dispatches
            IntentFilter ndefIntent = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
            try {
                ndefIntent.addDataType("*/*");
                mIntentFilters = new IntentFilter[] {
                        ndefIntent,
                };
            } catch (Exception ignored) {

            }

            // The technologies within one inner array are combined, so each technology has its
            // own inner array and a tag matches if it supports any one of them.
            mNFCTechLists = new String[][] {
                    new String[] { NfcV.class.getName() },
                    new String[] { NfcF.class.getName() },
                    new String[] { NfcA.class.getName() },
                    new String[] { NfcB.class.getName() }
            };
        }
    }

    /**
     * Also run again from LoadSettingsTask.onPostExecute, which is why pushLaunched is reset
     * before the tabs are rebuilt.
     */
    private void onCreateContentView(){
    	hScrollView = (HorizontalScrollView) findViewById(R.id.scroll_tabs);
        // Each later setting overrides the one before it: the border tint applies first, then
        // app_tabbar_color if present, then a background image if one is configured.
        hScrollView.setBackgroundColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_android_tabbar_border_tint")));
    	if(IPConstants.app_settings.containsKey("app_tabbar_color"))
    		hScrollView.setBackgroundColor(ColorParser.parseColor(IPConstants.app_settings.get("app_tabbar_color")));
        if(IPConstants.app_settings.containsKey("app_std_tabbar_android_image_bg")){
            hScrollView.setBackgroundDrawable((BitmapDrawable) BitmapLoader.getImage(IPConstants.app_settings.get("app_std_tabbar_android_image_bg"),
                    mContext));
        }

    	if (SettingsManager.getInstance() == null)
    		SettingsManager.createInstance(mContext);
        pin = getIntent();
        sectionName = pin.getStringExtra("c");
        pushLaunched = false;
        setTabs();
        try {
			// If no tab matched the selected name, the controller is launched as a separate
			// activity; otherwise its tab is selected. When the service is not yet bound,
			// onServiceConnected performs the launch later.
			if (activitySelectedPosition == -1) {
				if(activitySelectedName != null && activitySelectedName.length() > 0) {
				if (bounded) {
					String activityPath = ClassUtils.getActivityPath(activitySelectedName);
					Intent inte = new Intent(AppTabBarActivity.this, Class.forName(activityPath));
					uiservice.launchActivity(inte);
				}
				}
			} else 
				tabHost.setCurrentTab(activitySelectedPosition);
		} catch (Exception e) {}
        
        gps = new GPSTracker(getActivity());
		gps.canGetLocation(); 
        mAppPreference = AppPreference.getInstance(mContext);
		// The flag stays false until the user answers, so the dialog appears on every creation
		// until then. Both buttons store true; only "yes" goes on to GCM registration.
		boolean askForPermission = mAppPreference.getBoolean("askUserforPermissionNotification");
        if(!askForPermission)
        {  
        	try {
            	if(getActivity()!= null){
    				CustomDialog.Builder dialog;
    				dialog = new CustomDialog.Builder(this);
    		        dialog.setTitle(R.string.notification_title);
    		        dialog.setMessage(getString(R.string.notification_message,MainApplication.getResourceDescriptor().getApp_name()));		
    				dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int id) {
    					mAppPreference.putBoolean("askUserforPermissionNotification", true);
    					registerUserToServer();
    									}
    	                        });
    				
    				dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int id) {
    	                     dialog.dismiss();	
    	                     mAppPreference.putBoolean("askUserforPermissionNotification", true);
    									}
    	                        });
    				
    				dialog.show();
    			}
        	}catch (Resources.NotFoundException e) {
    			e.printStackTrace();
    			}
        }
        // Has effect only when UIService is already bound; onServiceConnected calls it again.
        checkLogin(0);
        // A push that names a section no tab handles (pushLaunched still false) opens the comments
        // screen for the pushed "id" instead.
        if(sectionName != null && sectionName.length() > 0 && !pushLaunched)
        {
            Intent comments_intent = new Intent(mContext, UserCommentsActivity.class);
            String section_type = getIntent().getExtras().getString("section");
            String thread_id = getIntent().getExtras().getString("id");
            // The same "id" extra is used as both the thread id and the content id.
            comments_intent.putExtra(UserCommentsActivity.THREAD_ID, thread_id);
            comments_intent.putExtra(UserCommentsActivity.CONTENT_ID, thread_id);
            comments_intent.putExtra(UserCommentsActivity.SECTION_ID, section_type);
            Logger.logD(AppTabBarActivity.class.getSimpleName(), " tabbar  section type :  "+section_type);
            Logger.logD(AppTabBarActivity.class.getSimpleName(), " tabbar  thread_id :  "+thread_id);
            // Without a bound service the intent is queued under key 0 and launched from
            // onServiceConnected.
            if (uiservice != null)
                uiservice.launchActivity(comments_intent);
            else
                intentsToLaunch.put(0, comments_intent);

        }
        
      	// retrieve device token 
        String reg_id = AppPreference.getInstance(this).getString("device_token");
        Logger.logD("AppSplashActivity", "REG " + reg_id);
        
    }


    /**
     * Copies the push target into a tab's intent when that tab's controller matches the pushed
     * section name, and marks the push as handled. Both "c" and "section_uniqueid" must be present
     * and non-empty.
     */
    private void checkForPush(String className, Intent pin, Intent tabIntent) {
        if(pin.hasExtra("c")
                && pin.hasExtra("section_uniqueid"))
        {
            String section_type = pin.getStringExtra("section");
            if(Utils.isEqualsControllerDetail(className,sectionName))
            {
                String section_uniqueid = pin.getStringExtra("section_uniqueid");
                if (Utils.isNotEmpty(sectionName) && Utils.isNotEmpty(section_uniqueid))
                {
                    tabIntent.putExtra("c", sectionName);
                    tabIntent.putExtra("section_uniqueid", section_uniqueid);
                    tabIntent.putExtra("section", section_type);
                    pushLaunched = true;
                }
            }
        }
    }

    private void setTabs()
    {
        ArrayList<Intent> appIntents = NavigationFactory.getAppIntents(this);
        // With no navigation intents no tabs are added, and activitySelectedPosition stays -1.
        if (appIntents == null || appIntents.size() == 0){
            return;
        }
        for (int i = 0; i < appIntents.size(); i++) {
            Intent intent = appIntents.get(i);
        	String className = intent.getExtras().getString("android_controller");
        	String iconKey = intent.getExtras().getString("icon_key");
        	String titleKey = intent.getExtras().getString("title_key");
            checkForPush(className, pin, intent);			
           	// If several tabs share the selected controller name, the last match wins. A null
           	// selected name never matches, because equalsIgnoreCase(null) is false.
           	if ( className.equalsIgnoreCase(activitySelectedName))
           		activitySelectedPosition = i;
           	// The index is appended to the tag, so two tabs for the same controller still get
           	// distinct tags.
           	tab = tabHost.newTabSpec(className + i);
           	setTabSettings(iconKey, titleKey, intent);
            tabHost.getTabWidget().setDividerDrawable(null);
        }
    }

    /**
     * Builds the indicator view for the current tab spec, sets the intent as its content, adds the
     * tab, and then sizes the new tab view. Any exception is printed, and the tab may then be left
     * unadded.
     */
    private void setTabSettings(String iconKey, String titleKey, Intent intent)
    {
    	if(intent!=null){
		    Drawable selectedTabImage = null;
			try {
				tabIndicator = getLayoutInflater().inflate(R.layout.tab_item_view, null);
				TextView title = (TextView) tabIndicator.findViewById(R.id.tab_title);
				title.setText(IPConstants.app_settings.get(titleKey));
				// A ColorStateList takes the first state set that matches. The empty default array
				// must therefore come after state_selected, or it would always win.
				title.setTextColor(new ColorStateList(new int[][] {
                        new int[] { android.R.attr.state_selected }, // selected
                        new int[0] // default
                }, new int[] { ColorParser.parseColor(IPConstants.app_settings.get("app_tabbar_selected_text_color")),
                        ColorParser.parseColor(IPConstants.app_settings.get("app_tabbar_text_color")) }));

				ImageView icon = (ImageView) tabIndicator.findViewById(R.id.tab_image);
		
				Bitmap icon_bitmap = imageManager.getImageF(iconKey); 
				BitmapDrawable ico = new BitmapDrawable(icon_bitmap);
				
				if (ico != null) 
					icon.setImageDrawable(new StateDrawable(new Drawable[] { ico }));

                tab.setIndicator(tabIndicator);
                tab.setContent(intent);

                if(IPConstants.app_settings.containsKey("app_std_tabbar_selection_indicator_image"))
                    selectedTabImage = BitmapLoader.getImage(IPConstants.app_settings.get("app_std_tabbar_selection_indicator_image"),getActivity());

                // For example, with a density of 2.0 the tab height is 104 px.
                int height = (int)(TABBAR_HEIGHT * density);
                tabHost.addTab(tab);
                int index = tabHost.getTabWidget().getTabCount() - 1;
                View child = tabHost.getTabWidget().getChildAt(index);
                // Each tab is the screen width divided by 5.5, so about five and a half tabs fit
                // across; for example, a width of 1080 gives 196 px.
                child.setLayoutParams(new LinearLayout.LayoutParams((int)((float)width/5.5f), height));
                // The selection image is shown only in the selected state; an unselected tab keeps
                // the default background.
                if(selectedTabImage!=null){
                    StateListDrawable states = new StateListDrawable();
                    states.addState(new int[] { android.R.attr.state_selected }, selectedTabImage);
                    child.setBackgroundDrawable(states);
                }
			} catch (Exception e) {
				e.printStackTrace();
			} 
    	}
    }

    /**
     * BIND_AUTO_CREATE starts UIService if it is not running; the result arrives in
     * onServiceConnected.
     */
    private void bindUIService(){
        Intent serviceIntent = new Intent(this, UIService.class);
        bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
    }
    
    
    /**
     * Registers the message receiver, then follows the GCM flow. With no registration id it asks
     * GCM to register. With an id already on the server it does nothing more. Otherwise it sends
     * the id and "userid" to the server in the background.
     */
    private void registerUserToServer(){
        // Make sure the manifest was properly set
        GCMRegistrar.checkManifest(getActivity());
        registerReceiver(mHandleMessageReceiver, new IntentFilter("com.mybrand.DISPLAY_MESSAGE"));
       final String regId = GCMRegistrar.getRegistrationId(getActivity());
       if (regId.equals("")) {
            // Registers the device on GCM.
            GCMRegistrar.register(getActivity(), "YOUR_GCM_SENDER_ID");
      } else {
            // Device is already registered on GCM, check server.
            if (GCMRegistrar.isRegisteredOnServer(getActivity())) {
                // Skips registration.
                GCMRegistrar.getRegistrationId(getActivity());
            } else {
            	// The task runs on the serial executor from Honeycomb on, and with plain execute
            	// before that. A rejected execution is ignored.
            	final AppTabBarActivity activity = this;
                mRegisterTask = new android.os.AsyncTask<Void, Void, Void>() {

                    @Override
                   protected Void doInBackground(Void... params) {
                     Utils.register(activity, IPConstants.app_settings.get("userid"), regId);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        
                    }

                };
                try {
                	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    	                mRegisterTask.executeOnExecutor(android.os.AsyncTask.SERIAL_EXECUTOR);
                	} else {
                		mRegisterTask.execute(null, null, null);
                	}
            	} catch (RejectedExecutionException ree) {
            		
            	}
            }
        }
    }
    
    
   
    /**
     * Registered in registerUserToServer and unregistered in onDestroy. On each broadcast it
     * acquires the WakeLocker lock and then releases it.
     */
    final private BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            intent.getExtras().getString("message");

            WakeLocker.acquire(mContext);

            // Release CPU lock as soon as we're done
            WakeLocker.release();	
        }
    };
    
    @Override
    protected void onDestroy() {
    	 // Unbinds only after a successful connection, since unbinding an unbound connection would
    	 // throw.
    	 if(uiservice != null && bounded) unbindService(this);

        // The map is nulled only when it held entries; onServiceConnected checks for null before
        // using it.
        if (intentsToLaunch != null && intentsToLaunch.size() > 0) {
            intentsToLaunch.clear();
            intentsToLaunch = null;
        }
    	
    	if (mRegisterTask != null)
            mRegisterTask.cancel(true);
    	if (mLoadSettingsTask != null)
            mLoadSettingsTask.cancel(true);
    	if (mlocalSettingsLoadTask != null)
            mlocalSettingsLoadTask.cancel(true);
        try {
        	// The receiver is registered only if the user agreed to notifications. Otherwise
        	// unregisterReceiver throws, and the empty catch absorbs it.
        	unregisterReceiver(mHandleMessageReceiver);
        	GCMRegistrar.onDestroy(mContext);

        	
        }
        catch (Exception e) {
        }
    	if(gps !=null)
        {
        	gps.stopUsingGPS();
        }
    	stopService(new Intent(this, GPSTracker.class));
        isActiveOnForeGround = false;
    	super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Foreground dispatch is enabled in onResume and must be disabled here, while the activity
        // is still resumed.
        if(mNfcAdapter != null)
            mNfcAdapter.disableForegroundDispatch(this);
        isActiveOnForeGround = true;
    }


    /**
     * Decodes every NFC Forum text record in the delivered NDEF messages and opens the controller
     * named by the text through UIDataManager. Errors reported by the manager are ignored.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if(!onLoad){
            onLoad = true;

                String data_s = "";
                Parcelable[] data = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

                if (data != null) {

                    try {
                        for (int i = 0; i < data.length; i++) {
                            NdefRecord [] recs = ((NdefMessage)data[i]).getRecords();
                            for (int j = 0; j < recs.length; j++) {
                                if (recs[j].getTnf() == NdefRecord.TNF_WELL_KNOWN &&
                                        Arrays.equals(recs[j].getType(), NdefRecord.RTD_TEXT)) {

                                    byte[] payload = recs[j].getPayload();
                                    // Bit 7 of the status byte selects the encoding; for example,
                                    // a status of 0x02 means UTF-8.
                                    String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16";
                                    // The low six bits give the length of the language code; for
                                    // example, a status of 0x02 gives a two-letter code such as
                                    // "en".
                                    int languageCodeLength = payload[0] & 0x3F;

                                    // The text starts after the status byte and the language code.
                                    // With a language code length of 2, the text runs from index 3
                                    // to the end of the payload.
                                    data_s = new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);
                                }
                            }
                        }
                        // A tag whose text is blank, or that has no text record, opens nothing.
                        if(data_s != null && data_s.trim().length() > 0) {
                            data_s = data_s.trim();
                            UIDataManager uiDataManager = new UIDataManager(this);
                            uiDataManager.setOnUIDataManagerListener(new UIDataManager.OnUIDataManagerListener() {
                                @Override
                                public void onError(int error_code, String error_message) {
                                }
                            });
                            // This runs once per tag, with the most recently decoded text.
                            uiDataManager.showController(data_s);
                        }
                    } catch (Exception e) {

                    }

                }
            onLoad = false;
        }
    }

    @Override
	protected void onResume() {
        super.onResume();
        // Gives this activity priority over other apps for NDEF and NfcV/F/A/B tags while it is in
        // front.
        if(mNfcAdapter != null)
            mNfcAdapter.enableForegroundDispatch(this, mPendingIntent, mIntentFilters, mNFCTechLists);
        isActiveOnForeGround = true;
	}
    
    /**
     * Starts the Flurry session that onStop ends; a failure to register is ignored.
     */
    @Override
    protected void onStart() {
    	    super.onStart();
            isActiveOnForeGround = true;
            try {
                Utils.registerFlurryAgent(this);
            } catch (Exception ex){

            }

    }

    @Override
	protected void onStop() {
    	  try {
    	    	if(gps != null){
    	    		gps.setCanGetLocation(false);
                    gps.stopUsingGPS();
    	    	}
    	        SilentGPSOnOff.quitGPS(getApplicationContext());
                FlurryAgent.onEndSession(this);
                // Set inside the try block, so an exception in an earlier step leaves the flag
                // unchanged.
                isActiveOnForeGround = false;
    	    } catch (Exception fe) {
                fe.printStackTrace();
    	    }
    	    super.onStop();
		}

    public static TabActivity getActivity() {
        return activity;
    }
    public static boolean isActiveOnForeGround() {
        return isActiveOnForeGround;
    }
    /**
     * Returns the most recently created instance, which may be null before the first onCreate.
     */
    public static AppTabBarActivity getAppTabBarActivity() {
        return mTabActivity;
    }
    
    /**
     * Passes the navigation intent for the given tab position to UIService, which decides whether
     * a login screen is needed. Does nothing until the service is bound.
     */
    private void checkLogin(int tabPosition){
        if (bounded) {
	    	Intent intent = NavigationFactory.getIntent(this, tabPosition);
        	uiservice.launchLoginIfNeeded(intent);
        }
    }
    /**
     * Fetches the "getsettings" endpoint in the background, saves the in4u_integration booking
     * setting, and then rebuilds the tab bar content on completion.
     */
    private class LoadSettingsTask extends AsyncTask {

        LoadSettingsTask() {
            super(mContext, false);
        }

        @Override
        public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {

        }

        @Override
        protected Void doInBackground(String... params) {
            Logger.logE("", "URL CALLED: " + params[0]);
            // A null response skips parsing, but onPostExecute still rebuilds the content view.
            String offlineJson = queryRESTurlHttpsGet(AppTabBarActivity.getActivity(),params[0], null, null);
            if (offlineJson != null) {
            	Logger.logE("", "RESPONSE: " + offlineJson);
            	parseJSON(offlineJson);
            }
            return null;
        }

		/**
		 * Only the "booking_settings" object is read, and within it only "in4u_integration". Keys
		 * are matched ignoring case, and the value is stored as a string under its received key.
		 * Malformed JSON is printed and ignored.
		 */
		private void parseJSON(String offlineJson) {
			if (!TextUtils.isEmpty(offlineJson)) {
				JSONObject jObject;
				try {
					jObject = new JSONObject(offlineJson);
					Iterator<?> keys = jObject.keys();
					while (keys.hasNext()) {
						String key = (String) keys.next();
						if (key.equalsIgnoreCase("booking_settings")) {
							JSONObject bookingSettingsObj = jObject.getJSONObject(key);
							Iterator<?> innerkeys = bookingSettingsObj.keys();
							while (innerkeys.hasNext()) {
								String curkey = (String)innerkeys.next();
								if (curkey.equalsIgnoreCase("in4u_integration"))
									mAppPreference.putString(curkey, bookingSettingsObj.optString(curkey));
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

    	@Override
        protected void onPostExecute(Void unusedresult) {
            super.onPostExecute(unusedresult);
            AppTabBarActivity.this.onCreateContentView();
        }
    	
    	@Override
        public String setupRequest() {
        	return getBaseHttpsUrl("getsettings");
        }
    } 

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// Bound to UIService: cast the IBinder and keep the service instance
        UIService.LocalUIServiceBinder binder = (UIService.LocalUIServiceBinder) service;
        // The binder is UIService's local binder, so the service object is used directly in this
        // process.
        uiservice = binder.getService();
        uiservice.showPushFromStack();
        bounded = true;	
        // Repeats the launch that onCreateContentView skipped because the service was not yet
        // bound. The name is then cleared so the launch does not happen again.
        if (activitySelectedPosition == -1 && activitySelectedName != null && activitySelectedName.length() > 0) {
            try {
                String activityPath = ClassUtils.getActivityPath(activitySelectedName);
                uiservice.launchActivity(new Intent(AppTabBarActivity.this, Class.forName(activityPath)));
            } catch (Exception e) {}
            activitySelectedName = "";
        }
        // The login check for the first tab runs here because the earlier call in
        // onCreateContentView does nothing until the service is bound.
        checkLogin(0);
        // Sends the intents that were queued while unbound, such as the comments screen for a
        // push, and then clears the queue.
        if (intentsToLaunch != null) {
            for (Intent pending : intentsToLaunch.values())
                uiservice.launchActivity(pending);
            intentsToLaunch.clear();
        }
	
	}
	
	@Override
	public void onServiceDisconnected(ComponentName name) {
    	
	}

    /**
     * Looks up a cached splash background for the screen density and applies it to the tab host
     * only when it is cached.
     */
    protected void setSplashBg(){
        mCache = CacheManager.getBitmapCacheInstance(mContext);
        if (mCache != null) {
            String uriBg = "app_std_splash_bg";
            // Densities above 1 use the "_hdpi" variant and all others use "_ldpi"; for example,
            // 1.5 gives "app_std_splash_bg_hdpi".
            if (mDensity > 1){
                uriBg += "_hdpi";
            } else {
                uriBg += "_ldpi";
            }
            String keyBg = CacheManager.keyBuilder(uriBg);
            CacheableBitmapDrawable resultBg = mCache.get(keyBg, null);
            // A cache miss leaves the tab host background unchanged.
            if (resultBg != null) {
                tabHost.setBackgroundDrawable(resultBg);
            }
        }
    }

}

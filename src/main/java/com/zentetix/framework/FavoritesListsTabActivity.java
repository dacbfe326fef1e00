/*
 * Builds a favorites screen that hosts one embedded activity per enabled content section inside a
 * TabHost, with the child activities run by a LocalActivityManager that receives this activity's
 * resume, pause, stop and destroy calls. onCreate loads eight section controllers by activity name
 * from SettingsManager and lets database category rows replace some of them. It then adds a tab
 * only for each controller that is non-null and non-empty. drawTabHost paints every tab in the
 * dark style, and drawSelectedTab repaints the current tab light; this runs once after setup and
 * again on each tab change. The background, navbar header and logo are styled from
 * IPConstants.app_settings.
 */
package com.zentetix.framework;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hosts the favorites tabs; onCreateContentView is left empty because onCreate builds the whole
 * layout itself.
 */
public class FavoritesListsTabActivity extends ZenteTixActivity {
	
	
	private TabHost tabHost;
    /**
     * Default colours, replaced in onCreate by parsed app settings; light_color is the first
     * colour for the selected tab and dark_color for unselected tabs, with darken_color passed
     * alongside both.
     */
    private int light_color = Color.LTGRAY;
    private int dark_color = Color.DKGRAY;
    private int darken_color = Color.GRAY;
    
    /**
     * Owns the tab content activities; it is created at the very start of onCreate, so the null
     * checks in the lifecycle methods only matter if creation never got that far.
     */
    private LocalActivityManager alm;
    
    /**
     * Each map is one section's controller settings; a null or empty map means that section gets
     * no tab.
     */
    private ConcurrentHashMap<String, String> news_controller;
    private ConcurrentHashMap<String, String> events_controller;
    private ConcurrentHashMap<String, String> video_controller;
    private ConcurrentHashMap<String, String> booking_controller;
    private ConcurrentHashMap<String, String> location_controller;
    private ConcurrentHashMap<String, String> ecom_controller;
    private ConcurrentHashMap<String, String> prod_controller;
    private ConcurrentHashMap<String, String> locations_poi_controller;


	@Override
	protected void onResume() {
		// Resume is forwarded before super so the embedded tab activities follow this activity's
		// lifecycle.
		if(alm!=null)
			alm.dispatchResume();
		super.onResume();
	}

	@Override
	protected void onPause() {
		// isFinishing() tells the manager whether the embedded activities are being finished along
		// with this one.
		if(alm!=null)
			alm.dispatchPause(isFinishing());
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if(alm!=null)
			alm.dispatchDestroy(isFinishing());
		super.onDestroy();
	}

	@Override
	public void onCreateContentView() {
	}
	
	/**
	 * RoundRectShape takes eight radii as x/y pairs clockwise from top-left; this set rounds the
	 * two left corners by 20 px for the first tab.
	 */
	private float[] leftShapeRadius = {20,20, //top left
									   0,0,   //top right
									   0,0,   //bottom right
									   20,20};//bottom left

	/**
	 * All radii zero, giving square corners for tabs between the first and the last.
	 */
	private float[] centerShapeRadius = {0,0, //top left
										 0,0, //top right
										 0,0, //bottom right
										 0,0};//bottom left
	
	/**
	 * Rounds the two right corners by 20 px for the last tab.
	 */
	private float[] rightShapeRadius = {0,0, //top left
			 							20,20, //top right
			 							20,20, //bottom right
			 							0,0};//bottom left
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			// The second argument is singleMode=false, so several tab activities can stay alive in
			// the manager at once.
			alm = new LocalActivityManager(this, false);
			super.onCreate(savedInstanceState);
			setContentView(R.layout.favorites_view_layout);
			createMenu();
		 	setNavigationButtons();
		 	mMenuButton.setVisibility(View.VISIBLE);
			// Colours come from app settings; a missing key reaches ColorParser as null.
			light_color = ColorParser.parseColor(IPConstants.app_settings.get("app_std_android_light_color"));
			dark_color = ColorParser.parseColor(IPConstants.app_settings.get("app_std_android_dark_color"));
			darken_color = ColorParser.parseColor(IPConstants.app_settings.get("app_std_android_darken_color"));
		    activity = this;
		    density = Utils.getDensity(FavoritesListsTabActivity.this);
			ImageView backgroundContainer = (ImageView) findViewById(R.id.background_container);
			ImageManager m = new ImageManager(mContext);
			Bitmap bitmap = m.getImageF("main_bg");
			BitmapDrawable containerBg = new BitmapDrawable(bitmap);
			backgroundContainer.setImageDrawable(containerBg);
			backgroundContainer.setScaleType(ImageView.ScaleType.FIT_XY);
			tabHost = (TabHost) findViewById(R.id.tabhost);
			// The manager must receive dispatchCreate, and the TabHost must be set up with it,
			// before any tab whose content is an Intent is added.
			alm.dispatchCreate(savedInstanceState);
			tabHost.setup(alm);
			
			news_controller = SettingsManager.getInstance().getControllerByNameFromDB("NewsListActivity");
			events_controller = SettingsManager.getInstance().getControllerByNameFromDB("EventsViewPagerActivity");
			video_controller = SettingsManager.getInstance().getControllerByNameFromDB("VideoGalleriesListActivity");
			booking_controller = SettingsManager.getInstance().getControllerByNameFromDB("BookingDaySelectionActivity");
			location_controller = SettingsManager.getInstance().getControllerByNameFromDB("LocationsListActivity");
			ecom_controller = SettingsManager.getInstance().getControllerByNameFromDB("EComProductsListActivity");
			prod_controller=SettingsManager.getInstance().getControllerByNameFromDB("ProductsListActivity");
			locations_poi_controller = SettingsManager.getInstance().getControllerByNameFromDB("LocationsPOIsListActivity");
			
			// Runs after the by-name lookups so that matching category rows replace those results
			// rather than being overwritten by them.
			checkFormCategoryComponents();
			
	        // Create Intents to launch an Activity for each tab
			if(news_controller!=null && news_controller.size()>0){
		    // Tab ids tab1 to tab8 are fixed per section, so the tab index follows the order in
		    // which tabs are added, not the id.
		    Intent newsIntent = new Intent(getActivity(), FavoritesNewsListActivity.class);
				
		    // Initialize a TabSpec for each tab and add it to the TabHost
		    TabHost.TabSpec newTabSpec = tabHost.newTabSpec("tab1")
		         // set the indicator
		         .setIndicator(IPConstants.app_settings.get("app_std_news_view_title"))
		         // set the content
		         .setContent(newsIntent);
		    tabHost.addTab(newTabSpec);
			}
		    
		    if(events_controller!=null && events_controller.size()>0){
		    // Do the same for the other tabs
			    Intent eventIntent = new Intent(getActivity(), FavoritesEventsListActivity.class);
			    tabHost.addTab(tabHost.newTabSpec("tab2")
			         .setIndicator(IPConstants.app_settings.get("app_std_events_view_title"))
			         .setContent(eventIntent));
			}
		    if(video_controller!=null && video_controller.size()>0){
		    Intent videoIntent = new Intent(getActivity(), FavoritesVideosListActivity.class);
		    tabHost.addTab(tabHost.newTabSpec("tab3")
		         .setIndicator(IPConstants.app_settings.get("app_std_videogallery_view_title"))
		         .setContent(videoIntent));
		    }
		    if(booking_controller!=null && booking_controller.size()>0){
		    Intent coursesIntent = new Intent(getActivity(), FavoritesBookingListActivity.class);
		    // The booking tab takes its label from the courses title setting.
		    tabHost.addTab(tabHost.newTabSpec("tab4")
		         .setIndicator(IPConstants.app_settings.get("app_std_courses_view_title"))
		         .setContent(coursesIntent));
		    }
		    
		    
		    if(location_controller!=null && location_controller.size()>0){
		    Intent coursesIntent = new Intent(getActivity(), FavoritesLocationsListActivity.class);
		    tabHost.addTab(tabHost.newTabSpec("tab5")
		         .setIndicator(IPConstants.app_settings.get("app_std_locations_view_title"))
		         .setContent(coursesIntent));
		    }
		    
		    if(ecom_controller!=null && ecom_controller.size()>0){

		    	Intent coursesIntent = new Intent(getActivity(), FavoritesEComProductsListActivity.class);
		    	// The e-commerce products tab takes its label from the library title setting.
		    	tabHost.addTab(tabHost.newTabSpec("tab6")
		    			.setIndicator(IPConstants.app_settings.get("app_std_library_view_title"))
		    			.setContent(coursesIntent));
		    
		    }
		    
		    if(prod_controller!=null && prod_controller.size()>0){
		    Intent coursesIntent = new Intent(getActivity(), FavoritesProductsListActivity.class);
		    tabHost.addTab(tabHost.newTabSpec("tab7")
		    		.setIndicator(IPConstants.app_settings.get("app_std_product_view_title"))
		    		.setContent(coursesIntent));
		    
		    }
		    
		    if(locations_poi_controller!=null && locations_poi_controller.size()>0){
		    Intent coursesIntent = new Intent(getActivity(), FavoritesPOIsListActivity.class);
		    tabHost.addTab(tabHost.newTabSpec("tab8")
		    		.setIndicator(IPConstants.app_settings.get("app_std_poi_view_title"))
		    		.setContent(coursesIntent));
		    
		    }
		    
		    
		  	// Paints the tabs once explicitly, because the change listener is registered only
		  	// afterwards; with no tabs the current tab is -1 and only the empty base pass runs.
		  	drawSelectedTab(tabHost);
			tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
				public void onTabChanged(String tabId) {
					
					onTabSwitched(tabId);
				}
				});
			// Gives every direct child of the TabHost a 5 dp left padding, for example 10 px at
			// density 2.
			int childCount = tabHost.getChildCount();
			int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,getApplication().getResources().getDisplayMetrics());
			for(int i=0;i<childCount;i++){
				tabHost.getChildAt(i).setPadding(px, 0, 0, 0);
			}
			LinearLayout headerContainer = (LinearLayout) findViewById(R.id.favorites_header_container);
			// A navbar height above 44 is scaled by 1.5 × density: 50 at density 2 gives a 150 px
			// header. A missing or non-numeric value throws NumberFormatException, which skips the
			// rest of onCreate.
			if(Integer.parseInt(IPConstants.app_settings.get("app_navbar_height"))>44){
				RelativeLayout.LayoutParams nextContainerRelativ = (RelativeLayout.LayoutParams) headerContainer.getLayoutParams();
				nextContainerRelativ.height = Math.round(Integer.parseInt(IPConstants.app_settings.get("app_navbar_height"))*(density+(density/2)));
				headerContainer.setLayoutParams(nextContainerRelativ);
			}
			View header = getLayoutInflater().inflate(R.layout.main_navbar, null);
			BitmapDrawable navbarBg = (BitmapDrawable) BitmapLoader.getImage(IPConstants.app_settings.get("app_std_navbar_image_bg"), getActivity());
			header.setBackgroundDrawable(navbarBg);
			headerContainer.addView(header);
			// The navbar shown is this one: its back and menu buttons are the ones to wire.
			mBackButton = (CustomNavButton) header.findViewById(R.id.btn_back);
			mMenuButton = (CustomNavButton) header.findViewById(R.id.btn_menu);
			// Called again now that the button fields point at the inflated navbar's buttons
			// rather than those found earlier.
			setNavigationButtons();
			ImageView logoContainer = (ImageView) header.findViewById(R.id.logo_container);
			Drawable logoImg = (BitmapDrawable)BitmapLoader.getImage(IPConstants.app_settings.get("app_logo"), getActivity());
			// On screens with density below 1, the logo gets a fixed 119 px width and a wrapped
			// height.
			if (density < 1f) {
		 		RelativeLayout.LayoutParams logoViewLayout = (RelativeLayout.LayoutParams) logoContainer.getLayoutParams();
		 		logoViewLayout.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		 		logoViewLayout.width = Math.round(119.0f);
		 		logoContainer.setLayoutParams(logoViewLayout);
		 	}	
		 	// Only the value YES, in any letter case, scales the logo; any other value or a
		 	// missing key shows the drawable unscaled.
		 	if(IPConstants.app_settings.containsKey("scale_navbarlogo")){
		 	if (IPConstants.app_settings.get("scale_navbarlogo").equalsIgnoreCase("YES")) {
		 		
			 	scaleLogo(logoContainer, logoImg);
		 	}		
		 	else{
		 		logoContainer.setImageDrawable(logoImg);
		 	}
		 	}
		 	else{
		 		
			 	logoContainer.setImageDrawable(logoImg);
		 	}
		}catch(NumberFormatException ne) {
			ne.printStackTrace();
		}
	}
	
	/**
	 * Scans the database category rows and matches class_component case-insensitively against
	 * seven section names; a match replaces that section's controller, and a later row wins on
	 * duplicates. The products controller is never replaced here.
	 */
	private void checkFormCategoryComponents() {
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> categoriesControllers = SettingsManager.getInstance().getCategoriesControllersWidthComponentsFromDB();
		if(categoriesControllers!=null && categoriesControllers.size()>0){
		for(int i=0;i<categoriesControllers.size();i++){
			ConcurrentHashMap<String, String> category =  categoriesControllers.get(i);
			if(category.get("class_component")!=null && category.get("class_component").compareToIgnoreCase("news") == 0){
				news_controller = category;
			}
			if(category.get("class_component")!=null && category.get("class_component").compareToIgnoreCase("events") == 0){
				events_controller = category;
			}
			if(category.get("class_component")!=null && category.get("class_component").compareToIgnoreCase("videos") == 0){
				video_controller = category;
			}
			if(category.get("class_component")!=null && category.get("class_component").compareToIgnoreCase("poi") == 0){
				locations_poi_controller = category;
			}
			if(category.get("class_component")!=null && category.get("class_component").compareToIgnoreCase("book") == 0){
				booking_controller = category;
			}
			if(category.get("class_component")!=null && category.get("class_component").compareToIgnoreCase("locations") == 0){
				location_controller = category;
			}
			if(category.get("class_component")!=null && category.get("class_component").compareToIgnoreCase("ecommerce_products") == 0){
				ecom_controller = category;
			}

		}
			}
	}
	

	@Override
	protected void onStart () {
		super.onStart();
		// Starts Flurry tracking, which onStop ends.
		Utils.registerFlurryAgent(FavoritesListsTabActivity.this);
	}
	@Override
	protected void onStop () {
		// Stops the embedded activities first, then this activity, and then ends the Flurry
		// session.
		if(alm!=null)
			alm.dispatchStop();
		super.onStop();
		FlurryAgent.onEndSession(FavoritesListsTabActivity.this); 
	}

	@Override
	public CopyOnWriteArrayList<SectionListItem> getSectionedHeaderListData(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet, String sectionKey) {
		CopyOnWriteArrayList<SectionListItem> listData = new CopyOnWriteArrayList<SectionListItem>() ;
		HashMap<String,String> groupItemMap = new HashMap<String, String>();
		for (ConcurrentHashMap<String, String> map : mDataSet) {
			groupItemMap.put(map.get(sectionKey), map.get(sectionKey));
		}
		Map<String,String> sortedMap = ManipulateDataSets.sortMap(groupItemMap, "byValue");
		for (Map.Entry<String, String> entry : sortedMap.entrySet()) {
			String key = entry.getKey();
			for (Map<String, String> map : mDataSet) {
				if (map.get(sectionKey).equalsIgnoreCase(key)) {
					Map<String, String> newmap = new HashMap<String, String>();
					newmap.put("title_key", map.get("title_key"));
					newmap.put("icon_key", map.get("icon_key"));
					newmap.put("android_controller", map.get("android_controller"));
					SectionListItem item = new SectionListItem(newmap, key);
					listData.add(item);
				}
			}
		}
		return listData;
	}
	
	/**
	 * The tab id is not used; every tab is repainted so that the highlight moves to the new
	 * current tab.
	 */
	public void onTabSwitched (String tabId) {
		//Redraw the tabs with the focused one highlighted
		drawSelectedTab(tabHost);
	}
	
	public void drawTabHost(TabHost th){
		// Uses the display density directly, shadowing the field set in onCreate.
		float density = getApplication().getResources().getDisplayMetrics().density;
		for(int i=0;i<th.getTabWidget().getTabCount();i++){
			// The first tab takes the left shape even when it is the only tab, because this check
			// comes before the last-tab check.
			if(i==0){
				RoundRectShape rr = new RoundRectShape(leftShapeRadius, null, null);
				ShapeDrawable td = new CustomShapeDrawable(rr, dark_color,darken_color, darken_color, 2);
				th.getTabWidget().getChildAt(i).setBackgroundDrawable(td);
			}else{
				if(i==th.getTabWidget().getTabCount()-1){
				RoundRectShape rr = new RoundRectShape(rightShapeRadius, null, null);
				ShapeDrawable td = new CustomShapeDrawable(rr, dark_color,darken_color, darken_color, 2);
				th.getTabWidget().getChildAt(i).setBackgroundDrawable(td);
				}else{
					RoundRectShape rr = new RoundRectShape(centerShapeRadius, null, null);
					ShapeDrawable td = new CustomShapeDrawable(rr, dark_color,darken_color, darken_color, 2);
					th.getTabWidget().getChildAt(i).setBackgroundDrawable(td);
				}
			}
			// Sets a fixed 35 dp height, for example Math.round(52.5f) = 53 px at density 1.5.
			th.getTabWidget().getChildAt(i).getLayoutParams().height = Math.round(35*density);
		}
	}
	
	public void drawSelectedTab(TabHost th){
		// Repaints every tab as unselected first, so the previously selected tab loses its
		// highlight.
		drawTabHost(th);
		// getCurrentTab is -1 when no tab was added; in that case there is nothing to highlight.
		if(th.getCurrentTab()<0)
			return;
		if(th.getCurrentTab()==0) {
			RoundRectShape rr = new RoundRectShape(leftShapeRadius, null, null);
			ShapeDrawable td = new CustomShapeDrawable(rr, light_color,dark_color, darken_color, 2);
			th.getTabWidget().getChildAt(th.getCurrentTab()).setBackgroundDrawable(td);
		} else {
		    if(th.getCurrentTab()==th.getTabWidget().getTabCount()-1){
		    RoundRectShape rr = new RoundRectShape(rightShapeRadius, null, null);
		    ShapeDrawable td = new CustomShapeDrawable(rr, light_color,dark_color, darken_color, 2);
		    th.getTabWidget().getChildAt(th.getCurrentTab()).setBackgroundDrawable(td);
		    }else{
		    	RoundRectShape rr = new RoundRectShape(centerShapeRadius, null, null);
		    ShapeDrawable td = new CustomShapeDrawable(rr, light_color,dark_color, darken_color, 2);
		    th.getTabWidget().getChildAt(th.getCurrentTab()).setBackgroundDrawable(td);
		    }
		}
	}
	
	
	@Override
	public int getDeviceWidth() {
		// Width in physical pixels, not dp.
		return getApplication().getResources().getDisplayMetrics().widthPixels;
	}

	@Override
	public void scaleLogo(ImageView logoContainer, Drawable logoImg) {
		// Sizes the logo to device width / 2.15 and keeps its aspect ratio. Example: a 1080 px
		// screen with a 300×100 logo gives width 502 and scale ≈ 1.674, so the height is 167.
		int width = logoImg.getMinimumWidth();
		int height = logoImg.getMinimumHeight();
		float scale = (float) (getDeviceWidth()/2.15)/width;
		int newHeight = Math.round(height*scale);
		RelativeLayout.LayoutParams logoViewLay = (RelativeLayout.LayoutParams) logoContainer.getLayoutParams();
		logoViewLay.height = newHeight;
		logoViewLay.width = (int)Math.round(getDeviceWidth()/2.15);
		// An anchor of 0 removes vertical centring from the layout rule.
		logoViewLay.addRule(RelativeLayout.CENTER_VERTICAL, 0);
		logoContainer.setScaleType(ImageView.ScaleType.FIT_CENTER);
		logoContainer.setLayoutParams(logoViewLay);
		logoContainer.setImageDrawable(logoImg);
	}

	@Override
	public boolean hasInForYouLogin() {
		// Delegates the check to InforYouLoginHelper using the shared context.
		return InforYouLoginHelper.hasInForYouLogin(mContext);
	}
}

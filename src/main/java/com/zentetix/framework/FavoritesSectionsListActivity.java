/*
 * Shows favorite sections as a plain list instead of tabs. The list is built once, from the same
 * controller lookups and category overrides used by the tabbed screen. Each enabled section's map
 * is tagged with the simple class name of its favorites activity and added to favorites, in a
 * fixed order. A tapped row is resolved through ClassUtils to a class, which is started with
 * navigation-bar extras.
 */
package com.zentetix.framework;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FavoritesSectionsListActivity extends ZenteTixActivity {

	private ListView favList;
	/**
	 * Key written into each section's controller map to hold the simple name of the favorites
	 * activity to open.
	 */
	private static String FAVORITES_ACTIVITY_NAME = "fav_ac_name";
	private ConcurrentHashMap<String, String> news_controller;
	private ConcurrentHashMap<String, String> events_controller;
	private ConcurrentHashMap<String, String> video_controller;
	private ConcurrentHashMap<String, String> booking_controller;
	private ConcurrentHashMap<String, String> location_controller;
	private ConcurrentHashMap<String, String> ecom_controller;
	private FavoritestSectionsListAdapter adapter;
	private ConcurrentHashMap<String, String> prod_controller;
	private ConcurrentHashMap<String, String> locations_poi_controller;
	/**
	 * Backs the adapter; a row's list position indexes this list directly, so the click handler
	 * depends on its order.
	 */
	private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> favorites = new CopyOnWriteArrayList<ConcurrentHashMap<String,String>>();

	  public void onCreate(Bundle savedInstanceState) {
		    super.onCreate(savedInstanceState);
			   // Builds the list straight away, then dismisses the progress bar.
			   onCreateContentView();
			   
			   dismissPBar();
	}
	
	@Override
	public void onCreateContentView() {
		setContentView(R.layout.favorites_list_layout, R.id.wrapper);
		this.favList = (ListView) findViewById(R.id.fav_list);
		FavoritestSectionsListAdapter createAdapter = createAdapter();
		this.favList.setAdapter(createAdapter);
		// Calls createAdapter once; later calls return the cached adapter without adding rows
		// again.
		createAdapter.notifyDataSetChanged();
		this.favList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// Any exception here, such as a class name that cannot be resolved, ends the
					// tap without starting an activity.
					ConcurrentHashMap<String, String> fav = favorites.get(position);
					String fav_list_name = fav.get(FAVORITES_ACTIVITY_NAME);
					String activityPath = ClassUtils.getActivityPath(fav_list_name);
					Intent inte = new Intent(mContext, Class.forName(activityPath));
					inte.putExtra("have_navigation_bar", true);
		 			// The target activity receives an empty navigation type together with the
		 			// have_navigation_bar flag.
		 			inte.putExtra(NavigationFactory.NAVIGATION_TYPE, "");
					startActivity(inte);
				} catch (Exception e) {
				}
			}
		});
	}
	
	/**
	 * Memoised, so favorites is filled only on the first call. The e-commerce entry is looked up
	 * by its grid activity name here.
	 */
	private FavoritestSectionsListAdapter createAdapter() {
		if (adapter != null) {
			return adapter;
		}
		news_controller = SettingsManager.getInstance().getControllerByNameFromDB("NewsListActivity");
		events_controller = SettingsManager.getInstance().getControllerByNameFromDB("EventsViewPagerActivity");
		video_controller = SettingsManager.getInstance().getControllerByNameFromDB("VideoGalleriesListActivity");
		booking_controller = SettingsManager.getInstance().getControllerByNameFromDB("BookingDaySelectionActivity");
		location_controller = SettingsManager.getInstance().getControllerByNameFromDB("LocationsListActivity");
		ecom_controller = SettingsManager.getInstance().getControllerByNameFromDB("EComProductsGridViewActivity");
		prod_controller=SettingsManager.getInstance().getControllerByNameFromDB("ProductsListActivity");
		locations_poi_controller = SettingsManager.getInstance().getControllerByNameFromDB("LocationsPOIsListActivity");

		checkFormCategoryComponents();
		if(news_controller!=null && news_controller.size()>0){
			// Rows appear in this order: news, events, videos, booking, locations, e-commerce,
			// products, POIs. The tag is written into the controller map itself.
			news_controller.put(FAVORITES_ACTIVITY_NAME,FavoritesNewsListActivity.class.getSimpleName());
			favorites.add(news_controller);
		}
		if(events_controller!=null && events_controller.size()>0){
			events_controller.put(FAVORITES_ACTIVITY_NAME,FavoritesEventsListActivity.class.getSimpleName());
			favorites.add(events_controller);
		}
		if(video_controller!=null && video_controller.size()>0){
			video_controller.put(FAVORITES_ACTIVITY_NAME,FavoritesVideosListActivity.class.getSimpleName());
			favorites.add(video_controller);
		}
		if(booking_controller!=null && booking_controller.size()>0){
			booking_controller.put(FAVORITES_ACTIVITY_NAME,FavoritesBookingListActivity.class.getSimpleName());
			favorites.add(booking_controller);
		}
		if(location_controller!=null && location_controller.size()>0){
			location_controller.put(FAVORITES_ACTIVITY_NAME,FavoritesLocationsListActivity.class.getSimpleName());
			favorites.add(location_controller);
		}
		if(ecom_controller!=null && ecom_controller.size()>0){
			ecom_controller.put(FAVORITES_ACTIVITY_NAME,FavoritesEComProductsListActivity.class.getSimpleName());
			favorites.add(ecom_controller);
		}
		if(prod_controller!=null && prod_controller.size()>0){
			prod_controller.put(FAVORITES_ACTIVITY_NAME,FavoritesProductsListActivity.class.getSimpleName());
			favorites.add(prod_controller);
		}
		if(locations_poi_controller!=null && locations_poi_controller.size()>0){
			locations_poi_controller.put(FAVORITES_ACTIVITY_NAME,FavoritesPOIsListActivity.class.getSimpleName());
			favorites.add(locations_poi_controller);
		}
		this.adapter = new FavoritestSectionsListAdapter(getActivity(), R.layout.favorites_sections_list_row, favorites, false, this.haveNet, this.gps);
		return this.adapter;
	}
	
	/**
	 * Same override scan as in the tabbed screen, but it matches on the component key; products
	 * are never replaced.
	 */
	private void checkFormCategoryComponents() {
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> categoriesControllers = SettingsManager.getInstance().getCategoriesControllersWidthComponentsFromDB();
		if(categoriesControllers!=null && categoriesControllers.size()>0){
		for(int i=0;i<categoriesControllers.size();i++){
			ConcurrentHashMap<String, String> category =  categoriesControllers.get(i);
			if(category.get("component")!=null && category.get("component").compareToIgnoreCase("news") == 0){
				news_controller = category;
			}
			if(category.get("component")!=null && category.get("component").compareToIgnoreCase("events") == 0){
				events_controller = category;
			}
			if(category.get("component")!=null&& category.get("component").compareToIgnoreCase("videos") == 0){
				video_controller = category;
			}
			if(category.get("component")!=null && category.get("component").compareToIgnoreCase("poi") == 0){
				locations_poi_controller = category;
			}
			if(category.get("component")!=null && category.get("component").compareToIgnoreCase("book") == 0){
				booking_controller = category;
			}
			if(category.get("component")!=null && category.get("component").compareToIgnoreCase("locations") == 0){
				location_controller = category;
			}
			if(category.get("component")!=null && category.get("component").compareToIgnoreCase("ecommerce_products") == 0){
				ecom_controller = category;
			}

		}
			}
	}
	
	@Override
	  protected void onStop () {
		   // Ends the Flurry session before the superclass stops, pairing with the registration in
		   // onStart.
		   FlurryAgent.onEndSession(this); 
		   super.onStop();
		  
		  }
		 
		 @Override
		  protected void onStart () {
		   super.onStart();
		   Utils.registerFlurryAgent(this);

		  }
}

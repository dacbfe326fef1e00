/*
 * Lists points of interest for a category in a pull-to-refresh list and plots them as colored
 * markers on a Google map, with five distance buttons that zoom around the device position.
 * onCreateContentView starts a POITask whose request URL comes from setupRequest. parseJSON turns
 * the response into rows, and on the UI thread onPrePostExecute builds or extends the
 * LocationsArrayAdapter and redraws the markers through populateMapView; offlineListView serves
 * rows cached in the local database when there is no network or a first load returns no rows. The
 * fields task and loadMoreTask name the only loads whose results are still applied, and
 * nextDataUrl together with loadMore drives the paging that scrolling triggers. markersList keeps
 * the current-location marker in slot 0 and the marker of data row i in slot i+1, and the info
 * window and its click depend on that layout.
 */
package com.zentetix.framework;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adsdk.sdk.AdManager;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows a list of POIs under a category or deeper into the category tree. If the
 * menu item has distances, display the items by distance. Uses Google Maps v2.
 */
public final class LocationsPOIsListActivityNew extends ZenteTixListActivity implements IPoi {
    /**
     * Position the map centers on for the zoom buttons; set from the GPS tracker on creation and
     * replaced by the map's own location fix in populateMapView when one is available.
     */
    private LatLng curLatLng;
    /**
     * Current-location marker; it is taken off the map right after being created but stays in
     * markersList slot 0 so that row markers start at slot 1.
     */
    private Marker curMarker;
    /** The marker whose info window is being built, and the windows' pictures by address. */
    private Marker infoMarker;
    /**
     * Keyed by the full image URL that bindInfoMarkerView builds; a key that is present with a
     * null value is not fetched again.
     */
    private HashMap<String, Bitmap> infoPictures = new HashMap<String, Bitmap>();
    private String curAddress;
    /**
     * Camera move that fits all markers, built in populateMapView and replayed by animateTo from
     * the span button and from a long press on the map.
     */
    private CameraUpdate cameraUpdate;
    private LatLngBounds bounds;
    private ReverseGeoCoder reverseGeoCoder;
    private ImageView imgSmallpic;
    private SupportMapFragment mapFragment;
    private View mapView;
    private TextView tvTitle;
    private TextView tvSubtitle;
    private LinearLayout zoomBtnsHolder;
    private LocationsArrayAdapter poiadapter;
    /**
     * Page-one load; POITask results are applied only while the task is still held here or in
     * loadMoreTask, so replacing this field makes an older task drop its result.
     */
    private POITask task;
    /**
     * Next-page load started from the scroll listener; cleared on pull-to-refresh so a page that
     * arrives late is ignored.
     */
    private POITask loadMoreTask;
    /**
     * Unique id of the row whose info window was built most recently; the info window click opens
     * the detail screen with this value.
     */
    private String uniqueID = "";
    /**
     * Google Play services availability code; it is only queried while googleMap is still null, so
     * later populateMapView calls reuse the first result.
     */
    private int osStatus = 0;
    private boolean exception;
    /**
     * Set by a distance button press; while it is true resetAllZoomButtons leaves the pressed
     * button's background alone.
     */
    private boolean zoomBtnClicked;
    /**
     * Index-aligned with the data rows: slot 0 holds the current-location marker and slot i+1 the
     * marker of row i, so clearMap must empty it together with the map.
     */
    private ArrayList<Marker> markersList = new ArrayList<Marker>();
    private AwesomeTextView tvbtn_zoominout;
    private GradientDrawable gdDefault;
    private GradientDrawable gdPressed;
    private GradientDrawable gdDefaultRoundedLeft;
    private GradientDrawable gdDefaultRoundedRight;
    private GradientDrawable gdPressedRoundedLeft;
    private GradientDrawable gdPressedRoundedRight;
    /**
     * Header button in "shrink" mode: zooms to level 18 around curLatLng, then switches the button
     * to span mode by swapping icon and listener.
     */
    private View.OnClickListener shrinkListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view != null) {
                zoomToMyLocation(18.00f);
                // Change the icon
                AwesomeTextView btn = (AwesomeTextView) view;
                btn.setIconByKey("icon_span");
                btn.setOnClickListener(spanListener);
            }
        }
    };
    /**
     * Header button in "span" mode: fits every marker again through animateTo, then switches back
     * to shrink mode.
     */
    private View.OnClickListener spanListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view != null) {
                animateTo();
                // Change the icon
                AwesomeTextView btn = (AwesomeTextView) view;
                btn.setIconByKey("icon_shrink");
                btn.setOnClickListener(shrinkListener);
            }
        }
    };
    
    /**
     * Opens the category popup from the spinner in the header.
     */
    private View.OnClickListener changeCategoryListener =  new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		showPopup(LocationsPOIsListActivityNew.this);	
    	}
    }; 
    
    /**
     * Shared by all five distance buttons; each button carries its km value as its plain tag and
     * its pressed drawable under the R.id.id tag.
     */
    private View.OnClickListener zoomListener =  new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		try {
				if (googleMap != null && zoomBtnsHolder != null) {
					// Show the previously shown marker info window
					if (curMarker != null) {
						curMarker.showInfoWindow();
					}
					zoomBtnClicked = true;
					// Get the km radius from the zoom button tag
					int kmRadius = (Integer) v.getTag();			
					// Only the values produced by getKm pass, for example 5 becomes zoom 12.60
					// through getZoom; any other tag value leaves the camera and the button
					// backgrounds unchanged.
					if (kmRadius >= 1 && kmRadius <= 25) {
						
						// Get the zoom value for the corresponding km value
						float mZoom = getZoom(kmRadius);
						zoomToMyLocation(mZoom);
						
						// Set the zoom button background
						for (int i = 0; i < zoomBtnsHolder.getChildCount(); i++) {
							//Reset the other buttons background
							if (v.getId() != i + 1) {
								// setZoomButtons gives child i the id i+1, so every child except
								// the clicked one is reset; for example the 5 Km button has id 3
								// and sits at child index 2.
								resetZoomButtonBg(i);
							}
							else {
								// Applies the pressed drawable that setZoomButtons stored on this
								// button, with rounded corners for the two outer buttons.
								v.setBackgroundDrawable((GradientDrawable) v.getTag(R.id.id));
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    }; 
    
    /** 
     * Called when the activity is first created
     * 
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Assigned before super.onCreate, so it is already set while the base class's onCreate
    	// runs.
    	ptrId = -1;
    	// The base class onCreate runs first; the layout, the list and the content below are set
    	// up on top of it in this order.
    	super.onCreate(savedInstanceState);
    	detailView = setContentView(R.layout.poi_drawer_layout, R.id.poi_drawer_layout);
    	// Adds the list layout into lvMenuContainer before setPtrView is given R.id.ptr_listview.
    	inflateListView();
    	setPtrView(R.id.ptr_listview);
    	onCreateContentView();
    	dismissPBar();
    }
    
    /**
	 * Inflate list view
	 */
    protected void inflateListView() {
    	
		/* Inflate Layout */
		View view = mLayoutInflater.inflate(R.layout.ptr_listview_layout, null);		
		// Full-width and full-height parameters so the inflated list fills its container.
		view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		
		/* Add View */
		LinearLayout viewContainer = (LinearLayout) findViewById(R.id.lvMenuContainer);
		viewContainer.addView(view);
		// The container sits in a RelativeLayout, hence RelativeLayout parameters here.
		viewContainer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
	}
    
    /**
     * Generate the main content view that has both list view and map view.
     * POI menu type is generated.
     */
    @Override
    public void onCreateContentView() {
    	// Every failure below sets exception, which at the end shows the no-data view instead of
    	// only hiding the progress bar.
    	try {
	    	/* Specifies the default list row layout for single line items */
	    	row = getRowLayout();
	    	
	    	// The zoom button drawables must exist before setZoomButtons creates the buttons
	    	// further down.
	    	loadDrawables();
	    	
		    if (gps == null) {
				gps = new GPSTracker(getActivity());
			}
			// A latitude and longitude of 0.0 are treated as "no fix" here and in later checks, so
			// no reverse geocoding runs for them.
			currentLat = gps.getLatitude();
			currentLng = gps.getLongitude();
			curLatLng = new LatLng(currentLat, currentLng);
			
			// Reverse geocode the current location
			if (currentLat != 0.0 && currentLng != 0.0) {
				// The coordinates go straight into the Google Geocoding query; the ReverseGeoCoder
				// built from it later supplies the address shown in the current-location info
				// window.
				String API = "http://maps.googleapis.com/maps/api/geocode/json?&sensor=true&latlng=" + currentLat + "," + currentLng;
				// haveNet is only refreshed here when a fix exists, and its value decides at the
				// end of this method whether the first load goes to the network or to
				// offlineListView.
				if (haveNetConnection()) {
					haveNet = true;
			        reverseGeoCoder = new ReverseGeoCoder(API);
				}
				else {
					haveNet = false;
				}
			}
			
			// Set the background image
	    	if (IPConstants.app_settings.containsKey("app_custom_locations_bg")) {
	    		// Background image from the app settings, loaded only when that key is configured.
	    		bgContainer.loadImage(IPConstants.app_settings.get("app_custom_locations_bg"), true, null);
	    	}
			
			// Hide the map icon from the navigation header
			if (mappa != null) {
				mappa.setVisibility(View.GONE);		
			}
			// Shrink icon
			tvbtn_zoominout = (AwesomeTextView) headerContainer.findViewById(R.id.tvbtn_mappa);
			// The header map button is reused as the shrink/span toggle but starts hidden.
			if (tvbtn_zoominout != null) {
				tvbtn_zoominout.setVisibility(View.GONE);
				tvbtn_zoominout.setIconByKey("icon_shrink");	
				tvbtn_zoominout.setIconColorByKey("app_std_android_menu_tint_color", true);
				tvbtn_zoominout.setIconSize(27);
				tvbtn_zoominout.setOnClickListener(shrinkListener);
			}
			
			// Category icon
			if (spinner != null) {
				spinner.setVisibility(View.VISIBLE);
				spinner.setOnClickListener(changeCategoryListener);
			}
			
			// Retry runs a fresh page-one load: genericLoad true makes onPrePostExecute replace
			// the adapter instead of appending to it.
			tvRetry.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						genericLoad = true;
						ptrTriggered = false;
						retryBtnClicked = true;
						if (haveNetConnection()) {
							haveNet = true;
						}
						else {
							haveNet = false;
						}
						
						// Clear the map as soon as user clicks retry button
						clearMap();
						if (offlineBody != null) {
							offlineBody.setVisibility(View.GONE);
						}
						if (pBarLayout != null) {
							showPBar();
						}
						// Cancelling and then replacing task also makes the old task's UI runnable
						// return early through its identity check.
						if (task != null) {
							task.cancel(true);
						}
						task = new POITask(category_id, genericLoad);
						task.run(task.setupRequest());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});			
			
			setTableHeaderTitle("locations");
			
			// Pull-to-refresh discards the list, the markers and the paging state through
			// resetParams, then loads page one again.
			mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					// Set the text to display the last updated date time
					String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					ptrTriggered = true;
					// resetParams sets genericLoad to false, but ptrTriggered is already true, so
					// onPrePostExecute still rebuilds the adapter rather than appending.
					resetParams();
					if (task != null) {
						task.cancel(true);
					}
					// Nulling loadMoreTask as well as cancelling it means a page that is still in
					// flight no longer matches either field and is discarded.
					if (loadMoreTask != null) {
						loadMoreTask.cancel(true);
						loadMoreTask = null;
					}
					task = new POITask(category_id, genericLoad);
					task.run(task.setupRequest());
				}
			});
				
	    	mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					try {
						// The row id is narrowed to an int to look up the POI's unique id; rows
						// without one do nothing.
						String uniqueID = getUniqueId(NumberUtils.safeLongToInt(id));
						if (StringUtils.isNotEmpty(uniqueID)) {
							Intent intent = new Intent(getActivity(), POIDetailActivity.class);
							intent.putExtra("uniqueid", uniqueID);
							intent.putExtra("adMap", adMap);
							startActivity(intent);
							// The third flag from getAdBooleans enables an interstitial after
							// opening a POI, requested with a 2000 ms argument.
							if (adBools[2]) {
								if (mManager != null) {
									mManager.requestAdAndShow(2000L);
								}
							}
						}
					} catch (ItemNotFoundException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
	        });
	        
	    	mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
	
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					
					// When every row fits on screen there is nothing to page, so the loading
					// footer is hidden.
					if (visibleItemCount == totalItemCount) {
						tableFooter.setVisibility(View.GONE);
					}
					// Load more only when the end of the list is reached
					boolean isLoadMore = firstVisibleItem + 1 + visibleItemCount > totalItemCount;
					// The last row counts as reached once it is visible: with 20 rows and 8
					// visible, a first visible row of 12 gives 21 > 20, while 11 gives 20 > 20,
					// which is false. The load also needs no load already running and a scroll
					// state other than idle.
					if (isLoadMore && !isDataLoading && mCurrentScrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
		
						// genericLoad false makes the result of this load be appended to the
						// adapter.
						genericLoad = false;
						
						try {
							if (loadMore && haveNetConnection()) {
								haveNet = true;
								try {
									// Get Date and Time from current Locale and set in footer of tableview
					        		Calendar cal = Calendar.getInstance(getApplication().getResources().getConfiguration().locale);
					        		tvFooterDate.setText(TimeDateUtils.formatWithLocale2(cal.getTime()));
									// parseJSON stores "EOF" in nextDataUrl once no further page
									// exists, so no request is made then, though the footer is
									// still shown.
									if (Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF")) {
										isDataLoading = true;
										if (loadMoreTask != null) {
											loadMoreTask.cancel(true);
										}
										loadMoreTask = new POITask(category_id, genericLoad);
										// The next-page URL comes straight from the previous
										// response, so setupRequest is not used here.
										loadMoreTask.run(nextDataUrl);
									}
									tableFooter.setVisibility(View.VISIBLE);
								} catch (RejectedExecutionException e) {
									isDataLoading = false;
									tableFooter.setVisibility(View.GONE);
								} catch (Exception e) {
									tableFooter.setVisibility(View.GONE);
								}
							}
							else {
								haveNet = false;
								tableFooter.setVisibility(View.GONE);
							}
						} catch (IllegalStateException e) {
							e.printStackTrace();
							tableFooter.setVisibility(View.GONE);
						}
					}
					
				}
	
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// Stored for onScroll, which only pages while the list is moving.
					mCurrentScrollState = scrollState;
					
				}
			});
	    	
	    	// Zoom out, zoom in button listeners
	    	zoomBtnsHolder = (LinearLayout) findViewById(R.id.zoomBtnsHolder);
	    	// Creates the five distance buttons inside zoomBtnsHolder, which must have been looked
	    	// up first.
	    	setZoomButtons();
			
			genericLoad = true;
			ptrTriggered = false;
			
			if (task != null) {
				// Any load left over from an earlier pass is cancelled before the first load
				// starts.
				task.cancel(true);
			}
			
			if (loadMoreTask != null) {
				loadMoreTask.cancel(true);
			}
			
			// The first load runs only with a network and nothing already loading; otherwise
			// cached rows are shown instead.
			if (haveNet && genericLoad && !isDataLoading) {
				haveNet = true;
				mListView.setVisibility(View.VISIBLE);
		        task = new POITask(category_id, genericLoad);
		        task.run(task.setupRequest());
			}
	        else {
	        	// Offline or busy: show what the local database holds for this category.
	        	offlineListView();
	        }
		} catch (NumberFormatException e) {
			e.printStackTrace();
			exception = true;
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
			exception = true;
		} catch (Exception e) {
			e.printStackTrace();
			exception = true;
		}
		
		// The error view replaces the list when anything above threw.
		if (exception) {
			handleExceptions(offlineBody, pBarLayout, "nodata");
		}
		else {
			dismissPBar();
		}
    }
    
    // Animate the map to fit the marker bounds
    private void animateTo() {
    	// Does nothing until populateMapView has built cameraUpdate, that is, until at least one
    	// load has drawn markers.
    	if (googleMap != null && cameraUpdate != null) {
    		// Cleared first because resetAllZoomButtons skips its work while a distance button
    		// counts as pressed.
    		zoomBtnClicked = false;
			// Reset all buttons background
			resetAllZoomButtons();
			// Animates to the stored marker bounds over 1500 ms.
			googleMap.animateCamera(cameraUpdate, 1500, null);
    	}
    }
    
    /**
     * Pressing the back or the home button ends the GPS fetch. The home
     * button press is consumed.
     * 
     * @param keyCode
     * @param event
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
        // Back stops GPS updates only when this screen uses GPS, and the key still reaches super,
        // so the activity closes as usual.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0) && wantGPS) {
        	gps.setCanGetLocation(false);
        	gps.stopUsingGPS();
        }
        // Home is consumed here by returning true, after stopping GPS when it is in use.
        if ((keyCode == KeyEvent.KEYCODE_HOME) && (event.getRepeatCount() == 0)) {
        	if (wantGPS) {
        		gps.setCanGetLocation(false);
        		gps.stopUsingGPS();
        	}
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Resets the loading state, the adapter, the map and the pagination
     * before the data is loaded again.
     */
    @Override
    public void resetParams() {
    	// loadMore false stops the scroll listener from paging until the next parse enables it
    	// again.
    	genericLoad = false;
    	loadMore = false;
    	// The adapter is only dropped when a network is present; offline, the old adapter object
    	// stays and haveNet is marked false.
    	if (poiadapter != null && haveNetConnection()) {
    		haveNet = true;
    		poiadapter.clear();
    		poiadapter = null;
    		// the rows a tap is looked up in start again with the new load
    		mOnlineDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String,String>>();
    	}
    	else {
    		haveNet = false;
    	}
    	// Clear the map in any case
    	clearMap();
    	removePushExtras();
    	// An empty nextDataUrl means no known next page until parseJSON reads a new one.
    	nextDataUrl = "";
    }
    
    /**
     * Returns the current activity depending on whether it's launched from a
     * TabGroupActivity.
     * 
     * @return
     */
    @Override
    public Activity getActivity() {
		// When launched inside a tab group with fromParent set to "yes", the parent
		// TabGroupActivity is returned so dialogs and intents use it.
		if (getIntent() != null) {
			if (getIntent().hasExtra("fromParent") && getIntent().getStringExtra("fromParent").equalsIgnoreCase("yes")) {
				return (TabGroupActivity) getParent();
			}
			else {
				return activity;
			}
		}
		else {
			return activity;
		}
    }
    
    /**
     * Shows all the previously fetched POIs offline from the SQLite 
     * database.
     */
    @Override
    public void offlineListView() {
    	// The offline path also marks haveNet false, which the adapter and bindInfoMarkerView read
    	// to skip network images.
    	haveNet = false;
    	Cursor c;
    	// One-tier menus filter by category name, with the "all categories" label turned into an
    	// empty name first; otherwise the filter is the category id, or all POIs when neither is
    	// set.
    	if (isOneTier && Utils.isNotEmpty(categoryName)) {
    		if (categoryName.equalsIgnoreCase(getString(R.string.all_categories))) {
    			categoryName = "";
    		}
    		c = mDatabaseHelper.getPOIsFilteredByCategoryName(categoryName);
    	}
    	else if (Utils.isNotEmpty(category_id)){
    		c = mDatabaseHelper.getPOIsFilteredByCategoryId(category_id);
    	}
    	else {
    		c = mDatabaseHelper.getPOIs();
    	}
    	// An empty cursor falls through to the nodata or nonet view, depending on whether a
    	// network is present.
    	if (c.getCount() > 0) {
    		offlineBody.setVisibility(View.GONE);
        	// Cached rows replace any online rows, and mOnlineDataSet is emptied so a tap is
        	// looked up in the offline set.
        	mOfflineDataSet = converter(c);
        	mOnlineDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String,String>>();
        	// Find the map fragment and set up the map
        	populateMapView(mOfflineDataSet);
        	poiadapter = new LocationsArrayAdapter(getActivity(), row, mOfflineDataSet, wantGPS, haveNet, gps);
        	mListView.setAdapter(poiadapter);
	        // The footer is removed only when it is hidden and no further page can come.
	        if (tableFooter != null && tableFooter.getVisibility() == View.GONE && !loadMore) {
	        	try {
	        		mListView.removeFooterView(tableFooter);
	        	} catch (Exception e) {}
	        }
	        // The header is removed only on the first plain load, not on refresh, paging or retry.
	        if (!ptrTriggered && !loadMore && !retryBtnClicked) {
	        	removeListHeader();
        	}
	        mListView.setVisibility(View.VISIBLE);
	        if (ptrTriggered) {
				// After a pull-to-refresh that ended offline, a toast says the shown rows are
				// cached.
				showOfflineToast3();
			}
        }
        else {
        	if (haveNetConnection()) {
        		handleExceptions(mListView, offlineBody, pBarLayout, "nodata");
        	}
        	else {
        		handleExceptions(mListView, offlineBody, pBarLayout, "nonet");
        	}
        }
        // The cursor is passed to Utils.manageCursor once its rows are copied, on both branches.
        Utils.manageCursor(c);
        dismissPBar();
        // Ends the pull-to-refresh spinner in every case, including the empty one.
        mPullRefreshListView.onRefreshComplete();
    }
    
    /**
     * Left empty: this screen fills its list in POITask.onPrePostExecute and offlineListView.
     */
    @Override
	public void setVariablesForDataSets() {
	}
    
    @Override
	public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
	}
    
    
    /**
     * Returns the single-row layout of this Poi menu item type. 
     * 
     * @return
     */
    @Override
    public int getRowLayout() {
    	// Row layout passed to every LocationsArrayAdapter created here.
    	return R.layout.locations_list_row;
    }
    
    @Override
    protected void onDestroy() {
    	// Both loads are cancelled and dropped so their UI runnables find neither field pointing
    	// to them.
    	if (task != null) {
			task.cancel(true);
		}
    	if (loadMoreTask != null) {
			loadMoreTask.cancel(true);
		}
		task = null;
		loadMoreTask = null;
		super.onDestroy();
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	// Ends the Flurry session that onStart registered.
    	FlurryAgent.onEndSession(this);
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	// Paired with the FlurryAgent.onEndSession call in onStop.
    	Utils.registerFlurryAgent(this);
    }

    
    /**
     * One load of one URL: the first page from setupRequest, or a next page from nextDataUrl;
     * results reach the UI only while this object is still task or loadMoreTask.
     */
    private class POITask extends AsyncTask {
		/**
		 * Shadows the activity's category_id; setupRequest reads this copy, taken when the task
		 * was created.
		 */
		private String category_id = "";
    	
    	POITask(String categoryId, boolean genericLoad) {
    		// The genericLoad argument is not stored; the activity's genericLoad field is read
    		// when the result is applied.
    		super(LocationsPOIsListActivityNew.this.getActivity(), false);
    		this.category_id = categoryId;
    	}
    	
    	@Override
	    protected Void doInBackground(final String...urls) {
	  
			Log("URL CALLED: " + urls[0]);	    			
	
	    	try {
				if (haveNetConnection()) {
			    	
					// Fetches the URL, then parses it; parseJSON returns null on any parse failure
					// and also updates the paging and ad state shared with the activity.
					final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = parseJSON(queryRESTurl(getActivity(), urls[0], offlineBody, pBarLayout));
					Log("DATA SIZE: " + (mDataSet != null ? mDataSet.size() : 0));
					
			    	
					// The UI update is posted before the database write, so the list is not held
					// back by it.
					runOnUiThread(new Runnable() {
				
						@Override
						public void run() {
							// A task that was cancelled or replaced by a refresh or retry returns
							// here without touching the list.
							if (task != POITask.this && loadMoreTask != POITask.this) {
								return;
							}
							if (mDataSet != null && mDataSet.size() > 0) {
								onPrePostExecute(mDataSet);
							}
							else if (loadMoreTask == POITask.this) {
								isDataLoading = false;
							}
							else {
								// An empty first page falls back to the cached rows.
								offlineListView();
							}
						}
					});
					
					// Store the fetched items and remove the deleted ones from the local DB
					mDatabaseHelper.createOrUpdate(mDataSet, null, "app_points_of_interest", "no");
			    	mDatabaseHelper.deleteData(mDeleteSet, "app_points_of_interest");
												
				}
				
				else {
					// Without a network the same identity check applies before the cached rows are
					// shown.
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if (task != POITask.this && loadMoreTask != POITask.this) {
								return;
							}
							offlineListView();
						}
					});
					
				}
				
	    	} 
	    	
	    	catch (Exception e) {
	    		// Errors are only logged; the progress state is then left as it was.
	    		e.printStackTrace();
	    	}
	    	return null;		
	    }
    	 
        @Override
        protected void onPostExecute(Void unusedresult) {
        	super.onPostExecute(unusedresult);
        }
        
        @Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
        	// Runs on the UI thread with a non-empty result; either replaces the adapter (refresh
        	// or first load) or appends the page and redraws all markers.
        	try {
        		
        		if (result != null) {
        			offlineBody.setVisibility(View.GONE);
	        		// Online data is now authoritative, so the offline row list is emptied.
	        		mOfflineDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String,String>>();
	        		
	                // If loading for the first time after PTR trigger or neither PTR nor pagination trigger	
	        		if (ptrTriggered || genericLoad) {
	        			// A refresh or first load throws away the old adapter so a new one is
	        			// built from this page alone.
	        			if (poiadapter != null) {
							poiadapter.clear();
							poiadapter = null;
						}						
	        		}
	        		// A new adapter is built from the result list itself.
	        		if (poiadapter == null) {
	    				poiadapter = new LocationsArrayAdapter(mContext, row, result, wantGPS, haveNet, gps);
	    				
	    			}
	        		else {
	        			// Append the next page (the last one too)
	        			for(ConcurrentHashMap<String, String> item : result) {
	        				poiadapter.add(item);
	        			}
	        			// Old markers go first because populateMapView below draws one marker for
	        			// every row in the adapter, old pages included.
	        			clearMap();
	        		}
	        		// Find the map fragment and set up the map with every row of the list
	            	populateMapView(poiadapter.mDataSet);
	        		// Setting the adapter again after appending refreshes the list.
	        		mListView.setAdapter(poiadapter);
        		}
                if (tableFooter != null && tableFooter.getVisibility() == View.GONE && !loadMore) {
                	try {
                		mListView.removeFooterView(tableFooter);
                	} catch (Exception e) {}
                }
                if (!ptrTriggered && !loadMore && !retryBtnClicked) {
                	removeListHeader();
            	}
        		// handleExceptions shows the nodata view when the list ended up empty.
        		if (result == null || result.size() == 0) {
        			handleExceptions(mListView, offlineBody, pBarLayout, "nodata");
            	}
        		else {
        			mPullRefreshListView.setVisibility(View.VISIBLE);
        			mListView.setVisibility(View.VISIBLE);
        		}
        		 
        		// Outside a refresh, a pending push may open a POI detail screen right after the
        		// list loads.
        		if (!ptrTriggered) {
        			startActivityByPush(ClassUtils.getActivityPath("POIDetailActivity"));
        		}
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
    		
    		// Set the refresh complete state
	        mPullRefreshListView.onRefreshComplete();
	        // The spinner and the loading flag are cleared even if something above threw, so
	        // scrolling can request the next page.
	        dismissProgressDialog(mProgressDialog);
	        isDataLoading = false;
		}
        
    	@Override
    	public String setupRequest() {
			// Builds the first-page URL from the getpoi base; "EMPTY" is returned only when UTF-8
			// encoding fails.
			try {
				double lat = 0;
				double lng = 0;
				String URL_EXT = "";
				// The device position is sent only when the menu item's has_distance extra is
				// "yes"; otherwise 0 is sent for both, giving "&lat=0.0&lng=0.0".
				if (Utils.isNotEmpty(in.getStringExtra("has_distance")) && in.getStringExtra("has_distance").equalsIgnoreCase("yes")) {
					lat = gps.getLatitude();
					lng = gps.getLongitude();
				}
				URL_EXT = "&lat=" + URLEncoder.encode(lat + "", "UTF-8") + "&lng=" + URLEncoder.encode(lng + "", "UTF-8");
				String s = "";
				// Multi-tier menus pick, in order: the category id, then the children of parent_id
				// when break_tree is "yes", then no filter.
				if (!isOneTier) {
					if (Utils.isNotEmpty(category_id)) {
						String categoryIdUTF = URLEncoder.encode(category_id, "UTF-8");
						s = getBaseUrl("getpoi") + "&category_id=" + categoryIdUTF + URL_EXT;
					}
					else if (Utils.isNotEmpty(break_tree) && break_tree.equalsIgnoreCase("yes") && Utils.isNotEmpty(parent_id)) {
						// An encoding failure here leaves parentId empty, so the request goes out
						// with an empty childrens_of value.
						String parentId = "";
						try {
							parentId = URLEncoder.encode(parent_id, "UTF-8");
						} catch (UnsupportedEncodingException e1) {
							e1.printStackTrace();
						}
						s = getBaseUrl("getpoi") + "&childrens_of=" + parentId + URL_EXT;
					}
					else {
						s = getBaseUrl("getpoi") + URL_EXT;
					}
				}
				else {
					// One-tier menus filter by category name instead, appended after the position.
					URL_EXT += "&category=" + URLEncoder.encode(categoryName, "UTF-8");
					s = getBaseUrl("getpoi") + URL_EXT;
				}
				return s;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return "EMPTY";
    	}
    	
    }
    /**
     * Sets up the map with a marker for each POI and for the current location
     * 
     * @param mapData
     */
    private void populateMapView(final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mapData) {
    	// The map needs OpenGL ES 2.0, so lower versions hide the fragment holder and show a
    	// dialog instead of drawing the map.
    	RelativeLayout fragmentHolder = (RelativeLayout) findViewById(R.id.fragmentHolder);
		// Check if OpenGL ES 2.0 is present, do this first
		int openglEsVersion = Utils.getVersionFromPackageManager(mContext);
		// The map needs OpenGL ES 2.0; an older version hides the map and shows a dialog instead.
		if (openglEsVersion < 2) {
			// Dismiss progress bar
			if (pBarLayout != null) {
				dismissPBar();
			}			
			fragmentHolder.setVisibility(View.GONE);
			handleExceptions(mListView, offlineBody, pBarLayout, "nodata");
			showOpenGLDialog(mContext);

		}
		else {
        	// Nothing is drawn for an empty or null row list, and the camera and markers stay as
        	// they were.
        	if (mapData != null && mapData.size() > 0) {
		    	try {
			    	// Find the map fragment and set up the map
		    		if (googleMap == null) {
		    			// The availability check and fragment lookup run only until a map exists;
		    			// later calls reuse osStatus, mapFragment and mapView.
		    			osStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
		    			mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapFragment);
		    			mapView = mapFragment.getView();
					}
	    			// Markers are drawn only when Play services reports SUCCESS; any other code
	    			// leads to the error dialog below.
	    			if (osStatus == ConnectionResult.SUCCESS) {	    				
	    				try {
	    					if (googleMap == null) {
		        				googleMap = mapFragment.getMap();
		        			}
		    				
		        			if (mapView != null && googleMap != null) {
		        				
		        				// Set up the map location
		        				
		        				UiSettings ui = googleMap.getUiSettings();
		        				// The built-in location button and zoom controls are off because
		        				// the header toggle and the distance buttons replace them.
		        				ui.setMyLocationButtonEnabled(false);
		        				ui.setRotateGesturesEnabled(true);
		        				ui.setCompassEnabled(true);
		        				ui.setZoomGesturesEnabled(true);
		        				ui.setZoomControlsEnabled(false);
		        				mapView.setVisibility(View.VISIBLE);
		                        		        				        				
		        				BitmapDrawable appIcon = ImageUtils.getAppIcon(mContext);
			    				// Every POI marker starts from the app icon scaled to 0.7 and is
			    				// recolored per row below.
			    				BitmapDrawable markerDrawable = (BitmapDrawable) BitmapLoader.getScaledImageDrawable(appIcon, 0.7f, getActivity());
			    				// Resize the bitmap
			    				Bitmap bitmap = markerDrawable.getBitmap();
			    				// Set the current location on the map
		        				googleMap.setMyLocationEnabled(true);
		    		    		// The map's own fix, when it has one, replaces the GPS position
		    		    		// used for zooming and for the bounds.
		    		    		Location loc = googleMap.getMyLocation();
		    		    		if (loc != null) {
		    		    			curLatLng = new LatLng(loc.getLatitude(), loc.getLongitude());
		    		    		}
		        				BitmapDescriptor curLocMarker_icon = BitmapDescriptorFactory.fromBitmap(((BitmapDrawable) BitmapLoader.getScaledImageDrawable(R.drawable.markercurloc, 0.7f, getActivity())).getBitmap());
		        				curMarker = googleMap.addMarker(new MarkerOptions()
		        						.position(curLatLng)
		        						.icon(curLocMarker_icon));
		        				// Slot 0 of markersList; the marker itself is removed from the map
		        				// just below but keeps this slot.
		        				markersList.add(curMarker);
		        				if (!haveNet) {
		        					curMarker.setDraggable(true);
		        				}
		        				// Only the blue dot from setMyLocationEnabled stays visible for
		        				// the current position.
		        				curMarker.remove();
		        				
		        				// The listener does nothing, so curLatLng is not updated when the
		        				// device moves.
		        				googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
		        				    @Override
		        				    public void onMyLocationChange(Location curLoc) {
		        				    }
		        				});
		        				
		        		        // Collects every row position that parses, plus the current
		        		        // position when it is known, for the fitted camera view.
		        		        LatLngBounds.Builder builder = new LatLngBounds.Builder();
		        		        BitmapDescriptor marker_icon = null;
		        		        String color = null;
		        		        String icon = null;
		        				// Marker i+1 in markersList belongs to row i of mapData, which the
		        				// info window lookup depends on.
		        				for (ConcurrentHashMap<String, String> cMapMap : mapData) {
		                        	try {
										// The first row always gets a new icon, because comparing
										// against the null starting color gives false.
										String newColor = cMapMap.get("color");
										String newIcon = cMapMap.get("icon");
										// Only colorify the marker if color or icon changes between markers
										if (!newColor.equalsIgnoreCase(color) || !StringUtils.equals(newIcon, icon)) {
											// Colorify the bitmap
											Bitmap markerBitmap = colorifyBitmap(bitmap, new int[] { ColorParser.parseColor(newColor), ColorParser.parseColor(newColor) }, newIcon, true);
											// Convert to BitmapDescriptor
											marker_icon = BitmapDescriptorFactory.fromBitmap(markerBitmap);
											// Remembered so that consecutive rows with the same
											// color and icon reuse one descriptor instead of
											// recoloring again.
											color = newColor;
											icon = newIcon;
										}
										// The lat and lng strings are parsed here; a value that
										// does not parse throws NumberFormatException and takes
										// the catch path below.
										LatLng latLng = new LatLng(Double.valueOf(cMapMap.get("lat")), Double.valueOf(cMapMap.get("lng")));
										Marker marker = googleMap.addMarker(new MarkerOptions()
												.position(latLng)
												.icon(marker_icon));
	        				    		markersList.add(marker);
		        				    	builder.include(latLng);
									} catch (NumberFormatException e) {
										e.printStackTrace();
										// The row without a marker keeps its slot, so later markers keep theirs.
										markersList.add(curMarker);
									}
		                        	
		                        }
		        				
		        				// Include the current location to the bounding box
	        				    if (curLatLng.latitude != 0 && curLatLng.longitude != 0) {
	        				    	// A position of 0 in either coordinate is treated as unknown
	        				    	// and left out of the bounds.
	        				    	builder.include(curLatLng);
	        				    }
	        				    // build() needs at least one included point, which the non-empty
	        				    // row list usually provides.
	        				    bounds = builder.build();
	        				    // Fit all markers inside the visible map area
	        				    cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds,
	        				            widthDevice-80, heightDevice-150, 25);
							    // The bounds are fitted into the screen minus 80 by 150 pixels
							    // with 25 px padding; for example a 720x1280 screen gives a
							    // 640x1130 area.
							    googleMap.animateCamera(cameraUpdate, 3000, null);
							    
							    // Long click shows all markers again
							    googleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
							    	@Override
							    	public void onMapLongClick(LatLng latLng) {
							    		// A long press anywhere on the map shows all markers
							    		// again.
							    		animateTo();
							    	}
							    });
		        			    
		        				// Custom info window layout
		        				googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
		        					
		        					@Override
		        					public View getInfoWindow(Marker marker) {
		        						// Returning null keeps the default window frame, and only
		        						// its contents come from getInfoContents.
		        						return null;
		        					}
		        					
		        					@Override
		        					public View getInfoContents(Marker marker) {
		        						// On failure the view stays null and the map falls back to
		        						// its default contents.
		        						View markerView = null;
		        						if (marker != null) {
		        							String markerId = marker.getId();
		        							// The first marker is the current location
		        							if (!markerId.equalsIgnoreCase("m0")) {
		        								try {
		        									// Row windows use info_window_layout and the
		        									// current-location window uses its own layout.
		        									markerView = mLayoutInflater.inflate(R.layout.info_window_layout, null);
		        									if (Utils.isNotEmpty(markerId) && markerId.length() > 1) {
		        										markerId.substring(1);
		        										int idd = -1;
		        										// Finds the tapped marker's slot in markersList;
		        										// slot 0 is the current location and slot s is row
		        										// s-1.
		        										for (int i = 0; i < markersList.size(); i++) {
		        											idd = i;
		        											Marker m = markersList.get(i);
		        											if (m.getId().equals(marker.getId())) {
		        												break;
		        											}
		        										}
		        										// Slot 0 means the current-location marker, shown
		        										// with the reverse-geocoded address.
		        										if (idd == 0) {
		        											markerView = curMarkerSettings(markerView);
		        											return markerView;
		        										}
		        										// Skip the current location marker
		        										if (--idd < 0) {
		        											// Moves from marker slot to row index, for example
		        											// slot 3 becomes row 2.
		        											return null;
		        										}
		        										// Row idd of the rows this map was drawn from; the
		        										// window is filled only when the row has name,
		        										// address and image.
		        										ConcurrentHashMap<String, String> markerMap = getRowMap(mapData, idd);
		        										if (markerMap.size() > 0) {
		        											String address = markerMap.get("address");
		        											String title = markerMap.get("name");
		        											String imgSmall = markerMap.get("image");
		        											// Remembered for the info window click, which opens
		        											// this POI.
		        											uniqueID = markerMap.get("uniqueid");
		        											tvTitle = (TextView) markerView.findViewById(R.id.name);
		        											tvSubtitle = (TextView) markerView.findViewById(R.id.subtitle);
		        											imgSmallpic = (ImageView) markerView.findViewById(R.id.smallpic);
		        											if (tvTitle != null && tvSubtitle != null && imgSmallpic != null && address != null && title != null && imgSmall != null) {
		        												// Kept so the image fetch started by
		        												// bindInfoMarkerView refers to this marker.
		        												infoMarker = marker;
		        												bindInfoMarkerView(title, address, imgSmall, imgSmallpic);
		        												return markerView;
		        											}
		        										}
		        										// A row missing one of its values gets the empty
		        										// layout.
		        										return markerView;
		        									}
		        								} catch (Exception ex) {
		        									ex.printStackTrace();
		        								}
		        							}
		        							else {
		        								// Id m0 is handled as the current-location window
		        								// directly.
		        								markerView = curMarkerSettings(markerView);
		        							}
		        						}
		        						return markerView;
		        					}
		        				});
		        				
		        				// Open the POI detail when the info window is clicked
		        				googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
		        					
		        					@Override
		        					public void onInfoWindowClick(Marker marker) {
		        				        try {
		        				        	String markerId = marker.getId();
		        			                // Uses the same slot lookup as getInfoContents; slot 0
		        			                // opens nothing.
		        			                if (!markerId.equalsIgnoreCase("m0")) {
		        			                	markerId.substring(1);
		        			                	int idd = -1;
		        			                	for (int i = 0; i < markersList.size(); i++) {
		        			                		idd = i;
		        			                		Marker m = markersList.get(i);
		        			                		if (m.getId().equals(marker.getId())) {
		        			                			break;
		        			                		}
		        			    			    }
		        			                	if (--idd < 0) {
		        			                		return;
		        			                	}
		        			                	try {
		        			                		Intent in = new Intent(LocationsPOIsListActivityNew.this, POIDetailActivity.class);
				        				            // The POI opened is the one whose info window was
				        				            // built last, stored in uniqueID by getInfoContents.
				        				            in.putExtra("uniqueid", uniqueID);
				        				            if (uniqueID != null) {
				        				            	startActivity(in);
				        				            }
		        			                	} catch (Exception e) {
		        			                		e.printStackTrace();
		        			                	}
		        			                }
		        			            } catch (Exception e) {
		        			            	e.printStackTrace();
		        			            }
		        					}
		        				});
		        			}
	    				} catch (Exception e) {
	    					e.printStackTrace();
	    				}
	    			}
	    			else {
	    				try {
	    					if (mapView != null) {
	    						// Without Play services the map is hidden and the standard
	    						// resolution dialog is shown, with request code 10.
	    						mapView.setVisibility(View.GONE);
	    					}
	    					int requestCode = 10;
		    				Dialog dialog = GooglePlayServicesUtil.getErrorDialog(osStatus, this, requestCode);
		    				dialog.show();
	    				} catch (Exception e) {
	    					e.printStackTrace();
	    					if (mapView != null) {
	    						mapView.setVisibility(View.GONE);
	    					}
	    				}
	    			}
				} catch (Exception e) {
					// Any failure while setting up the map hides it so only the list remains.
					e.printStackTrace();
					if (mapView != null) {
						mapView.setVisibility(View.GONE);
					}
				}
        	}
    	}
    }
    
    /**
     * Binds the marker info window view
     * 
     * @param title
     * @param address
     * @param imgSmall
     * @param imgSmallpicView
     */
    public void bindInfoMarkerView(String title, String address, String imgSmall,
			ImageView imgSmallpicView) {
    	// When app_std_title_table_uppercase is "yes" the title is upper-cased; otherwise a
    	// non-empty title is set as given.
    	if (IPConstants.app_settings.containsKey("app_std_title_table_uppercase")
    			&& IPConstants.app_settings.get("app_std_title_table_uppercase").equalsIgnoreCase("yes")) {
    		if (title != null) {
    			tvTitle.setText(title.toUpperCase());
    		}
    	}
    	else if (Utils.isNotEmpty(title)) {
			tvTitle.setText(title);
		}
		// A missing address hides the subtitle row entirely.
		if (Utils.isNotEmpty(address)) {
			tvSubtitle.setText(Utils.capitalizeFirstLetters(address));
		}
		else {
			tvSubtitle.setVisibility(View.GONE);
		}
		// The picture is loaded only online; offline the frame is made transparent.
		if (Utils.isNotEmpty(imgSmall) && haveNet) {
			String imageSize = "60x60";
			try {
				// Size from the row image settings scaled by density, for example width 50 and
				// height 50 at density 2.0 give "100x100c"; "60x60" stays if either setting does
				// not parse.
				imageSize = Math.round(Integer.parseInt(IPConstants.app_settings.get("app_std_table_row_image_width")) * density) + "x" + Math.round(Integer.parseInt(IPConstants.app_settings.get("app_std_table_row_image_height")) * density) + "c";
			} catch (NumberFormatException ne) {
				ne.printStackTrace();
			}
			// The image URL joins the CDN base, the account user id, the size and the file name.
			String imageUrl = IPConstants.app_settings.get("base_cdn") + MainApplication.getResourceDescriptor().getUser_id() + "/" + imageSize + "/" + imgSmall;
			// Any border color other than "clear" becomes the image background, which shows as a
			// frame.
			if (!IPConstants.app_settings.get("app_std_img_border_color").equalsIgnoreCase("clear")) {
				imgSmallpicView.setBackgroundColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_img_border_color")));
			}
			else {
				imgSmallpicView.setBackgroundColor(Color.TRANSPARENT);
			}
			// The picture is fetched off the UI thread; the window is then drawn again with it.
			try {
				// A cached picture is shown at once; otherwise a single fetch is started for this
				// URL and marker.
				Bitmap bitmap = infoPictures.get(imageUrl);
	    		if (bitmap != null) {
	    			imgSmallpicView.setImageBitmap(bitmap);
				} else if (!infoPictures.containsKey(imageUrl)) {
					ImageUtils.fetchInfoWindowImage(imageUrl, infoMarker, infoPictures);
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			// No picture: the frame is transparent and the image view stays empty.
			imgSmallpicView.setBackgroundColor(Color.TRANSPARENT);
		}
	}
    
    /**
     * Parse the POI information from JSON file and store in a CopyOnWriteArrayList of
     * Hashmap of key-value pairs
     * 
     * @param result
     * @return
     */
    @Override
    public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseJSON(String result) {
    	
    	// Rows of the data array become string maps; the same pass also reads ad settings, the
    	// next-page URL and, on a first load, the list of deleted ids.
    	CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSetJSON = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		
    	try {
    		result = result.replace("\\uf", "f");
     		JSONObject jObject = new JSONObject(result);
     		// Get the keys of JSON object and iterate till all the keys all covered
     		Iterator<String> keys = jObject.keys();
     		String currentKey = null;
     		String currentInnerKey = null;
     		// Cleared first so that a response without a next key ends paging below.
     		nextDataUrl = "";
     		while(keys.hasNext()) {
     			currentKey = keys.next();
     			if (currentKey.equalsIgnoreCase("data")) {
     				final JSONArray mJSONData = jObject.getJSONArray(currentKey);									
     				for (int i = 0; i < mJSONData.length(); i++) {
     					final JSONObject innerJObject = mJSONData.getJSONObject(i);
     					// Get the inner keys of JSON object and iterate till all the keys of an inner JSON object are covered
     					Iterator<String> innerKeys = innerJObject.keys();
     					final ConcurrentHashMap<String, String> dataMap = new ConcurrentHashMap<String, String>();
	     				while(innerKeys.hasNext()) {
	     					currentInnerKey = innerKeys.next();
	     					// If current key is category info
	     					if (currentInnerKey.equalsIgnoreCase("category_info")) {
	     						// The keys of category_info are merged into the same row map, so a
	     						// key with the same name as a top-level key overwrites it or is
	     						// overwritten, depending on iteration order.
	     						JSONObject categoryInfoObj = innerJObject.getJSONObject(currentInnerKey);
	     						// Get the keys of category info object
	     						Iterator<String> categoryKeys = categoryInfoObj.keys();
	     						while (categoryKeys.hasNext()) {
	     							String curInfoKey = categoryKeys.next();
		     						String innerItem = categoryInfoObj.optString(curInfoKey);
		     						dataMap.put(curInfoKey, innerItem);
	     						}
	     					}
	     					else {
		     					// optString turns every value, numbers included, into its string
		     					// form.
		     					String innerItem = innerJObject.optString(currentInnerKey);
		     					dataMap.put(currentInnerKey, innerItem);
	     					}
	     				}
	     				mDataSetJSON.add(dataMap);
	     			}
     			}
     			
     			//Set up the advertisement module
				else if (currentKey.equalsIgnoreCase("adv_settings")) {
					// Ad settings go into adMap with empty values stored as "".
					JSONObject adJsonObj = jObject.getJSONObject(currentKey);
					Iterator<String> adKeys = adJsonObj.keys();
					while (adKeys.hasNext()) {
						currentInnerKey = adKeys.next();
						String optedString = adJsonObj.optString(currentInnerKey);
						if (Utils.isEmpty(optedString)) {
							adMap.put(currentInnerKey, "");
						}
						else {
							adMap.put(currentInnerKey, optedString);
						}							
					}
					// Set the ads in the menu item
					setAd();
				}
     			
     			// Get the pagination data
				else if (currentKey.equalsIgnoreCase("next")) {
					// Stored as text; the scroll listener requests it as the next page.
					nextDataUrl = jObject.get(currentKey).toString();
				}
				else if (!loadMore && currentKey.equalsIgnoreCase("deleted")) {
						// Deleted ids are only read while not paging; the list is emptied first so
						// old ids are not deleted again.
						if (mDeleteSet != null) {
							mDeleteSet.clear();
						}
						JSONArray mJSONDelete = jObject.getJSONArray(currentKey);
						for (int d = 0; d < mJSONDelete.length(); d++) {
							String innerItem = mJSONDelete.optString(d);
							mDeleteSet.add(innerItem);
						}
					
				}
     		}
     		// Row count of this page only, not of the whole list.
     		sizeLimit = mDataSetJSON.size();
     		// Enable pagination only if more than 9 items were returned and a next url exists
     		if (sizeLimit > 9 && StringUtils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF")) {
     			// Paging goes on only after a page with at least 10 rows and a real next URL: 10
     			// rows with a next URL enable it, while 9 rows, or a missing next URL, mark the
     			// end.
     			loadMore = true;
     			ptrTriggered = false;
     		}
     		else {
     			loadMore = false;
     			// Mark the end of the pagination
     			nextDataUrl = "EOF";
     		}
     		// Recomputed from adMap after every parse, so ad flags follow the latest response.
     		adBools = getAdBooleans(adMap);
     		// Every page is appended, so taps on later pages still find their rows.
     		mOnlineDataSet.addAll(mDataSetJSON);
     	} catch (Exception e) {
     		e.printStackTrace();
     		// On failure the nonet view is shown and null is returned, which POITask treats as no
     		// data.
     		handleExceptions(offlineBody, pBarLayout, "nonet");
     		mDataSetJSON = null;
     	}
     	
    	return mDataSetJSON;
    }
	
	/**
	 * Returns a colored bitmap according to the given color
	 * 
	 * @param src
	 * @param colors
	 * @param text
	 * @param drawText
	 * @return
	 */
	private Bitmap colorifyBitmap(Bitmap src, int[] colors, String text, boolean drawText){
		// Recolors the marker base with the row color and then draws the row icon character on it.
		Bitmap bmOut = BitmapUtil.colorifyBitmap(src, colors);
		if (drawText) {
			bmOut = drawTextToBitmap(bmOut, text);
		}
		return bmOut;
	}
	
	/**
	 * Draws text to a bitmap
	 * 
	 * @param bitmap
	 * @param gText
	 * @return
	 */
	public Bitmap drawTextToBitmap(Bitmap bitmap, String gText) {
		// A bitmap without a config is copied as ARGB_8888.
		android.graphics.Bitmap.Config bitmapConfig = bitmap.getConfig();
		// set default bitmap config if none
		if (bitmapConfig == null) {
			bitmapConfig = android.graphics.Bitmap.Config.ARGB_8888;
		}
		// resource bitmaps are imutable, so we need to convert it to mutable one
		Bitmap bitmap_ = bitmap.copy(bitmapConfig, true);

		// Drawing happens on the mutable copy; the source bitmap is left unchanged.
		Canvas canvas = new Canvas(bitmap_);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		// Fixed 22 px white text in webFont.
		int textSize = 22;
		paint.setTextSize(textSize);
		paint.setTypeface(webFont);
		// draw text to the Canvas center
		int x = (bitmap_.getWidth() - textSize)/2;
		// For a 60x60 marker, x = (60 - 22) / 2 = 19 and y = (60 + 2) / 2 = 31.
		int y = (bitmap_.getHeight() + 2)/2;
		// An empty icon leaves the colored marker without text.
		if (Utils.isNotEmpty(gText)) {
			canvas.drawText(Html.fromHtml(Utils.getIconCharacter(gText)).toString(), x, y, paint);
		}
		return bitmap_;
	}

    
    /**
     * Builds five equal buttons labelled 1, 2, 5, 10 and 25 Km, all sharing zoomListener.
     */
    private void setZoomButtons() {
    	try {
    		if (zoomBtnsHolder != null) {
	    		// Width 0 with weight 1 splits the holder evenly among the five buttons.
	    		LinearLayout.LayoutParams zoomBtnParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, 1);
    		
		        Typeface font = null;
		        // The bold booking font is used when configured; otherwise font stays null and the
		        // default typeface applies.
		        if (IPConstants.app_settings.containsKey("app_std_booking_texts_font_bold")) {
		        	font = Typeface.createFromAsset(getAssets(), "fonts/" + IPConstants.app_settings.get("app_std_booking_texts_font_bold")); 
		        }
		        
		        for (int i = 0; i < 5; i++) {
		            Button zoomBtn = new Button(getActivity());
		            // Ids 1 to 5 let zoomListener tell which child was pressed.
		            zoomBtn.setId(i+1);
		            zoomBtn.setSingleLine();
		            int km = getKm(i);
		            // The km value is read back by zoomListener.
		            zoomBtn.setTag(km);
		            zoomBtn.setText(new String(km + " Km"));
		            zoomBtn.setTextColor(Color.WHITE);
		            zoomBtn.setTextSize(13);
		            zoomBtn.setTypeface(font);
		            zoomBtn.setPadding(0, 5, 0, 5);
		            zoomBtn.setGravity(Gravity.CENTER);
		            zoomBtn.setSoundEffectsEnabled(false);
		            zoomBtn.setLayoutParams(zoomBtnParams);
		            zoomBtn.setOnClickListener(zoomListener);
		            
		            // The outer buttons get rounded left and right ends, and each keeps its
		            // pressed drawable under the R.id.id tag.
		            if (i == 0) {
		            	zoomBtn.setBackgroundDrawable(gdDefaultRoundedLeft);
		            	zoomBtn.setTag(R.id.id, gdPressedRoundedLeft);
					}
		            else if (i == 4) {
		            	zoomBtn.setBackgroundDrawable(gdDefaultRoundedRight);
		            	zoomBtn.setTag(R.id.id, gdPressedRoundedRight);
		            }
		            else {
		            	zoomBtn.setBackgroundDrawable(gdDefault);
		            	zoomBtn.setTag(R.id.id, gdPressed);
		            }
		            zoomBtnsHolder.addView(zoomBtn);
		        }
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }    
    
    /**
     * Returns the corresponding km value for a given index
     * 
     * @param index
     */
    private int getKm(int index) {
    	// Indexes 0 to 4 map to 1, 2, 5, 10 and 25 km; any other index gives 0, which zoomListener
    	// rejects.
    	int km = 0;
    	switch (index) {
			case 0:
				km = 1;
				break;
			case 1:
				km = 2;
				break;
			case 2:
				km = 5;
				break;
			case 3:
				km = 10;
				break;
			case 4:
				km = 25;
				break;
		}
    	return km;
    }
    
    /**
     * Returns the corresponding zoom level for a given km distance
     * 
     * @param km
     */
    private float getZoom(int km) {
    	// Each km value gets a fixed zoom level, smaller for wider areas; km values not listed get
    	// 14.79, the same as 1 km.
    	float zoom = 14.79f;
    	switch (km) {
	    	case 1:
	    		zoom = 14.79f;
	    		break;
	    	case 2:
	    		zoom = 13.50f;
	    		break;
	    	case 5:
	    		zoom = 12.60f;
	    		break;	    		
	    	case 10:
	    		zoom = 11.20f;
	    		break;
	    	case 25:
	    		zoom = 9.80f;
	    		break;
    	}
    	return zoom;
    }
    
    /**
     * Zooms the map to my current location
     * 
     * @param zoom
     */
    private void zoomToMyLocation(float zoom) {
    	// The map is centered on curLatLng at once, and only the zoom change is animated, over
    	// 1500 ms.
    	if (googleMap != null) {
    		googleMap.moveCamera(CameraUpdateFactory.newLatLng(curLatLng));
    		googleMap.animateCamera(CameraUpdateFactory.zoomTo(zoom), 1500, null);
    	}
    }    
    
    /**
     * Resets all the zoom buttons background
     */
    private void resetAllZoomButtons() {
    	// Acts only after a span move has cleared zoomBtnClicked and when all five buttons exist.
    	if (zoomBtnsHolder != null && !zoomBtnClicked && zoomBtnsHolder.getChildCount() == 5) {
    		for (int i = 0; i < zoomBtnsHolder.getChildCount(); i++) {
    			resetZoomButtonBg(i);
    		}
    	}
    }    
    
    /**
     * Resets the background to its default
     * 
     * @param index
     */
    private void resetZoomButtonBg(int index) {
    	try {
    		// Indexes outside 0 to 4 are ignored; 0 and 4 get the rounded drawables, the rest the
    		// square one.
    		if (zoomBtnsHolder != null && index > -1 && index < 5) {
    			View zoomBtn = zoomBtnsHolder.getChildAt(index);
    			if (zoomBtn != null) {
    				switch (index) {
			    		case 0:
			    			zoomBtn.setBackgroundDrawable(gdDefaultRoundedLeft);
			    			break;
			    		case 4:
			    			zoomBtn.setBackgroundDrawable(gdDefaultRoundedRight);
			    			break; 
						default:
							zoomBtn.setBackgroundDrawable(gdDefault);
							break;
    				}
    			}
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}    	
    }
    
    private void loadDrawables() {
		try {
			// All three colors come from settings; a failure leaves the drawables null.
			int defaultBgColor = ColorParser.parseColor(IPConstants.app_settings.get("poi_zoom_button_default_color"));
			int pressedBgColor = ColorParser.parseColor(IPConstants.app_settings.get("poi_zoom_button_pressed_color"));
			int stroke = ColorParser.parseColor(IPConstants.app_settings.get("poi_zoom_button_boarder_color"));
			int radius = 15;
			gdDefault = CustomGradientDrawable.getShapedDrawable(0.0f, defaultBgColor, stroke, 1, null);
			// Pressed shapes use the fill color as their stroke too, so the border blends in;
			// rounded shapes use radius 15.
			gdPressed = CustomGradientDrawable.getShapedDrawable(0.0f, pressedBgColor, pressedBgColor, 1, null);
			gdDefaultRoundedLeft = CustomGradientDrawable.getShapedDrawable(radius, defaultBgColor, stroke, 1, "round_left");
			gdPressedRoundedLeft = CustomGradientDrawable.getShapedDrawable(radius, pressedBgColor, pressedBgColor, 1, "round_left");
			gdDefaultRoundedRight = CustomGradientDrawable.getShapedDrawable(radius, defaultBgColor, stroke, 1, "round_right");
			gdPressedRoundedRight = CustomGradientDrawable.getShapedDrawable(radius, pressedBgColor, pressedBgColor, 1, "round_right");
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Removes the list header if the has header setting is set to no from
     * the backend, and scrolls the list up by the row space
     */
    private void removeListHeader() {
    	// Runs only when app_poi_has_header is "no".
    	if (IPConstants.app_settings.containsKey("app_poi_has_header") && IPConstants.app_settings.get("app_poi_has_header").equalsIgnoreCase("no")) {
    		int rowSpace = 1;
    		try {
    			if (IPConstants.app_settings.containsKey("app_std_table_row_space")) {
    				rowSpace = Integer.parseInt(IPConstants.app_settings.get("app_std_table_row_space"));
    			}
	    		if (tableHeader != null) {
	    			mListView.removeHeaderView(tableHeader);
	    		}
	    		// The list is scrolled up by the row space setting only when it is larger than the
	    		// default of 1.
	    		if (rowSpace > 1) {
	    			mListView.scrollBy(0, -rowSpace);
	    		}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    }
    
    /**
     * Shows a popup where user can choose a category for the current POI
     * 
     * @param ctx
     */
    private void showPopup(final LocationsPOIsListActivityNew ctx) {
    	// Builds a category popup from the local category cursor; the chosen category is applied
    	// when the popup closes.
    	if (ctx != null) {
    		try{
	    		// The cursor is handed to Utils.manageCursor right after the popup is created from
	    		// it.
	    		Cursor cc = mDatabaseHelper.getPOIsCategory();
	            window = new CategoryPopup(ctx, cc);
	            
	            window.setOnDismissListener(new PopupWindow.OnDismissListener() {
					
					@Override
					public void onDismiss() {
						// Closing without a selection leaves the list unchanged.
						if (window != null) {
			    			try{
			    				String category_name = window.getCategory();
			    				if (Utils.isNotEmpty(category_name)) {
			    					
		                        	// The "all categories" label is turned into an empty name
		                        	// before the database query.
		                        	if (category_name.equalsIgnoreCase(getString(R.string.all_categories))) {
										category_name = "";
									}
			    					// Get the data from local DB according to the category name
			    					Cursor c = mDatabaseHelper.getPOIsFilteredByCategoryName(category_name);
			    					// The picked rows come from the local database only, and
			    					// mOnlineDataSet is emptied so taps look them up among these
			    					// rows.
			    					mOfflineDataSet = converter(c);
			    	            	mOnlineDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String,String>>();
			    	            	// The server's next page is not filtered: the picked rows get no more pages
			    	            	loadMore = false;
			    	            	// Clear the map and re-populate with the new data
			    	            	clearMap();
			    	            	// Markers are redrawn from the filtered rows so marker slots
			    	            	// match the new adapter.
			    	            	populateMapView(mOfflineDataSet);
			    		        	poiadapter = new LocationsArrayAdapter(getActivity(), row, mOfflineDataSet, wantGPS, haveNet, gps);
			    		        	mListView.setAdapter(poiadapter);
			    					// Close the cursor
			    		        	Utils.manageCursor(c);			    					
			    				}
			                } catch (Exception e) {
			                    e.printStackTrace();
			                }
						}
					}
				});
	            // Clear the Cursor
	            Utils.manageCursor(cc);
    		} catch (Exception e) {
    			// Errors while building the popup are only logged.
    			e.printStackTrace();
    		}
    	}
    }
    
    /**
     * Binds the current location custom info window information
     * 
     * @param markerView
     * @return
     */
    private View curMarkerSettings(View markerView) {
    	// The current-location window is filled only when a fix exists and the reverse geocoder
    	// has returned a non-empty address.
    	if (markerView != null && currentLat != 0.0 && currentLat != 0.0) {
	        try {
    			TextView currentPlaceTitle;
    			TextView currentLocaionAddress;
    			// The address comes from the ReverseGeoCoder created in onCreateContentView;
    			// without one, this call throws and the view is returned unchanged.
    			curAddress = reverseGeoCoder.getAddress();
    			if (Utils.isNotEmpty(curAddress)) {
    				markerView = mLayoutInflater.inflate(R.layout.info_current_location, null);
    				TextView ivMarker = (TextView) markerView.findViewById(R.id.ivAddress);
    				ivMarker.setVisibility(View.VISIBLE);
    				currentPlaceTitle = (TextView) markerView.findViewById(R.id.currentPlaceTitle);
    				// Only the address line is shown; its size, color and font follow the table
    				// title settings when present.
    				currentPlaceTitle.setVisibility(View.GONE);
    				currentLocaionAddress = (TextView) markerView.findViewById(R.id.currentLocaionAddress);
    				currentLocaionAddress.setText(curAddress);
    				if (IPConstants.app_settings.containsKey("app_std_title_table_size")) {
    					currentLocaionAddress.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_title_table_size")));
    	            }
    	            if (IPConstants.app_settings.containsKey("app_std_title_table_color")) {
    	            	currentLocaionAddress.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_table_color")));
    	            }
    	            if (IPConstants.app_settings.containsKey("app_std_title_table_font_android")) {
    	            	Typeface tvTitleTypeface = Typeface.createFromAsset(LocationsPOIsListActivityNew.this.getAssets(), "fonts/" + IPConstants.app_settings.get("app_std_title_table_font_android"));
    	            	currentLocaionAddress.setTypeface(tvTitleTypeface);
    	            }
    				
    				TextView disclosureIcon = (TextView) markerView.findViewById(R.id.disclosure_icon);
	    			// The disclosure icon is hidden here, so the check below finds it invisible
	    			// and does not style it.
	    			disclosureIcon.setVisibility(View.GONE);
	    			
	    			if (webFont != null) {
	    				// The pin glyph is drawn in gray with the icon web font, when that font is
	    				// loaded.
	    				ivMarker.setTypeface(webFont);
	    				ivMarker.setTextColor(Color.GRAY);
	    				ivMarker.setTextSize(20f);
	    				ivMarker.setText(Html.fromHtml(Utils.getIconCharacter("f041")));
	    				if (disclosureIcon.getVisibility() == View.VISIBLE) {
	    					disclosureIcon.setTypeface(webFont);
	    					disclosureIcon.setTextColor(Color.GRAY);
	    					disclosureIcon.setTextSize(20f);
	    					disclosureIcon.setText(Html.fromHtml(Utils.getIconCharacter("f138")));
	    				}
		            }
    			}
	        }
	        catch (Exception e) {
	        	e.printStackTrace();
	        }
    	}
		return markerView;
    }
    
    /**
     * Clears the map and all existing markers inside it
     */
    private void clearMap() {
    	if (googleMap != null) {
    		// The map and markersList are emptied together, which keeps marker slots matching rows
    		// on the next draw.
    		googleMap.clear();
    		markersList.clear();
    	}
    }

    /**
	 * - Sets ad parameters for this activity
	 */ 
    @Override
	public void setAd() { 
    	// Posted to the UI thread because parseJSON can call it from the loading task.
    	runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					adLayout = (RelativeLayout) findViewById(R.id.adsdkContent);
		    		if (adLayout != null) {
		    			adLayout.setVisibility(View.GONE);
		    			// The ad area is hidden and an AdManager is prepared with the server and
		    			// interstitial ids from adMap, for the interstitial shown after a POI tap.
		    			mManager = new AdManager(getActivity(), adMap.get("adv_srv_url"), adMap.get("interstitial_pub_id"), true);
		    		}
		    		else {
		    			// Without an ad container, or when AdManager rejects its arguments, ads
		    			// are hidden.
		    			hideAd();
		    		}
				} catch (IllegalArgumentException e) {
					hideAd();
				}
			}
		});
	}
		
}

/*
 * Shows a list of services fetched from a REST endpoint, caches them in a local database, and
 * falls back to the cached rows when there is no connection. onCreateContentView wires the retry,
 * pull-to-refresh, item-click and scroll-to-load-more listeners, then starts the first
 * ServicesRestTask or shows the offline list. Each task fetches and parses JSON in the background,
 * passes the rows to onPrePostExecute on the UI thread only while it is still the current
 * servicesTask or loadMoreTask, and then writes them to the database. Flags shared with the base
 * activity (genericLoad, ptrTriggered, loadMore, isDataLoading, haveNet, nextDataUrl) decide
 * whether the adapter is rebuilt or appended to and whether another page may be requested.
 */
package com.zentetix.framework;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.flurry.android.FlurryAgent;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang3.StringUtils;

public final class ServicesListActivity extends ZenteTixListActivity {
	private ServicesArrayAdapter servicesArrayAdapter;
	/**
	 * Task for a full load, from the initial load, a retry or a pull-to-refresh. Keeping it apart
	 * from loadMoreTask lets the UI callback drop results from a task that has since been
	 * replaced.
	 */
	private ServicesRestTask servicesTask;
	/**
	 * Task for the next page, started from the scroll listener with nextDataUrl.
	 */
	private ServicesRestTask loadMoreTask;

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		onCreateContentView();
		setTableHeaderTitle("services");
	}
	
	public void onCreateContentView() {
		try {
			row = getRowLayout();
			
			// The background image is loaded only when the app settings define one for this list.
			if (IPConstants.app_settings.containsKey("app_custom_services_bg")) {
				bgContainer.loadImage(IPConstants.app_settings.get("app_custom_services_bg"), true, null);
			}
			
			if (wantGPS && mappa != null) {
				mappa.setVisibility(View.VISIBLE);
				mappa.setOnClickListener(mapListener);
			}
			
			if (spinner != null) {
				spinner.setVisibility(View.VISIBLE);
				spinner.setOnClickListener(changeCategoryListener);
			}
			
			tvRetry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					
					try {
        				// Retry acts only when a connection exists. Otherwise it just records
        				// haveNet as false and leaves the offline view showing.
        				if (haveNetConnection()) {
        					haveNet = true;
        					genericLoad = true;
        					ptrTriggered = false;
        	    			
        					if (offlineBody != null) {
        	    				
        						offlineBody.setVisibility(View.GONE);
        	    			}
        	    			
        					if (pBarLayout != null) {
        						
        						showPBar();
        	    			}
        					
        					// The previous task is cancelled and replaced before the new one runs,
        					// so any late result it posts fails the identity check in
        					// doInBackground.
        					if (servicesTask != null) {
        						
        						servicesTask.cancel(true);
        					}
        					
        					// genericLoad is true here, so onPrePostExecute discards the old
        					// adapter and scrolls back to the top.
        					servicesTask = new ServicesRestTask(category_id, genericLoad);
        					servicesTask.run(servicesTask.setupRequest());
        					
        				} else {
        					
        					haveNet = false;
        				}
					} catch (Exception ex) {
						
						ex.printStackTrace();
					}
				}
			});
			
			mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					
					try {
						String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
	            								DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	            		// Update the LastUpdatedLabel
	            		refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
	            		// ptrTriggered makes onPrePostExecute rebuild the adapter. It also shows
	            		// the offline toast if the cache is used, and it skips
	            		// startActivityByPush.
	            		ptrTriggered = true;

	            		// resetParams clears loadMore and nextDataUrl, so no further page is
	            		// requested until nextDataUrl is set again.
	            		resetParams();
	            		
	            		if (servicesTask != null) {
	            			
	            			servicesTask.cancel(true);
	            		}
	            		
	            		servicesTask = new ServicesRestTask(category_id, genericLoad);
	            		servicesTask.run(servicesTask.setupRequest());
					} catch (Exception ex) {
						
						ex.printStackTrace();
					}
				}
			});
			
			//Listener of the ListView
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> adapterview, View view, int index, long id) {
					
					try {
						// The row id is narrowed to int before lookup. An unknown id throws
						// ItemNotFoundException, which is caught below so that nothing is opened.
						String uniqueID = getUniqueId(NumberUtils.safeLongToInt(id));
						
						if (StringUtils.isNotEmpty(uniqueID)) {
							Intent gotoServiceDetailActivity = new Intent(getActivity(), ServiceDetailActivity.class);
							gotoServiceDetailActivity.putExtra("uniqueid", uniqueID);
							gotoServiceDetailActivity.putExtra("adMap", adMap);
							startActivity(gotoServiceDetailActivity);
							
							// An ad request with a 2000 ms argument is made only when adBools[2]
							// is set and mManager exists.
							if (adBools[2] && mManager != null) {
								mManager.requestAdAndShow(2000L);
							}
						}
						
					} catch (ItemNotFoundException infEx) {
						infEx.printStackTrace();
					} catch (Exception ex) {
						
						ex.printStackTrace();
					}
				}
			});
	       	
	       	//This is the scrolling listener
	       	mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					
					try {
		    			// When every row fits on screen there is no page to reach by scrolling, so
		    			// the footer is hidden.
		    			if (visibleItemCount == totalItemCount) {
		    				
		    				tableFooter.setVisibility(View.GONE);
		    			}
		    			
		           		// This is true once the last row is visible. Example: first 10, visible 8,
		           		// total 18 gives 10+1+8 = 19 > 18. With visible 7 it gives 18, which is
		           		// not greater than 18.
		           		boolean isLoadMore = firstVisibleItem + 1 + visibleItemCount > totalItemCount;
		           		
			           	// isDataLoading prevents a second request while a page is in flight.
			           	// Requiring a non-idle scroll state means only user scrolling, not a
			           	// layout pass, triggers a load.
			           	if (isLoadMore && !isDataLoading && mCurrentScrollState != SCROLL_STATE_IDLE) {
			           		genericLoad = false;
			           		
			           		try {
			           			if (loadMore && haveNetConnection()) {
			           				haveNet = true;
			           				
			           				try {
			           					Calendar cal = Calendar.getInstance(getApplication().getResources().getConfiguration().locale);
			           					tvFooterDate.setText(TimeDateUtils.formatWithLocale2(cal.getTime()));
			           					
					           			// The string "EOF" marks that no further page exists.
					           			// isDataLoading is set before the task runs, and it is
					           			// cleared again if the executor rejects the task or when
					           			// onPrePostExecute finishes.
					           			if (Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF")) {
					           				isDataLoading = true;
					           				
					           				if (loadMoreTask != null) {
					           					
					           					loadMoreTask.cancel(true);
					           				}
					           				
					           				// genericLoad is false, so the page's rows are added
					           				// to the existing adapter, unless ptrTriggered is
					           				// still set.
					           				loadMoreTask = new ServicesRestTask(category_id, genericLoad);
											try {
												
					           					// The page URL comes from nextDataUrl directly
					           					// rather than from setupRequest.
					           					loadMoreTask.run(nextDataUrl);
					           				} catch (RejectedExecutionException rejEx) { isDataLoading = false; }
					           			}
					           			
					           			// The footer stays visible while a page may still be
					           			// loading, and it shows the current date.
					           			tableFooter.setVisibility(View.VISIBLE);
									} catch (RejectedExecutionException rejEx) {
										
										tableFooter.setVisibility(View.GONE);
									} catch (Exception ex) {
										
										tableFooter.setVisibility(View.GONE);
									}
								} else {
									
									haveNet = false;
									tableFooter.setVisibility(View.GONE);
								}
						
							} catch (IllegalStateException illegalEx) {
								illegalEx.printStackTrace();
								tableFooter.setVisibility(View.GONE);
							}
						}
					} catch (Exception ex) {
						
						ex.printStackTrace();
					}
				}

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {

					// Stored for the idle check in onScroll.
					mCurrentScrollState = scrollState;
				}
	       	});
			
			// The initial load counts as a full load and not as a pull-to-refresh.
			genericLoad = true;
    		ptrTriggered = false;

			// loadMoreTask is cancelled only when a servicesTask also exists.
			if (servicesTask != null) {
				
				servicesTask.cancel(true); //force killing the task
				if (loadMoreTask != null) {
					loadMoreTask.cancel(true);
				}
			}
			
			// When offline, or while another load is marked in progress, the cached rows are shown
			// instead.
			if (haveNet && genericLoad && !isDataLoading) {
				haveNet = true;
				// The list stays hidden until onPrePostExecute receives a non-empty result.
				mListView.setVisibility(View.GONE);
				
				servicesTask = new ServicesRestTask(category_id, genericLoad);
				servicesTask.run(servicesTask.setupRequest());
			} else {
				
				offlineListView();
			}
			
		} catch (NumberFormatException nfex) {
			nfex.printStackTrace();
			// Any setup failure shows the "nodata" state.
			handleExceptions(mListView, offlineBody, pBarLayout, "nodata");
		} catch (Resources.NotFoundException rnfex) {
			rnfex.printStackTrace();
			handleExceptions(mListView, offlineBody, pBarLayout, "nodata");
		} catch (Exception ex) {
			ex.printStackTrace();
			handleExceptions(mListView, offlineBody, pBarLayout, "nodata");
		}
	}

	/**
	 * Prepares for a full reload. The adapter is dropped only when online, so offline the old rows
	 * stay until offlineListView replaces them.
	 */
	public void resetParams() {
		genericLoad = false;
		loadMore = false;
		
		if (servicesArrayAdapter != null && haveNetConnection()) {
			haveNet = true;
			servicesArrayAdapter.clear();
			servicesArrayAdapter = null;
		} else {
			// Refreshes haveNet so the next task knows whether to query the network or the cache.
			haveNet = haveNetConnection();
		}
		
		removePushExtras();
		nextDataUrl = "";
	}
	
	/**
	 * Builds the list from the cached services. An empty cache shows "nodata" when connected and
	 * "nonet" otherwise. The cursor is released and the progress and refresh indicators are
	 * stopped after both outcomes.
	 */
	public void offlineListView() {
		haveNet = false;
		Cursor c = null;
		
		try {
			c = mDatabaseHelper.getServices();
			
			if (c.getCount() > 0) {
				offlineBody.setVisibility(View.GONE);
				
				mOfflineDataSet = converter(c);
				servicesArrayAdapter = new ServicesArrayAdapter(getActivity(), row, mOfflineDataSet, wantGPS, haveNet, gps);
				mListView.setAdapter(servicesArrayAdapter);
				
				// With the footer hidden and no further page expected, the footer view is detached
				// from the list. Errors from the removal are ignored.
				if (tableFooter.getVisibility() == View.GONE && !loadMore) {
					
					try {
						mListView.removeFooterView(tableFooter);
					} catch (Exception ignore) {}
				}

				mListView.setVisibility(View.VISIBLE);
				
				// The offline toast appears only when the user pulled to refresh.
				if (ptrTriggered) {
					
					showOfflineToast();
				}
			} else if (haveNetConnection()) {
				handleExceptions(mListView, offlineBody, pBarLayout, "nodata");
			} else {
				handleExceptions(mListView, offlineBody, pBarLayout, "nonet");
			}
		} catch (Exception ex) {
			
			ex.printStackTrace();
			handleExceptions(mListView, offlineBody, pBarLayout, "nonet");
		}
		
		Utils.manageCursor(c);
		dismissPBar();
		mPullRefreshListView.onRefreshComplete();
	}

	public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {
		
	}
	
	public void setVariablesForDataSets() {
		
	}
	
	public int getRowLayout() {
		return R.layout.services_list_row2;
	}
	
	/**
	 * Screen density factor from the application's display metrics.
	 */
	public float getDensity() {
    	return getActivity().getApplication().getResources().getDisplayMetrics().density;
    }
	
	/*
	 * Buttons event listeners
	 */
	private View.OnClickListener changeCategoryListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Opens the category popup, built from the cached categories.
			showPopup(ServicesListActivity.this);
        }
    };
	
	protected void onDestroy() {
		
		// Both tasks are cancelled before the activity is torn down.
		if (servicesTask != null) {
			
			servicesTask.cancel(true);
		}
		
		if (loadMoreTask != null) {
			
			loadMoreTask.cancel(true);
		}
    	super.onDestroy();  
    }
	
	protected void onStop() {
		
		// Ends the analytics session that onStart registers, so the two lifecycle calls stay
		// paired.
		FlurryAgent.onEndSession(this);
		super.onStop();
	}
	
	protected void onStart() {
		super.onStart();
		
		Utils.registerFlurryAgent(this);
	}
	
	/*
	 * Popup dialog
	 */
	private void showPopup(final ServicesListActivity ctx) {
		// On dismiss, the chosen category filters the cached services and replaces the adapter. A
		// blank choice leaves the list unchanged.
		if (ctx != null) {
        	
            try {
            	Cursor cursor = mDatabaseHelper.getServicesCategory();
        		window = new CategoryPopup(ctx, cursor);
           		
        		window.setOnDismissListener(new PopupWindow.OnDismissListener() {
    		    	
    		    	public void onDismiss() {
   		        		
   		        		if (window != null) {
   		        			
   		        			try {
   		        				String category_name = window.getCategory();
   		        				
   		        				if (Utils.isNotEmpty(category_name)) {
   		        					
       		        				// The "all categories" label is mapped to an empty filter
       		        				// string.
       		        				if (category_name.equalsIgnoreCase(getString(R.string.all_categories))) {
       		        					
       			        				category_name = "";
       			        			}
       		        				
   		        					Cursor c = mDatabaseHelper.getFilteredServices(category_name);
   		        					// The filtered rows are stored in mOnlineDataSet and shown
   		        					// through a new adapter.
   		        					mOnlineDataSet = converter(c);
   		        					servicesArrayAdapter = new ServicesArrayAdapter(getActivity(), row, mOnlineDataSet, wantGPS, haveNet, gps);
   		        					mListView.setAdapter(servicesArrayAdapter);
   		        					
   		        					Utils.manageCursor(c);
   		        				}
				    		} catch (Exception ex) {
				    			ex.printStackTrace();
				    		}
   		        		}
    		        }
    		    });
           		
           		Utils.manageCursor(cursor);
            } catch (Exception ex) {
            	
            	ex.printStackTrace();
            }
	   	}
	}
	
	/*
	 * Async classes
	 */
	private class ServicesRestTask extends AsyncTask {
		/**
		 * Used by setupRequest only in one-tier mode, as the category query parameter.
		 */
		String categoryName = "";
		
		ServicesRestTask(String categoryName, boolean genericLoad) {
			super(getActivity(), false);
			this.categoryName = categoryName;
		}
		
		protected Void doInBackground(String... params) {
			// params[0] is the URL from setupRequest or nextDataUrl.
			Log("URL CALLED: " + params[0]);
			
			try {
				if (haveNet) {
					final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = 
		       				parseJSON(queryRESTurl(getActivity(), params[0], offlineBody, pBarLayout)); 
					
					// Parsing runs on the background thread, and the list update is posted to the
					// UI thread. The database write below continues in the background without
					// waiting for it.
					runOnUiThread(new Runnable() {
						public void run() {
							// A task whose reference has since been replaced or cleared does not
							// touch the list.
							if (ServicesRestTask.this == servicesTask || ServicesRestTask.this == loadMoreTask) {
								onPrePostExecute(mDataSet);
							}
						}
					});
					
					mDatabaseHelper.createOrUpdate(mDataSet, null, "app_services", "NO");
					mDatabaseHelper.deleteData(mDeleteSet, "app_services");
					
				} else {
					
					// Without a connection, the task only switches the UI to the cached list.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							offlineListView();
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
				handleExceptions(mListView, offlineBody, pBarLayout, "nonet");
			}
			
			return null;
		}
		
		protected void onPostExecute(Void unusedresult) {
			super.onPostExecute(unusedresult);
		}
		
		/**
		 * Applies a parsed result on the UI thread. A null result falls back to the cache.
		 */
		public void onPrePostExecute(final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
			try {
				if (result != null) {
					
					for (int i = 0;i < result.size();i++) {
						ConcurrentHashMap<String, String> concurrentHashMap = result.get(i);
						
						if (concurrentHashMap.containsKey("code") && concurrentHashMap.containsKey("message")) {
							
							// A row with code "702" shows the "disableduser" state, and the rest
							// of the result is ignored.
							if (concurrentHashMap.get("code").compareToIgnoreCase("702") == 0) {
								
								handleExceptions(mListView, offlineBody, pBarLayout, "disableduser");
								return;
							}
						}
					}
					
					// A refresh or a full load discards the current rows instead of appending to
					// them.
					if (ptrTriggered || genericLoad) {
						
						if (servicesArrayAdapter != null) {
							servicesArrayAdapter.clear();
							servicesArrayAdapter = null;
						}
					}
					
					if (servicesArrayAdapter == null) {
						servicesArrayAdapter = new ServicesArrayAdapter(getActivity(), row, result, wantGPS, haveNet, gps);
					} else {
						
						// Only a further page reaches here: its rows are appended.
						{
							
							for (ConcurrentHashMap<String, String> item : result) {
								servicesArrayAdapter.add(item);
							}
						}
					}
					
					if (genericLoad) offlineBody.setVisibility(View.GONE);
				
					mListView.setAdapter(servicesArrayAdapter);
					
					// After a page is appended, the list keeps position near the old end. Example:
					// 30 rows gives selection 21.
					if (loadMore) {
						mListView.setSelection(servicesArrayAdapter.getCount() - 9);
					}
					
					// With no pages left, the list jumps to the last row. Example: 30 rows gives
					// selection 29.
					if (nextDataUrl.equalsIgnoreCase("EOF")) {
						
						mListView.setSelection(servicesArrayAdapter.getCount() -1);
					}
				
					// Without further pages the footer is hidden. A full load also returns to the
					// top.
					if (!loadMore) {
						tableFooter.setVisibility(View.GONE);
						
						if (genericLoad) {
							
							mListView.setSelection(0);
						}
					}
				} else {
					
					offlineListView();
				}
	
				dismissPBar();
				mPullRefreshListView.onRefreshComplete();
				
				if (tableFooter.getVisibility() == View.GONE && !loadMore) {
					
					try {
						mListView.removeFooterView(tableFooter);
					} catch (Exception ignore) {}
				}
				
				// A non-empty result shows the list. An empty one shows "nodata". A null one was
				// already handled by offlineListView.
				if (result != null && result.size() > 0) {
					mListView.setVisibility(View.VISIBLE);
				} else if (result != null) {
					
					handleExceptions(mListView, offlineBody, pBarLayout, "nodata");
				}
				
				dismissProgressDialog(mProgressDialog);
				
				// startActivityByPush is given the ServiceDetailActivity path only when the load
				// was not a pull-to-refresh. On that path resetParams has already removed the push
				// extras.
				if (!ptrTriggered) {
					startActivityByPush(ClassUtils.getActivityPath(ServiceDetailActivity.class.getSimpleName()));
				}
			} catch (Exception ex) {
				
				ex.printStackTrace();
				isDataLoading = false;
				
				dismissProgressDialog(mProgressDialog);
				handleExceptions(mListView, offlineBody, pBarLayout, "nonet");
			}
			
			// Cleared on every path that reaches here, including errors, so scrolling can request
			// the next page again.
			isDataLoading = false;
		}

		/**
		 * Builds the full-load URL. lat and lng stay 0 unless the intent has has_distance "yes".
		 * Since they are doubles, the default suffix is "&lat=0.0&lng=0.0". Returns "EMPTY" if
		 * building fails.
		 */
		public String setupRequest() {
			try {
				double lat = 0d, lng = 0d;
				
				if (Utils.isNotEmpty(in.getStringExtra("has_distance")) && in.getStringExtra("has_distance").equalsIgnoreCase("yes")) {
					lat = gps.getLatitude();
					lng = gps.getLongitude();
				}
				
				String URL_EXT = "&lat=" + lat + "&lng=" + lng;
				
				// Precedence: one-tier uses the category name; otherwise category_id wins; then
				// childrens_of when break_tree is "yes" and parent_id is set; else the URL is
				// unfiltered.
				if (!isOneTier) {
					
					if (Utils.isNotEmpty(category_id)) {
						// Values are form-encoded. Example: "a b" becomes "a+b".
						String categoryIdUTF = URLEncoder.encode(category_id, "UTF-8");
						return getBaseUrl("getservices") + "&category_id=" + categoryIdUTF + URL_EXT;
					} else {
						
						if (Utils.isNotEmpty(break_tree) && break_tree.equalsIgnoreCase("yes") && Utils.isNotEmpty(parent_id)) {
							
							String parentId = "";

							try {
								parentId = URLEncoder.encode(parent_id, "UTF-8");
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							return getBaseUrl("getservices") + "&childrens_of=" + parentId + URL_EXT;
						}
						
						return getBaseUrl("getservices") + URL_EXT;
					}
				} else {
					
					URL_EXT += "&category=" + (categoryName != null ? URLEncoder.encode(categoryName, "UTF-8") : categoryName);
					
					return getBaseUrl("getservices") + URL_EXT;
				}
			} catch (Exception e) {
				
				e.printStackTrace();
			}
			return "EMPTY";
		}
	}
}

/*
 * Shows a list of locations fetched from a REST endpoint, stores them in the local database, and
 * reads that database when there is no network. onCreate captures GPS coordinates, then
 * onCreateContentView wires the listeners and starts a LocationsLoadTask on the URL built by
 * setupRequest. The task parses the JSON off the UI thread, posts the rows to onPrePostExecute on
 * the UI thread, then writes them to the database. Flags shared with the base class (genericLoad,
 * ptrTriggered, loadMore, isDataLoading, haveNet) decide whether a result replaces the list or is
 * appended to it.
 */
package com.zentetix.framework;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.flurry.android.FlurryAgent;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang3.StringUtils;

public final class LocationsListActivity extends ZenteTixListActivity {

	/**
	 * Null means no adapter exists yet; resetParams and onPrePostExecute set it to null so the
	 * next result builds a fresh adapter instead of appending.
	 */
	private LocationsArrayAdapter locationsArrayAdapter;
	
	/**
	 * The first-page load and the next-page load use separate tasks, so starting one does not
	 * cancel the other; each is cancelled before it is replaced and again in onDestroy.
	 */
	private LocationsLoadTask locationsTask;
	private LocationsLoadTask loadMoreTask;
	
	/**
	 * Read once in onCreate and put into every first-page URL; a pull-to-refresh reuses these
	 * values rather than reading the GPS again.
	 */
	private String lati, lngi;

	/**
	 * Needs network; creates the GPSTracker only if it is still null and passes the current
	 * position plus the table name to the map screen. Any exception is printed and the user stays
	 * on the list.
	 */
	private View.OnClickListener mapListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			if (haveNetConnection()) {
				haveNet = true;
				Intent map;
				try {
					if (gps == null) {
						gps = new GPSTracker(getActivity());
					}
					map = new Intent(getActivity(), LocationsOnMapActivity.class);
					map.putExtra("CurLat", gps.getLatitude());
					map.putExtra("CurLng", gps.getLongitude());	
					map.putExtra("table", "app_locations");
					
					// With a category extra the map gets that category; otherwise it gets the
					// adapter's row count, or 0 when no adapter has been built.
					if (in.hasExtra("category")) {
						map.putExtra("category", in.getStringExtra("category"));
					} else {
						map.putExtra("updated_loc", locationsArrayAdapter != null ? locationsArrayAdapter.getCount() : 0);
					}
					
					startActivity(map);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				haveNet = false;
				showOfflineToast3();
			}
		}
	};
	
	private View.OnClickListener changeCategoryListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			showPopup(LocationsListActivity.this);
		}
	};
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The coordinates must be read before onCreateContentView, because that method builds and
		// sends the first request URL.
		gps = new GPSTracker(this);
		lati = gps.getLatitudeString();
		lngi = gps.getLongitudeString();
		onCreateContentView();
		dismissPBar();
	}

	@Override
	public void onCreateContentView() {
		
		try {
			
			row = getRowLayout();

			if (IPConstants.app_settings.containsKey("app_custom_locations_bg")) {
				bgContainer.loadImage(IPConstants.app_settings.get("app_custom_locations_bg"), true, null);
			}
			
			if (wantGPS && mappa != null) {
				mappa.setVisibility(View.VISIBLE);
				mappa.setOnClickListener(mapListener);
			}
			
			if (spinner != null) {
				spinner.setVisibility(View.VISIBLE);
				spinner.setOnClickListener(changeCategoryListener);
			}
			

			// Retry puts the screen back into first-page mode, hides the offline panel, cancels
			// any running main task and starts a new one; a rejected start is swallowed.
			tvRetry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					try {
						genericLoad = true;
						ptrTriggered = false;
						if (offlineBody != null) { offlineBody.setVisibility(View.GONE); }
						if (pBarLayout != null) { showPBar(); }
						if (haveNetConnection()) { haveNet = true; } else { haveNet = false; }
	
						if (locationsTask != null) { locationsTask.cancel(true); }
						locationsTask = new LocationsLoadTask(category_id, genericLoad);
	
						try {
							locationsTask.run(locationsTask.setupRequest());
						} catch (RejectedExecutionException e) { }
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			setTableHeaderTitle("locations");

			mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

					// Update the LastUpdatedLabel
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					// ptrTriggered is set before resetParams so onPrePostExecute replaces the list
					// and skips the push launch. resetParams drops the adapter only when online,
					// so an offline refresh keeps the rows until the task falls back to the
					// database.
					ptrTriggered = true;//Pull to Refresh
					resetParams();
					if (locationsTask != null) {
						locationsTask.cancel(true);
					}
					
					// resetParams has just set genericLoad to false, so for this load the list is
					// replaced only because ptrTriggered is true.
					locationsTask = new LocationsLoadTask(category_id, genericLoad);
					try {
						locationsTask.run(locationsTask.setupRequest());
					} catch (RejectedExecutionException e) {
					}
				}
			});

			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
					
					try {
						// The row id is mapped to a stored unique id; an empty id opens nothing.
						final String uniqueID = getUniqueId(NumberUtils.safeLongToInt(id));
						if (StringUtils.isNotEmpty(uniqueID)) {
							Intent intent = new Intent(getActivity(), LocationDetailActivity.class);
							intent.putExtra("uniqueid", uniqueID);
							intent.putExtra("adMap", adMap);
							startActivity(intent);
							// Slot 2 of adBools decides whether an ad is requested after the
							// detail screen opens, with a 2000 ms argument.
							if (adBools[2]) { if (mManager != null) { mManager.requestAdAndShow(2000L); } }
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
				public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {

					// When every row fits on screen there is nothing more to scroll to, so the
					// footer is hidden.
					if (visibleItemCount == totalItemCount) {
						tableFooter.setVisibility(View.GONE);
					}

					// True when at least one row lies below the visible window. Example: first 0,
					// visible 5, total 10 gives 6 <= 10, true; first 5 gives 11 <= 10, false.
					boolean loadMore = firstVisibleItem + 1 + visibleItemCount <= totalItemCount;

					// isDataLoading stops a second page request while one is running, and the idle
					// check means a page load starts only during an actual scroll.
					if (loadMore && !isDataLoading && mCurrentScrollState != SCROLL_STATE_IDLE) {

						genericLoad = false;

						try {
							if (LocationsListActivity.this.loadMore && haveNetConnection()) {
								haveNet = true;

								try {
									final Calendar cal = Calendar.getInstance(getApplication().getResources().getConfiguration().locale);
									tvFooterDate.setText(TimeDateUtils.formatWithLocale2(cal.getTime()));
									// "EOF" (any case) or an empty URL means there are no further
									// pages, so only the footer date is updated.
									if (Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF")) {
										// The flag is set before the task starts. It is cleared
										// either here when the start is rejected or at the end of
										// onPrePostExecute.
										isDataLoading = true;
										if (loadMoreTask != null) { loadMoreTask.cancel(true); }
										loadMoreTask = new LocationsLoadTask(category_id, genericLoad);
										try {
											loadMoreTask.run(nextDataUrl);
										} catch (RejectedExecutionException e) {
											isDataLoading = false;
										}
									}
									tableFooter.setVisibility(View.VISIBLE);
								} catch (RejectedExecutionException e) {
									tableFooter.setVisibility(View.GONE);
								} catch (Exception e) {
									tableFooter.setVisibility(View.GONE);
								}

							} else {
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
				public void onScrollStateChanged(final AbsListView view, final int scrollState) {
					// Recorded so onScroll can ignore callbacks that arrive while the list is
					// idle.
					mCurrentScrollState = scrollState;
				}
			});

			// start async task
			genericLoad = true;
			// First load: both tasks are cancelled so a result from an earlier run cannot land in
			// the new list.
			ptrTriggered = false;

			if (locationsTask != null) {
				locationsTask.cancel(true);
			}

			if (loadMoreTask != null) {
				loadMoreTask.cancel(true);
			}

			// Network loading depends on the haveNet state already held by the activity; otherwise
			// rows come straight from the database.
			if (haveNet && genericLoad && !isDataLoading) {
				haveNet = true;
				// The list stays hidden until onPrePostExecute or the error handling makes it
				// visible.
				mListView.setVisibility(View.GONE);
				locationsTask = new LocationsLoadTask(category_id, genericLoad);
				try {
					locationsTask.run(locationsTask.setupRequest());
				} catch (RejectedExecutionException e) {}

			} else {
				offlineListView();
			}

		} catch (final NumberFormatException e) {
			e.printStackTrace();
		} catch (final Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		
		// Back stops GPS updates when GPS is in use and then takes the default back handling; Home
		// stops GPS and consumes the key.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			if (wantGPS) {
				try {
					gps.setCanGetLocation(false);
					gps.stopUsingGPS();
				} catch (Exception e) {}
			}
			return super.onKeyDown(keyCode, event);
		}

		if ((keyCode == KeyEvent.KEYCODE_HOME) && (event.getRepeatCount() == 0)) {
			if (wantGPS) {
				try {
					gps.setCanGetLocation(false);
					gps.stopUsingGPS();
				} catch (Exception e) {}
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void resetParams() {
		// Clears the paging flags. The adapter is discarded only with a connection. An offset
		// above 1 in rowSpace is scrolled back and zeroed, and the emptied nextDataUrl blocks page
		// loads until a new response sets it.
		genericLoad = false;
		loadMore = false;
		if (locationsArrayAdapter != null && haveNetConnection()) {
			haveNet = true;
			locationsArrayAdapter.clear();
			locationsArrayAdapter = null;
		} else {
			haveNet = false;
		}
		
		if (rowSpace > 1) {
			mListView.scrollBy(0, rowSpace);
			rowSpace = 0;
		}
		removePushExtras();
		nextDataUrl = "";
	}

	@Override
	public Activity getActivity() {

		// When launched with fromParent "YES" (any case), the hosting TabGroupActivity is returned
		// so intents start from the tab group; otherwise the stored activity is returned.
		if ((getIntent() != null) && getIntent().hasExtra("fromParent") && getIntent().getStringExtra("fromParent").equalsIgnoreCase("YES")) {
			return (TabGroupActivity) getParent();
		} else {
			return activity;
		}

	}

	@Override
	public void offlineListView() {
		haveNet = false;
		final Cursor c;
		
		// Query choice: a one-tier setup filters by category name, where the "all categories"
		// label is turned into an empty name; otherwise it filters by category id if one is set,
		// else it loads every location.
		if (isOneTier && Utils.isNotEmpty(categoryName)) {
			if (categoryName.equalsIgnoreCase(getString(R.string.all_categories))) {
				categoryName = "";
			}
			c = mDatabaseHelper.getLocationsFilteredByCategoryName(categoryName);
		} else if (Utils.isNotEmpty(category_id)) {
			c = mDatabaseHelper.getLocationsFilteredByCategoryId(category_id);
		} else {
			c = mDatabaseHelper.getLocations();
		}
		
		if (c.getCount() > 0) {
			offlineBody.setVisibility(View.GONE);
			mOfflineDataSet = converter(c);
			// The adapter is built with haveNet set to false just above, so rows come from the
			// cache.
			locationsArrayAdapter = new LocationsArrayAdapter(getActivity(), row, mOfflineDataSet, wantGPS, haveNet, gps);
			mListView.setAdapter(locationsArrayAdapter);

			if (tableFooter.getVisibility() == View.GONE && !loadMore) {
				try {
					mListView.removeFooterView(tableFooter);
				} catch (Exception e) { }
			}
			mListView.setVisibility(View.VISIBLE);
			// The offline toast is shown only when the user pulled to refresh, not on the first
			// load.
			if (ptrTriggered) { 
				showOfflineToast();
			}
		} else {
			// An empty cache with a live connection shows "nodata"; without a connection it shows
			// "nonet".
			if (haveNetConnection()) {
				handleExceptions(mListView, offlineBody, pBarLayout, "nodata");
			} else {
				handleExceptions(mListView, offlineBody, pBarLayout, "nonet");
			}
		}
		// These steps run on both branches, so the progress bar and the pull-to-refresh spinner
		// always stop.
		dismissPBar();
		Utils.manageCursor(c);
		mPullRefreshListView.onRefreshComplete();
	}
	
	@Override
	public void populateListView(final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Utils.registerFlurryAgent(this);
	}

	@Override
	public int getRowLayout() {
		return R.layout.locations_list_row;
	}

	@Override
	public void setVariablesForDataSets() {
	}

	/**
	 * Keeps the category id it was created with, so later changes to the activity's field do not
	 * affect a request that is already running; every other flag is read from the activity when
	 * the result arrives.
	 */
	private class LocationsLoadTask extends AsyncTask {
		private String category_id = "";

		LocationsLoadTask(final String categoryId, final boolean genericLoad) {
			super(getActivity(), false);
			category_id = categoryId;
		}

		@Override
		protected Void doInBackground(final String... urls) {
			// Only the first URL passed to run is used.
			Log("URL CALLED: " + urls[0]);
			try {
				if (haveNetConnection()) {
					// The UI update is posted to the main thread and the database writes then run
					// on this background thread; rows listed in mDeleteSet are removed afterwards.
					final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = parseJSON(queryRESTurl(getActivity(), urls[0],
							offlineBody, pBarLayout));
					runOnUiThread(new Runnable() {
						public void run() {
							LocationsLoadTask.this.onPrePostExecute(mDataSet);
						}
					});
					mDatabaseHelper.createOrUpdate(mDataSet, null, "app_locations", "NO");
					mDatabaseHelper.deleteData(mDeleteSet, "app_locations");
				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							dismissProgressDialog(mProgressDialog);
							offlineListView();
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void unusedresult) {
			super.onPostExecute(unusedresult);
		}

		@Override
		public void onPrePostExecute(final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {

			try {
				// A null result skips the adapter work but still reaches the "nodata" handling
				// below.
				if (result != null) {
					// A pull-to-refresh or first load replaces the whole list. Otherwise (a next
					// page) the rows are appended, the last page too.
					if ((ptrTriggered || genericLoad) && locationsArrayAdapter != null) {
						locationsArrayAdapter.clear();
						locationsArrayAdapter = null;
					}

					if (locationsArrayAdapter == null) {
						locationsArrayAdapter = new LocationsArrayAdapter(getActivity(), row, result, wantGPS, haveNet, gps);
					} else {
						for (ConcurrentHashMap<String, String> item : result) {
							locationsArrayAdapter.add(item);
						}
					}

					if (genericLoad) {
						offlineBody.setVisibility(View.GONE);
						if (wantGPS && mappa != null) {
							mappa.setVisibility(View.VISIBLE);
							mappa.setOnClickListener(mapListener);
						}
					}

					mListView.setAdapter(locationsArrayAdapter);

					if (loadMore) {
						// After a page is appended the selection is moved back nine rows. Example:
						// 30 rows selects row 21.
						mListView.setSelection((locationsArrayAdapter.getCount() - 9));
					}
					
					// On the last page the selection moves to the second-to-last row.
					if (nextDataUrl.equalsIgnoreCase("EOF")) {
						mListView.setSelection((locationsArrayAdapter.getCount() - 2));
					}

					if (!loadMore) {
						tableFooter.setVisibility(View.GONE);
						if (genericLoad) {
							mListView.setSelection(0);
						}
					}
				}
				dismissPBar();
				mPullRefreshListView.onRefreshComplete();

				// The footer is removed only when it is hidden and no paging is pending.
				if (tableFooter.getVisibility() == View.GONE && !loadMore) {
					try {
						mListView.removeFooterView(tableFooter);
					} catch (Exception e) { }
				}

				if (result == null || result.size() == 0) {
					handleExceptions(mListView, offlineBody, pBarLayout, "nodata");
				} else {
					mListView.setVisibility(View.VISIBLE);
				}

				// The push-driven detail launch is skipped on pull-to-refresh and happens on other
				// loads.
				if (!ptrTriggered) {
					startActivityByPush(ClassUtils.getActivityPath("LocationDetailActivity"));
				}

			} catch (Exception e) {
				e.printStackTrace();
				isDataLoading = false;
				dismissProgressDialog(mProgressDialog);
			}
			// Runs after both the normal path and the catch block, so isDataLoading is always
			// released and scrolling can request the next page.
			dismissProgressDialog(mProgressDialog);
			isDataLoading = false;
		}

		@Override
		public String setupRequest() {
			
			try {
				final String has_distance;
				// has_distance defaults to "no"; lat and lng are appended whatever value it holds.
				if (Utils.isNotEmpty(in.getStringExtra("has_distance"))) {
					has_distance = in.getStringExtra("has_distance");
				} else {
					has_distance = "no";
				}
	
				String firstLat = "";
				String firstLng = "";
				String URL = "";
				
				if (has_distance.equalsIgnoreCase("yes")) {
					firstLat = "&lat=" + URLEncoder.encode(lati + "", "UTF-8");
					firstLng = "&lng=" + URLEncoder.encode(lngi + "", "UTF-8");
				} else {
					firstLat = "&lat=" + URLEncoder.encode(lati + "", "UTF-8");
					firstLng = "&lng=" + URLEncoder.encode(lngi + "", "UTF-8");
				}
	
				// Example with category id "12": base URL + "&category_id=12&lat=…&lng=…". With
				// break_tree "yes" and a parent id the URL uses childrens_of instead; one-tier
				// setups append the encoded category name after lng.
				if (isOneTier == false) {
					if (Utils.isNotEmpty(this.category_id)) {
						final String categoryIdUTF = URLEncoder.encode(this.category_id, "UTF-8");
						URL = getBaseUrl("getlocations") + "&category_id=" + categoryIdUTF + firstLat + firstLng;
					} else if (Utils.isNotEmpty(break_tree) && break_tree.equalsIgnoreCase("yes") && Utils.isNotEmpty(parent_id)) {
						String ptc = "";
						try {
							ptc = URLEncoder.encode(parent_id, "UTF-8");
						} catch (final UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						URL = getBaseUrl("getlocations") + "&childrens_of=" + ptc + firstLat + firstLng;
					} else {
						URL = getBaseUrl("getlocations") + firstLat + firstLng;
					}
				} else {
					firstLng += "&category=" + URLEncoder.encode(categoryName, "UTF-8");
					URL = getBaseUrl("getlocations") + firstLat + firstLng;
				}
				return URL;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// Reached only if URL encoding throws; Java requires every platform to support UTF-8.
			return "EMPTY";
		}
	}
	
	@Override
	protected void onDestroy() {
		// Both tasks are cancelled before the activity tears down so neither posts results to
		// destroyed views.
		if (locationsTask != null) { locationsTask.cancel(true); }
		if (loadMoreTask != null) { loadMoreTask.cancel(true); }
		super.onDestroy();
	}
	

	
	/**
	 * The category popup is filled from the stored category cursor. On dismiss the chosen name
	 * ("all categories" becomes empty) filters the local database only, with no network request;
	 * if the conversion returns null, the previous mOnlineDataSet is shown again.
	 */
	private void showPopup(final LocationsListActivity ctx) {

		if (ctx != null) {
			
			try {
				Cursor cursor = DBHelperExtended.getLocationsCategory(mDatabaseHelper);
				window = new CategoryPopup(ctx, cursor);
				window.setOnDismissListener(new PopupWindow.OnDismissListener() { 
					@Override
					public void onDismiss() {
						if (window != null) {
							
							try {
								String category_name = window.getCategory();

								if (Utils.isNotEmpty(category_name)) {
									if (category_name.equalsIgnoreCase(getString(R.string.all_categories))) {
										category_name = "";
									}
									final Cursor c = mDatabaseHelper.getLocationsFilteredByCategoryName(category_name);
									CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mOfflineData = converter(c);
									if (mOfflineData != null) {
										mOnlineDataSet = mOfflineData;
									}
									locationsArrayAdapter = new LocationsArrayAdapter(getActivity(), row, mOnlineDataSet, wantGPS, haveNet, gps);
									mListView.setAdapter(locationsArrayAdapter);
									Utils.manageCursor(c);
								}

							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
				
				Utils.manageCursor(cursor);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}

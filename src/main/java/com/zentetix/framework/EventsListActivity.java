/*
 * Shows a pull-to-refresh list of events loaded from a REST endpoint, and falls back to events
 * cached in the local database when there is no network. onCreateContentView wires the retry,
 * refresh, item-click and scroll listeners and then starts the first load. Each load runs an
 * EventsRestAsyncTask: its doInBackground fetches and parses JSON, hands the rows to
 * onPrePostExecute on the UI thread, and then writes them to the database. Inherited flags
 * (genericLoad, ptrTriggered, loadMore, isDataLoading, haveNet) decide whether a result replaces
 * or extends the adapter. Paging follows nextDataUrl, and an empty value or "EOF" stops it.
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

import com.flurry.android.FlurryAgent;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang3.StringUtils;

public final class EventsListActivity extends ZenteTixListActivity {
	private EventsArrayAdapter mEventsArrayAdapter;
	private String request_type = null;
	private EventsRestAsyncTask eventAsyncTask;
	private EventsRestAsyncTask loadMoreTask;
	private String location_id = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onCreateContentView();
		dismissPBar();
	}
	
	@Override
	public void onCreateContentView() {
		try {
			row = getRowLayout();
			// The custom background is loaded only when the app settings contain that key;
			// otherwise the layout's default stays.
			if (IPConstants.app_settings.containsKey("app_custom_events_bg")) bgContainer.loadImage(IPConstants.app_settings.get("app_custom_events_bg"), true, null);
			// An intent already held in `in` is kept, and getIntent is used only when none is set.
			if (in == null) in = getIntent();

			// Retry checks the network again and treats the load as a first-page load. It cancels
			// any running first-page task so two responses cannot both fill the list.
			tvRetry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					haveNet = haveNetConnection();
					genericLoad = true;
					ptrTriggered = false;
					if (offlineBody != null) offlineBody.setVisibility(View.GONE);
					if (pBarLayout != null) showPBar();
					if (eventAsyncTask != null) eventAsyncTask.cancel(true);
					eventAsyncTask = new EventsRestAsyncTask(category_id, genericLoad);
					eventAsyncTask.run(eventAsyncTask.setupRequest()); 
				}
			}); 

			setTableHeaderTitle("events");
			mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					String mLastUpdated = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(mLastUpdated);
					ptrTriggered = true;
					// resetParams clears genericLoad and loadMore. ptrTriggered makes
					// onPrePostExecute replace the adapter instead of appending to it.
					resetParams();
					if (eventAsyncTask != null) eventAsyncTask.cancel(true);
					eventAsyncTask = new EventsRestAsyncTask(category_id, genericLoad);
					eventAsyncTask.run(eventAsyncTask.setupRequest()); 
				}
			});

			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, final int position, final long id) {
					try {
						// getUniqueId may throw ItemNotFoundException, which is caught below. An
						// empty id opens nothing.
						String uniqueID = getUniqueId(NumberUtils.safeLongToInt(id));
						if (StringUtils.isNotEmpty(uniqueID)) {
							Intent intent = new Intent(getActivity(), EventDetailActivity.class);
							intent.putExtra("uniqueid", uniqueID);
							intent.putExtra("adMap", adMap);
							startActivity(intent);
							// The ad request runs only when the third ad flag is set and an ad
							// manager exists, after the detail screen has been started.
							if (adBools[2] && mManager != null) {
								mManager.requestAdAndShow(2000);
							}
						}
					} catch (ItemNotFoundException e) {
						e.printStackTrace();
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			});

			mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					mCurrentScrollState = scrollState;
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// This is true once the final row is on screen. For example, first 10, visible
					// 8, total 18 gives 19 > 18, which is true; with total 20 it gives 19 > 20,
					// which is false.
					boolean loadMore = firstVisibleItem + 1 + visibleItemCount > totalItemCount;
					if  (visibleItemCount == totalItemCount) tableFooter.setVisibility(View.GONE);
					// Requiring a non-idle scroll state means layout passes alone do not start a
					// page request, and isDataLoading blocks a second request while one runs.
					if (loadMore && !isDataLoading && mCurrentScrollState != SCROLL_STATE_IDLE) {
						// A false genericLoad makes onPrePostExecute append the page to the
						// existing adapter.
						genericLoad = false;
						try {
							// This reads the activity's loadMore field, not the local variable of
							// the same name above.
							if (EventsListActivity.this.loadMore && haveNetConnection()) {
								haveNet = true;
								try {
									Calendar cal = Calendar.getInstance(getApplicationContext().getResources().getConfiguration().locale);
									tvFooterDate.setText(TimeDateUtils.formatWithLocale2(cal.getTime()));
									if (Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF")) {
										// Set before the task starts so that later onScroll calls
										// do not start duplicates. onPrePostExecute clears it on
										// every path, or the catch below if the task cannot start.
										isDataLoading = true;
										if (loadMoreTask != null) loadMoreTask.cancel(true);
										loadMoreTask = new EventsRestAsyncTask(category_id, genericLoad);
										loadMoreTask.run(nextDataUrl); 
									}
									tableFooter.setVisibility(View.VISIBLE);
								} catch (RejectedExecutionException e) {
									isDataLoading = false;
									tableFooter.setVisibility(View.GONE);
								} catch (Exception e) {
									isDataLoading = false;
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
			});

			genericLoad = true;
			ptrTriggered = false;
			// Any tasks left over from an earlier call are cancelled before the first page is
			// requested.
			if (eventAsyncTask != null) eventAsyncTask.cancel(true);
			if (loadMoreTask != null) loadMoreTask.cancel(true);
			if (haveNet && genericLoad && !isDataLoading) {
				haveNet = true;
				// The list stays hidden until onPrePostExecute receives rows and shows it.
				mListView.setVisibility(View.GONE);
				eventAsyncTask = new EventsRestAsyncTask(category_id, genericLoad);
				eventAsyncTask.run(eventAsyncTask.setupRequest()); 
			} else {
				offlineListView();
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void resetParams() {
		genericLoad = false;
		loadMore = false;
		if (mEventsArrayAdapter != null && haveNetConnection()) {
			haveNet = true;
			mEventsArrayAdapter.clear();
			mEventsArrayAdapter = null;
		} else {
			haveNet = haveNetConnection();
		}
		removePushExtras();
		nextDataUrl = "";
	}
	
	@Override
	public void offlineListView() {
		// Chooses one of four cached queries. The location filter applies when the intent carries
		// a location_id. The category filter applies only when the intent has "category" and
		// category_id is non-empty; otherwise "" is passed.
		Cursor c = null;
		try {
			haveNet = false;
			c = null;
			location_id = in.getStringExtra("location_id");
			if (Utils.isNotEmpty(location_id)) {
				if (in.hasExtra("category") && Utils.isNotEmpty(category_id)) {
					c = mDatabaseHelper.getFilteredEvents(category_id, location_id); 
				} else {
					c = mDatabaseHelper.getFilteredEvents("", location_id); 
				}
			} else {
				if (in.hasExtra("category") && Utils.isNotEmpty(category_id)) {
					c = mDatabaseHelper.getFilteredEvents(category_id);
				} else {
					c = mDatabaseHelper.getFilteredEvents("");
				}
			}

			if (c.getCount() > 0) {
				offlineBody.setVisibility(View.GONE);
				mOfflineDataSet = converter(c);
				mEventsArrayAdapter = new EventsArrayAdapter(getActivity(), row, converter(c), wantGPS, haveNet, gps, "");
				mListView.setAdapter(mEventsArrayAdapter);

				// The footer is removed when it is hidden and no further page is expected.
				if (tableFooter.getVisibility() == View.GONE && !loadMore) {
					try { mListView.removeFooterView(tableFooter); } catch (Exception e) { e.printStackTrace(); }
				}

				mListView.setVisibility(View.VISIBLE);
				// The offline toast appears only for a pull-to-refresh, not for the first load.
				if (ptrTriggered) showOfflineToast();
			} else {
				if (haveNetConnection()) {
					handleExceptions(mListView, offlineBody, pBarLayout, "nodata");
				} else {
					handleExceptions(mListView, offlineBody, pBarLayout, "nonet");
				}
			}
		} catch (Exception e) {
			// Any failure in the query or the binding shows the no-data state.
			handleExceptions(mListView, offlineBody, pBarLayout, "nodata");
			e.printStackTrace();
		}
		// The cursor goes to Utils.manageCursor on every path, and the progress bar and the
		// refresh spinner are always ended.
		Utils.manageCursor(c);
		dismissPBar();
		mPullRefreshListView.onRefreshComplete();
	}
	
	@Override
	public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {
		// Intentionally empty: this activity fills its list through EventsRestAsyncTask and
		// offlineListView.
		return;
	}

	@Override
	public void setVariablesForDataSets() {
		return;
	}

	@Override
	public int getRowLayout() {
		return R.layout.events_list_row2;
	}

	@Override
	protected void onDestroy() {
		// Both the first-page task and the paging task are cancelled before teardown.
		if (eventAsyncTask != null) eventAsyncTask.cancel(true);
		if (loadMoreTask != null) loadMoreTask.cancel(true);
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		// Ends the Flurry session that onStart registers.
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Utils.registerFlurryAgent(this);
	}

	/**
	 * categoryName is used only by setupRequest to build the category query.
	 */
	private class EventsRestAsyncTask extends AsyncTask {
		String categoryName = "";

		EventsRestAsyncTask(String categoryName, boolean genericLoad) {
			super(EventsListActivity.this.getActivity(), false);
			this.categoryName = categoryName;
		}

		@Override
		protected Void doInBackground(String... urls) {
			Log("URL CALLED: " + urls[0]);
			try {
				if (haveNet) {
					// Parsing runs on the background thread and the UI update is posted to the UI
					// thread. The database write follows, so rows can appear before they are
					// stored.
					final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = parseJSON(queryRESTurl(getActivity(), urls[0], offlineBody, pBarLayout));
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onPrePostExecute(mDataSet);		
						}
					});
					mDatabaseHelper.createOrUpdate(mDataSet, null, "app_events", "NO"); 
					mDatabaseHelper.deleteData(mDeleteSet, "app_events");
				} else {
					// With no network, no request is made and the cached events are shown instead.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							offlineListView();
						}
					});
				}
			} catch (Exception e){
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
			try {
				if (result != null) {
					if ((ptrTriggered || genericLoad) && mEventsArrayAdapter != null) {
						mEventsArrayAdapter.clear();
						mEventsArrayAdapter = null;
					}
					if (mEventsArrayAdapter == null) {
						mEventsArrayAdapter = new EventsArrayAdapter(getActivity(), row, result, wantGPS, haveNet, gps, "");
					} else {
						for (ConcurrentHashMap<String, String> item : result){ mEventsArrayAdapter.add(item); }
					}
										
					if (genericLoad) offlineBody.setVisibility(View.GONE);
					mListView.setAdapter(mEventsArrayAdapter);
										
					// After a page is appended, the selection moves to nine rows before the end.
					// On the last page it jumps to the final row.
					if (loadMore) mListView.setSelection(mEventsArrayAdapter.getCount() - 9);
					if (nextDataUrl.equalsIgnoreCase("EOF")) mListView.setSelection(mEventsArrayAdapter.getCount() - 1);
					
					// When not paging, the footer is hidden, and first-page loads return to the
					// top.
					if (!loadMore) {
						tableFooter.setVisibility(View.GONE);
						if (genericLoad) mListView.setSelection(0);
					}
				}

				mPullRefreshListView.onRefreshComplete();
				dismissPBar();
	
				if (tableFooter.getVisibility() == View.GONE && !loadMore) {
					try { mListView.removeFooterView(tableFooter); } catch (Exception e) {}
				}
				
				// A null or empty result shows the no-data view instead of the list.
				if (result == null || result.size() == 0) {
					handleExceptions(mListView, offlineBody, pBarLayout, "nodata");
				} else {
					mListView.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
				isDataLoading = false;
				dismissProgressDialog(mProgressDialog);
			}
			dismissProgressDialog(mProgressDialog);
			// isDataLoading is cleared on every path, including after an exception, so scrolling
			// can request the next page.
			isDataLoading = false;
		}

		@Override
		public String setupRequest() {
			String nextUrl = "";
			if (in.getBooleanExtra("isInternalLink", false)) {
				location_id = in.getStringExtra("location_id");
				nextUrl = getBaseUrl("getevents") + "&date=" + TimeDateUtils.getDateToday() + "&request_type=" + request_type + "&location_id=" + location_id;
			} else if (in.hasExtra("category") && categoryName != null && categoryName.trim().length() != 0){
				String categoryUTF = "";
				try { categoryUTF = URLEncoder.encode(categoryName, "UTF-8"); } catch (UnsupportedEncodingException e2) { e2.printStackTrace(); }
				nextUrl = getBaseUrl("getevents") + "&request_type=" + request_type + "&category=" + categoryUTF;
			} else {
				nextUrl = getBaseUrl("getevents") + "&request_type=" + request_type;
			}
			return nextUrl;
		}
	}
}

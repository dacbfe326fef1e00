/*
 * Shows a list of staff records loaded page by page from a REST endpoint, with pull-to-refresh, a
 * retry button, and a category popup. When there is no connection or a request fails, it falls
 * back to staff rows stored in the local database. First-page loads (start, retry, refresh) run in
 * staffsTask and next-page loads run in loadMoreTask. Results on the UI thread are applied only if
 * they come from whichever task is currently stored in one of those fields. The shared flags
 * genericLoad, ptrTriggered, loadMore and isDataLoading decide whether a result replaces the
 * adapter or is appended to it.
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

public final class StaffsListActivity extends ZenteTixListActivity {
	/**
	 * Replaced on a first-page or refresh result and appended to on a next-page result.
	 * resetParams sets it to null so the next result builds a fresh adapter.
	 */
	private StaffsArrayAdapter staffArrayAdapter;
	/**
	 * Each load task is cancelled before its field is reassigned, and isLatestTask compares
	 * against both fields to drop results from superseded tasks.
	 */
	private StaffsRestAsyncTask staffsTask;
	private StaffsRestAsyncTask loadMoreTask;
	
	private View.OnClickListener changeCategoryListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			showPopup(StaffsListActivity.this);	
		}
	};
	
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onCreateContentView();
	}
	
	@Override
	public void onCreateContentView() {
		try {
			// The row layout id must be set before any adapter is built, because both the online
			// and offline paths pass row to StaffsArrayAdapter.
			row = getRowLayout();

			if (IPConstants.app_settings.containsKey("app_custom_staff_bg")) {
				bgContainer.loadImage(IPConstants.app_settings.get("app_custom_staff_bg"), true, null);
			}

			if (wantGPS) {
				if (mappa != null) {
					mappa.setVisibility(View.VISIBLE);
					mappa.setOnClickListener(mapListener);
				}
			}
			
			if (spinner != null) {
				spinner.setVisibility(View.VISIBLE);
				spinner.setOnClickListener(changeCategoryListener);
			}

			// Retry does nothing until a connection is present. It then returns to a first-page
			// load, hides the offline panel, shows progress and replaces any running first-page
			// task.
			tvRetry.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			        try {
			        	haveNet = haveNetConnection() ? true : false;
			            if (haveNet) {
				        	genericLoad = true;
				            ptrTriggered = false;
				            if (offlineBody != null) {
				                offlineBody.setVisibility(View.GONE);
				            }
				            if (pBarLayout != null) {
				                showPBar();
				            }
				            
				            if (staffsTask != null) {
				                staffsTask.cancel(true);
				            }
				            staffsTask = new StaffsRestAsyncTask(category_id, genericLoad);
							staffsTask.run(staffsTask.setupRequest());
			            }
			        } catch (final Exception e) {
			            e.printStackTrace();
			        }
			    }
			});
			
			setTableHeaderTitle("staffs");
			
			// Pull-to-refresh stamps the label with the current time and sets ptrTriggered, so the
			// result replaces the adapter and the offline fallback shows its toast. resetParams
			// runs before the new first-page request.
			mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
					try {
						final String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
						ptrTriggered = true;
						resetParams();
						if (staffsTask != null) {
							staffsTask.cancel(true);
						}
						staffsTask = new StaffsRestAsyncTask(category_id, genericLoad);
						staffsTask.run(staffsTask.setupRequest());
					} catch (final Exception e) {
						e.printStackTrace();
					}
				}
			});

			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(final AdapterView<?> adapterView, final View view, int position, long id) {
					try {
						// The row id is narrowed to int to look up the record's unique id. Nothing
						// opens when the lookup gives an empty id.
						String uniqueID = getUniqueId(NumberUtils.safeLongToInt(id));
						if (StringUtils.isNotEmpty(uniqueID)) {
							Intent intent = new Intent(getActivity(), StaffDetailActivity.class);
							intent.putExtra("uniqueid", uniqueID);
							intent.putExtra("adMap", adMap);
							startActivity(intent);
							// The ad request is made only after the detail screen has been
							// started, and only when adBools[2] is set.
							if (adBools[2] && mManager != null) {
								mManager.requestAdAndShow(2000);
							}
						}
					} catch (ItemNotFoundException e) {
						e.printStackTrace();
					} catch (final Exception e) {
						e.printStackTrace();
					}
				}
			});
			mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// True only when the last item is on screen. For example, first 10, visible 5
					// and total 15 gives 16 > 15, so it is true; a total of 16 gives 16 > 16, so
					// it is false.
					boolean loadMore = firstVisibleItem + 1 + visibleItemCount > totalItemCount;
					if (visibleItemCount == totalItemCount) {
						tableFooter.setVisibility(View.GONE);
					}
					// Fires only while the list is being scrolled (per the state saved in
					// onScrollStateChanged) and no page is in flight, so layout-driven onScroll
					// calls don't start requests.
					if (loadMore && !isDataLoading && mCurrentScrollState != SCROLL_STATE_IDLE) {
						// Clearing genericLoad makes onPrePostExecute append the page instead of
						// replacing the adapter.
						genericLoad = false;
						try {
							// Uses the activity's loadMore field, not the local flag above, so
							// paging also needs that field set.
							if (StaffsListActivity.this.loadMore && haveNetConnection()) {
								haveNet = true;
								try {
									Calendar cal = Calendar.getInstance(getApplication().getResources().getConfiguration().locale);
									tvFooterDate.setText(TimeDateUtils.formatWithLocale2(cal.getTime()));
									// An empty nextDataUrl or "EOF" means there is no further
									// page. isDataLoading is set before the request and cleared in
									// onPrePostExecute or in the handlers below, which blocks
									// duplicate requests while scrolling.
									if (Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF")) {
										isDataLoading = true;
										if (loadMoreTask != null) {
											loadMoreTask.cancel(true);
										}
										loadMoreTask = new StaffsRestAsyncTask(category_id, genericLoad);
										// Next pages use the server-supplied URL as is, rather
										// than setupRequest.
										loadMoreTask.run(nextDataUrl);
									}
									
                                    tableFooter.setVisibility(View.VISIBLE);
								} catch (final RejectedExecutionException e) {
									isDataLoading = false;
									tableFooter.setVisibility(View.GONE);
								} catch (final Exception e) {
									isDataLoading = false;
									tableFooter.setVisibility(View.GONE);
								}
							} else {
								haveNet = false;
								tableFooter.setVisibility(View.GONE);
							}
						} catch (final IllegalStateException e) {
							e.printStackTrace();
							tableFooter.setVisibility(View.GONE);
						}
					}
				}

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					mCurrentScrollState = scrollState;
				}
			});
			
			// The initial load is a first-page load, so any task still running is cancelled before
			// a new one starts.
			genericLoad = true;
			ptrTriggered = false;
			if (staffsTask != null) {
				staffsTask.cancel(true);
			}
			if (loadMoreTask != null) {
				loadMoreTask.cancel(true);
			}
			haveNet = haveNetConnection() ? true : false;
			if (haveNet && genericLoad && !isDataLoading) {
				// The list stays hidden until the result arrives; without a connection the stored
				// rows are shown instead.
				mListView.setVisibility(View.GONE);
				staffsTask = new StaffsRestAsyncTask(category_id, genericLoad);
				staffsTask.run(staffsTask.setupRequest());
			} else {
				offlineListView();
			}
		} catch (final NumberFormatException e) {
			e.printStackTrace();
			handleExceptions(mListView, offlineBody, pBarLayout, "nodata");
		} catch (final Resources.NotFoundException e) {
			e.printStackTrace();
			handleExceptions(mListView, offlineBody, pBarLayout, "nodata");
		} catch (final Exception e) {
			e.printStackTrace();
			handleExceptions(mListView, offlineBody, pBarLayout, "nodata");
		}
	}

	@Override
	public void resetParams() {
		genericLoad = false;
		loadMore = false;
		if (haveNetConnection()) {
			haveNet = true;
			if (staffArrayAdapter != null) {
				staffArrayAdapter.clear();
				staffArrayAdapter = null;
			}
		} else {
			haveNet = false;
		}
		removePushExtras();
		nextDataUrl = "";
	}

	@Override
	public void offlineListView() {
		haveNet = false;
		Cursor c = mDatabaseHelper.getStaff();
		try {
			if (c.getCount() > 0) {
				offlineBody.setVisibility(View.GONE);
				mOfflineDataSet = converter(c);
				staffArrayAdapter = new StaffsArrayAdapter(getActivity(), row, mOfflineDataSet, wantGPS, haveNet, gps);
				mListView.setAdapter(staffArrayAdapter);
				// The footer is removed only when it is hidden and no further paging is expected.
				// A failed removal is ignored.
				if (tableFooter.getVisibility() == View.GONE && !loadMore) {
					try {
						mListView.removeFooterView(tableFooter);
					} catch (final Exception e) {
					}
				}
				mListView.setVisibility(View.VISIBLE);
				// The offline toast is shown only when the user asked for the refresh.
				if (ptrTriggered) {
					showOfflineToast();
				}
			} else {
				if (haveNetConnection()) {
					handleExceptions(mListView, offlineBody, pBarLayout, "nodata");
				} else {
					handleExceptions(mListView, offlineBody, pBarLayout, "nonet");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			dismissPBar();
			handleExceptions(mListView, offlineBody, pBarLayout, "nonet");
		}
		Utils.manageCursor(c);
		dismissPBar();
        mPullRefreshListView.onRefreshComplete();
	}

	@Override
	public void populateListView(final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {
		//no need to implement for staffs
	}
	
	@Override
	public void setVariablesForDataSets() {
		//no need to implement for staffs
	}

	@Override
	public int getRowLayout() {
		return R.layout.staffs_list_row;
	}
	
	/**
	 * categoryName is read only by the one-tier branch of setupRequest.
	 */
	private class StaffsRestAsyncTask extends AsyncTask {
		String categoryName = StringUtils.EMPTY;
		
		StaffsRestAsyncTask(String categoryName, boolean genericLoad) {
			super(getActivity(),false);
			this.categoryName = categoryName;
		}

		/**
		 * Cancelling may not stop a request already in progress, so posted results check identity
		 * against the stored task fields. After onDestroy nulls those fields, every pending post
		 * is dropped.
		 */
		private boolean isLatestTask() {
			return StaffsRestAsyncTask.this == staffsTask || StaffsRestAsyncTask.this == loadMoreTask;
		}

		@Override
		protected Void doInBackground(String... URL) {
			Log("URL CALLED: " + URL[0]);
			boolean isException = false;
			if (haveNet) {
				try {
					final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = parseJSON(queryRESTurl(getActivity(), URL[0], offlineBody, pBarLayout));
					runOnUiThread(new Runnable() {
						public void run() {
							if (isLatestTask()) {
								onPrePostExecute(mDataSet);
							}
						}
					});	
					mDatabaseHelper.createOrUpdate(mDataSet, null, "app_staffs", "NO");
					mDatabaseHelper.deleteData(mDeleteSet, "app_staffs");
				} catch (Exception e) {
					e.printStackTrace();
					isException = true;
				}
			}
			// Any exception in the block above, including one from the database writes, leads to
			// the stored list being shown, just as having no connection does.
			if (!haveNet || isException) {
				try {
					runOnUiThread(new Runnable() {
						public void run() {
							if (isLatestTask()) {
								offlineListView();
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					handleExceptions(mListView, offlineBody, pBarLayout, "nodata");
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void unusedresult) {
			super.onPostExecute(unusedresult);
		}

		/**
		 * A null result goes to the offline fallback. isDataLoading is cleared and the progress
		 * dialog dismissed at the end on every path, including after an exception.
		 */
		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
			try {
				if (result != null) {
					// A pull-to-refresh or a generic load replaces the adapter. Otherwise (a
					// further page) rows are appended.
					if (ptrTriggered || genericLoad) {
						if (staffArrayAdapter != null) {
							staffArrayAdapter.clear();
							staffArrayAdapter = null;
						}
					}
					if (staffArrayAdapter == null) {
						staffArrayAdapter = new StaffsArrayAdapter(getActivity(), row, result, wantGPS, haveNet, gps);
					} else {
						for (ConcurrentHashMap<String, String> item : result) {
							staffArrayAdapter.add(item);
						}
					}
					if (genericLoad) {
						offlineBody.setVisibility(View.GONE);
					}
					mListView.setAdapter(staffArrayAdapter);
					if (loadMore) {
						// Keeps the view near the newly added rows: with 30 rows, the selection
						// moves to row 21.
						mListView.setSelection(staffArrayAdapter.getCount() - 9);
					}
					// Once the server reports "EOF", the list jumps to its last row.
					if (nextDataUrl.equalsIgnoreCase("EOF")) {
						mListView.setSelection(staffArrayAdapter.getCount() - 1);
					}
					// When not paging, the footer is hidden, and a first-page load returns to the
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
					} catch (Exception e) {
					}
				}
				// An empty result shows the "nodata" state instead of the list. A null result is
				// left to the offline fallback above.
				if (result != null && result.size() > 0) {
					mListView.setVisibility(View.VISIBLE);
				} else if (result != null) {
					handleExceptions(mListView, offlineBody, pBarLayout, "nodata");
				}
			} catch (final Exception e) {
				e.printStackTrace();
				isDataLoading = false;
				dismissProgressDialog(mProgressDialog);
			}
			dismissProgressDialog(mProgressDialog);
			isDataLoading = false;
		} // end onPrePostExecute
		
		@Override
		public String setupRequest() {
			String URL = "EMPTY";
			try {
				String URL_EXT = "";
				String categoryIdUTF;
				double lat = 0d;
				double lng = 0d;
				if (Utils.isNotEmpty(in.getStringExtra("has_distance")) && in.getStringExtra("has_distance").equalsIgnoreCase("yes")) {
					lat = gps.getLatitude();
					lng = gps.getLongitude();
				}
				URL_EXT += "&lat=" + lat + "&lng=" + lng;
				if (!isOneTier) {
					if (Utils.isNotEmpty(category_id)) {
						categoryIdUTF = URLEncoder.encode(category_id, "UTF-8");
						URL = new StringBuilder(String.valueOf(getBaseUrl("getstaff"))).append("&category_id=").append(categoryIdUTF).append(URL_EXT).toString();
					} else if ((Utils.isNotEmpty(break_tree) && break_tree.equalsIgnoreCase("yes")) && Utils.isNotEmpty(parent_id)) {
						String list_format = "";
						try {
							list_format = URLEncoder.encode(parent_id, "UTF-8");
						} catch (Exception e) {
							e.printStackTrace();
						}
						URL = new StringBuilder(String.valueOf(getBaseUrl("getstaff"))).append("&childrens_of=").append(list_format).append(URL_EXT).toString();
					} else {
						// else download ALL
						URL = new StringBuilder(String.valueOf(getBaseUrl("getstaff"))).append(URL_EXT).toString();
					}
				} else {
					URL_EXT += "&category=" + URLEncoder.encode(String.valueOf(categoryName), "UTF-8");
					URL = new StringBuilder(String.valueOf(getBaseUrl("getstaff"))).append(URL_EXT).toString();
				}
			} catch (Exception e) {
				e.printStackTrace();
				try {
					URL = "EMPTY";
				} catch (Exception ee) {
					ee.printStackTrace();
				}
			}
			return URL;
		}
	}

	@Override
	public float getDensity() {
		return getActivity().getApplication().getResources().getDisplayMetrics().density;
	}

	@Override
	protected void onDestroy() {
		if (staffsTask != null) {
			staffsTask.cancel(true);
		}
		if (loadMoreTask != null) {
			loadMoreTask.cancel(true);
		}
		staffsTask = null;
		loadMoreTask = null;
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		// Ends the analytics session that onStart begins, so the two calls stay paired.
		FlurryAgent.onEndSession(this);
		super.onStop();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Utils.registerFlurryAgent(this);
	}
	
	/**
	 * Builds the category popup from the local categories cursor. On dismiss, the chosen name
	 * filters staff rows from the local database rather than the network, and the "all categories"
	 * label becomes an empty filter.
	 */
	private void showPopup(final StaffsListActivity ctx) {  	
    	if (ctx != null) {
    		try {
				Cursor cursor = mDatabaseHelper.getStaffsCategory();

	    		window = new CategoryPopup(ctx, cursor);
	    		window.setOnDismissListener(new PopupWindow.OnDismissListener() {
	    			@Override
	    			public void onDismiss() { 
	    				if (window != null) {
	    					try {
	    						String category_name = window.getCategory();
	    						if (Utils.isNotEmpty(category_name)) {
	    							// Compared against the localized string resource, so the match
	    							// follows the device language.
	    							if (category_name.equalsIgnoreCase(getString(R.string.all_categories))) {
	    								category_name = StringUtils.EMPTY;
	    							}
	    							Cursor c = mDatabaseHelper.getFilteredStaffs(category_name);
	    							mOnlineDataSet = converter(c);
	    							staffArrayAdapter = new StaffsArrayAdapter(getActivity(), row, mOnlineDataSet, wantGPS, haveNet, gps);
									mListView.setAdapter(staffArrayAdapter);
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

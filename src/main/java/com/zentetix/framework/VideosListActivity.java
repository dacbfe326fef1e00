/*
 * Shows a list of video galleries. onCreate wires retry, pull-to-refresh, item-click and scroll
 * listeners, then starts a VdoRestTask for the first page or falls back to rows cached in the
 * database. The task fetches and parses JSON in the background, posts the rows to onPrePostExecute
 * on the UI thread and then caches them. Inherited flags (genericLoad, ptrTriggered, loadMore,
 * isDataLoading, haveNet) decide whether a result replaces the list or is appended to it.
 * resetParams must run before a pull-to-refresh load so that the old adapter is dropped first.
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

import java.util.Calendar;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang3.StringUtils;

/**
 * The Class VideosList display list of videos galleries available for the app.
 * 
 * @see com.zentetix.framework.ZenteTixListActivity
 */
public final class VideosListActivity extends ZenteTixListActivity {

	/**
	 * Gallery id taken from the "Gid" extra. It filters the request (an empty value asks for
	 * gid=all) and the database query, and it is forwarded to the detail screens.
	 */
	String mGid = "";

	/**
	 * Set to null whenever a full load or refresh replaces the list, so the next result builds a
	 * new adapter instead of appending.
	 */
	private VideosArrayAdapter videoArrayAdapter;

	/**
	 * Task for the first page, a retry or a refresh. It is cancelled before being replaced, and
	 * the UI runnable checks isCancelled, so a stale result is not shown.
	 */
	private VdoRestTask videosTask;

	/**
	 * Task for the next page, run directly with nextDataUrl rather than setupRequest.
	 */
	private VdoRestTask loadMoreTask;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		onCreateContentView();

		dismissPBar();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreateContentView() {
		try {
			mGid = in.getStringExtra("Gid");
			row = getRowLayout();

			// The background image is loaded only when the app settings supply one.
			if (IPConstants.app_settings.containsKey("app_custom_videogalleries_bg")) {
				bgContainer.loadImage(IPConstants.app_settings.get("app_custom_videogalleries_bg"), true, null);
			}

			// Retry works only with a connection. It sets genericLoad so that the result replaces
			// the list, hides the offline view and restarts the first-page task.
			tvRetry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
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

						if (videosTask != null) {
							videosTask.cancel(true);
						}
						videosTask = new VdoRestTask(category_id, genericLoad);
						videosTask.run(videosTask.setupRequest());
					} else {
						haveNet = false;
					}
				}
			});

			// The header is kept only when app_has_header is "YES" (case-insensitive). Otherwise
			// it is removed from the list, and any exception from that is ignored.
			if (IPConstants.app_settings.containsKey("app_has_header")
					&& IPConstants.app_settings.get("app_has_header").equalsIgnoreCase("YES")) {
				// check for custom table header
				if (IPConstants.app_settings.containsKey("app_has_custom_header")
						&& IPConstants.app_settings.get("app_has_custom_header").equalsIgnoreCase("YES")) {

					tableHeader = CustomTableHeader.setBackGroundOfTableHeader(getActivity(), tableHeader,
							"photogalleries");
				} else {
					tableHeader = CustomTableHeader.setBackGroundOfTableHeader(getActivity(), tableHeader, null);
				}

				// An uncategorised list uses the configured gallery title, and a categorised list
				// uses component. Either is uppercased when the uppercase setting is "YES".
				if (!isCategorised) {
					if (IPConstants.app_settings.containsKey("app_std_title_header_uppercase")
							&& IPConstants.app_settings.get("app_std_title_header_uppercase").equalsIgnoreCase("YES")) {
						tvHeaderTitle.setText(IPConstants.app_settings.get("app_std_videogallery_view_title")
								.toUpperCase());
					} else {
						tvHeaderTitle.setText(IPConstants.app_settings.get("app_std_videogallery_view_title"));
					}
				} else {
					if (IPConstants.app_settings.containsKey("app_std_title_header_uppercase")
							&& IPConstants.app_settings.get("app_std_title_header_uppercase").equalsIgnoreCase("YES")) {
						tvHeaderTitle.setText(component.toUpperCase());
					} else {
						tvHeaderTitle.setText(Utils.capitalizeFirstLetters(component));
					}
				}
			} else {
				try {
					mListView.removeHeaderView(tableHeader);
				} catch (Exception Ex) {
					// Do nothing
				}
			}

			// A pull-to-refresh stamps the current date and time on the label. resetParams then
			// sets ptrTriggered, clears loadMore and nextDataUrl, and empties the adapter, before
			// a fresh first-page task starts.
			mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
					// Do work to refresh the list here.
					final String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

					// Update the LastUpdatedLabel
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					resetParams();

					if (videosTask != null) {
						videosTask.cancel(true);
					}
					videosTask = new VdoRestTask(category_id, genericLoad);
					videosTask.run(videosTask.setupRequest());
				}
			});

			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(final AdapterView<?> adapterView, final View view, final int position,
						final long id) {

					// A click needs a connection. getUniqueId gets the row id narrowed to int, and
					// nothing happens if the id it returns is empty.
					if (haveNetConnection()) {
						try {
							final String uniqueId = getUniqueId(NumberUtils.safeLongToInt(id));

							if (StringUtils.isNotEmpty(uniqueId)) {

								final String has_adv_video = IPConstants.app_settings.get("app_std_smart_clip_adv");
								final String cat = IPConstants.app_settings.get("app_std_smart_clip_adv_cat");
								final String pl = IPConstants.app_settings.get("app_std_smart_clip_adv_publisher_id");

								// When smart-clip ads are "yes" and a publisher id is present,
								// SmartClipActivity opens. If the publisher id is missing, only a
								// stack trace is logged and no screen opens. Otherwise
								// VideoDetailActivity opens.
								if ((has_adv_video != null) && (has_adv_video.compareToIgnoreCase("yes") == 0)) {
									if ((pl != null) && (pl.length() != 0)) {

										final Intent inte = new Intent(getActivity(), SmartClipActivity.class);
										inte.putExtra("Gid", mGid);
										inte.putExtra("cat", cat);
										inte.putExtra("pl", pl);
										inte.putExtra("adMap", adMap);
										inte.putExtra("parent", "videolist");
										inte.putExtra("uniqueid", uniqueId);
										startActivity(inte);
									} else {
										try {
											throw new Exception(
													"app_std_smart_clip_adv is YES but app_std_smart_clip_adv_publisher_id value is null!!!");
										} catch (final Exception e) {
											e.printStackTrace();
										}
									}
								} else {
									final Intent intent = new Intent(getActivity(), VideoDetailActivity.class);
									intent.putExtra("uniqueid", uniqueId);
									intent.putExtra("Gid", mGid);
									intent.putExtra("adMap", adMap);
									startActivity(intent);
								}

								// An ad is requested after any click with a non-empty id, when
								// adBools[2] is set.
								if (adBools[2]) {
									if (mManager != null) {
										mManager.requestAdAndShow(2000L);
									}
								}

							}
						} catch (final ItemNotFoundException e) {
							e.printStackTrace();
						}

						catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						showOfflineToast3();
					}
				}

			});

			mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
						final int totalItemCount) {

					// When every row fits on screen there is nothing to page, so the footer is
					// hidden.
					if (visibleItemCount == totalItemCount) {
						tableFooter.setVisibility(View.GONE);
					}

					// True once the last visible row is the last item. Example: with first 10,
					// visible 5 and total 15, 10+1+5=16>15 gives true; with total 20, 16>20 gives
					// false.
					final boolean loadMore = (firstVisibleItem + 1 + visibleItemCount) > totalItemCount;

					if (loadMore && !isDataLoading) {
						// Paging starts only while the list is not idle, so layout passes alone do
						// not trigger it. genericLoad=false makes the result append.
						if (mCurrentScrollState != SCROLL_STATE_IDLE) {
							genericLoad = false;
							try {
								// This is the activity's loadMore field, not the local one above;
								// refresh clears it to stop paging.
								if (VideosListActivity.this.loadMore && haveNetConnection()) {
									haveNet = true;
									try {

										final Calendar cal = Calendar.getInstance(getApplication().getResources()
												.getConfiguration().locale);

										tvFooterDate.setText(TimeDateUtils.formatWithLocale2(cal.getTime()));

										// A page loads only when nextDataUrl is non-empty and not
										// "EOF". isDataLoading blocks repeated scroll events until
										// onPrePostExecute clears it.
										if (Utils.isNotEmpty(nextDataUrl)
												&& !nextDataUrl.equalsIgnoreCase("EOF")) {
											isDataLoading = true;

											if (loadMoreTask != null) {
												loadMoreTask.cancel(true);
											}
											if (videosTask != null) {
												videosTask.cancel(true);
											}
											loadMoreTask = new VdoRestTask(category_id, genericLoad);
											loadMoreTask.run(nextDataUrl);
										}

										tableFooter.setVisibility(View.VISIBLE);
									} catch (final RejectedExecutionException rjexec) {
										isDataLoading = false;
										tableFooter.setVisibility(View.GONE);
									} catch (final Exception execp) {
										tableFooter.setVisibility(View.GONE);
									}
								} else {
									haveNet = false;
									tableFooter.setVisibility(View.GONE);
								}
							} catch (final IllegalStateException illegalEx) {
								illegalEx.printStackTrace();
								tableFooter.setVisibility(View.GONE);
							}
						}
					}

				}

				@Override
				public void onScrollStateChanged(final AbsListView view, final int scrollState) {
					mCurrentScrollState = scrollState;
				}
			});

			// The initial load replaces the list. The network is used only when haveNet is already
			// true and nothing is loading; otherwise rows come from the database.
			genericLoad = true;
			ptrTriggered = false;

			// If network is not present load from DB
			if (loadMoreTask != null) {
				loadMoreTask.cancel(true);
			}
			if (videosTask != null) {
				videosTask.cancel(true);
			}
			if (haveNet && genericLoad && !isDataLoading) {
				haveNet = true;
				// The list stays hidden until onPrePostExecute makes it visible again for a
				// non-null result.
				mListView.setVisibility(View.GONE);
				videosTask = new VdoRestTask(category_id, genericLoad);
				videosTask.run(videosTask.setupRequest());
			} else {
				offlineListView();
			}

		} catch (final NumberFormatException numException) {
			numException.printStackTrace();
			dismissPBar();
		} catch (final Resources.NotFoundException nfException) {
			nfException.printStackTrace();
			dismissPBar();
		} catch (final Exception e) {
			e.printStackTrace();
			dismissPBar();
		}

	}

	/**
	 * RestTask that initiate service for getting Video Galleries.
	 */
	private class VdoRestTask extends AsyncTask {

		String categoryName = "";

		VdoRestTask(final String categoryName, final boolean genericLoad) {
			// Passes the activity and false to the base task.
			super(VideosListActivity.this.getActivity(), false);

			this.categoryName = categoryName;
		}

		@Override
		protected Void doInBackground(final String... urls) {
			// Only urls[0] is used.
			Log("URL CALLED: " + urls[0]);
			if (haveNet) {

				// The UI update is posted first. The createOrUpdate and deleteData writes
				// (mDeleteSet) then run on this background thread.
				final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = parseJSON(
						queryRESTurl(getActivity(), urls[0], offlineBody, pBarLayout));

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!isCancelled())
							onPrePostExecute(mDataSet);
					}
				});

				// cache newly fetched data to DB
				mDatabaseHelper.createOrUpdate(mDataSet, null, "app_videosgallery", "NO");
				mDatabaseHelper.deleteData(mDeleteSet, "app_videosgallery");
			} else {
				// Without a connection the list is filled from the database on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						offlineListView();
					}
				});
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void unusedresult) {
			super.onPostExecute(unusedresult);
		}

		/**
		 * On pre post execute.
		 * 
		 * @param result
		 *            the result
		 */
		@Override
		public void onPrePostExecute(final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
			try {
				if (result != null) {
					// On a pull-to-refresh or a full load, the old adapter is dropped so the
					// result replaces the list. Otherwise (a further page) the items are appended.
					if ((ptrTriggered || genericLoad) && (videoArrayAdapter != null)) {
						videoArrayAdapter.clear();
						videoArrayAdapter = null;
					}
					if (videoArrayAdapter == null) {
						videoArrayAdapter = new VideosArrayAdapter(getActivity(), row, result);
					} else {
						{
							for (final ConcurrentHashMap<String, String> item : result) {
								videoArrayAdapter.add(item);
							}
						}

					}
					// A full load hides the offline view, since data arrived.
					if (genericLoad) {
						offlineBody.setVisibility(View.GONE);
					}
					mListView.setAdapter(videoArrayAdapter);

					if (loadMore) {
						// After appending a page, the list jumps nine rows before the end. For
						// example, with 30 rows it selects position 21.
						mListView.setSelection(videoArrayAdapter.getCount() - 9);
					}

					// Reaching "EOF" selects the last row.
					if (nextDataUrl.equalsIgnoreCase("EOF")) {
						mListView.setSelection(videoArrayAdapter.getCount() - 1);
					}

					// Without paging the footer is hidden, and a full load returns to the top.
					if (!loadMore) {
						tableFooter.setVisibility(View.GONE);
						if (genericLoad) {
							mListView.setSelection(0);
						}
					}
				} else {
					offlineListView();
				}
				// The progress bar and the refresh spinner are cleared whatever the result.
				dismissPBar();
				mPullRefreshListView.onRefreshComplete();

				// The footer is detached only when it is hidden and paging is off. A failure to
				// detach is ignored.
				if (tableFooter.getVisibility() == View.GONE && !loadMore) {
					try {
						mListView.removeFooterView(tableFooter);
					} catch (final Exception execp) {
					}
				}

				// An empty result shows the "nodata" state instead of the list. A null result is
				// left to the offline fallback above.
				if ((result != null) && (result.size() == 0)) {
					handleExceptions(mListView, offlineBody, pBarLayout, "nodata");
				} else if (result != null) {
					mListView.setVisibility(View.VISIBLE);
				}
				dismissProgressDialog(mProgressDialog);
				setAd();

				// direct first item if launched via push notification
				if (!ptrTriggered) {
					startActivityByPush(ClassUtils.getActivityPath("VideoDetailActivity"));
				}

			} catch (final Exception e) {
				e.printStackTrace();
				// isDataLoading is cleared on both the success and failure paths, so the next
				// scroll can page again.
				isDataLoading = false;
				dismissProgressDialog(mProgressDialog);
			}
			isDataLoading = false;
		}

		@Override
		public String setupRequest() {
			// Example: mGid "12" gives getBaseUrl("getvideos") + "&gid=12", and an empty mGid
			// gives "&gid=all".
			return Utils.isNotEmpty(mGid) ? getBaseUrl("getvideos") + "&gid=" + mGid : getBaseUrl("getvideos") + "&gid="
					+ "all";
		}

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void populateListView(final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void offlineListView() {
		// Marks the screen offline, then builds a new adapter from the cached videos for mGid.
		// With no cached rows it shows "nodata" if a connection exists, else "nonet".
		haveNet = false;
		try {
			final Cursor c = mDatabaseHelper.getVideos(mGid);
			if (c.getCount() > 0) {
				offlineBody.setVisibility(View.GONE);
				mOfflineDataSet = converter(c);
				videoArrayAdapter = new VideosArrayAdapter(getActivity(), row, mOfflineDataSet);
				mListView.setAdapter(videoArrayAdapter);
				if (tableFooter.getVisibility() == View.GONE && !loadMore) {
					try {
						mListView.removeFooterView(tableFooter);
					} catch (final Exception execp) {
					}
				}
				dismissPBar();
				mListView.setVisibility(View.VISIBLE);
				// The offline toast appears only when a pull-to-refresh ended in cached data.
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
			// The cursor is handed to Utils.manageCursor and the refresh spinner is ended on both
			// branches.
			Utils.manageCursor(c);
			mPullRefreshListView.onRefreshComplete();
		} catch (final Exception i) {
			dismissPBar();
			i.printStackTrace();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void resetParams() {
		// Prepares a pull-to-refresh: the result will replace the list, paging stops and
		// nextDataUrl is emptied. The adapter is cleared only when a connection exists; offline,
		// the current rows stay until offlineListView replaces them.
		ptrTriggered = true;
		genericLoad = false;
		loadMore = false;
		if (haveNetConnection()) {
			haveNet = true;
			if (videoArrayAdapter != null) {
				videoArrayAdapter.clear();
			}
			videoArrayAdapter = null;
		} else {
			haveNet = false;
		}
		removePushExtras();
		nextDataUrl = "";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getRowLayout() {
		// Row layout used by every VideosArrayAdapter built here.
		return R.layout.video_galleries_list_row;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setVariablesForDataSets() {

	}

	@Override
	protected void onDestroy() {
		// Both tasks are cancelled before the activity is torn down, so their UI runnables skip
		// their updates.
		if (videosTask != null) {
			videosTask.cancel(true);
		}
		if (loadMoreTask != null) {
			loadMoreTask.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		// Ends the Flurry session that onStart registers, keeping the two calls paired.
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Utils.registerFlurryAgent(this);
	}

}

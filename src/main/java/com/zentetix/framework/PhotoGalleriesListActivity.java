/*
 * Shows a scrollable list of photo galleries loaded from a REST endpoint, stores each response in
 * a local database, and shows the stored rows when there is no connection. onCreateContentView
 * styles the header from app settings, wires the retry, pull-to-refresh, item-click and scroll
 * listeners, then starts the first load. Every load runs a PhotosRestTask whose background step
 * parses the response, hands the rows to onPrePostExecute on the UI thread, and then writes them
 * to the database. Flags not declared here (genericLoad, ptrTriggered, loadMore, isDataLoading,
 * haveNet) and nextDataUrl decide whether the adapter is rebuilt or appended to, and whether
 * paging continues.
 */
package com.zentetix.framework;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.Calendar;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang3.StringUtils;

public final class PhotoGalleriesListActivity extends ZenteTixListActivity {

	/**
	 * photosTask carries first-page loads (initial, retry, refresh) and loadMoreTask carries
	 * further pages; each is cancelled before it is replaced, so these paths keep at most one of
	 * each running.
	 */
	private PhotosRestTask photosTask, loadMoreTask;
	private PhotoGalleriesArrayAdapter photoGalleryArrayAdapter;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onCreateContentView();
	}

	@Override
	public void onCreateContentView() {
		try {
			row = getRowLayout();

			if(IPConstants.app_settings.containsKey("app_custom_photo_gallery_bg")) {
				bgContainer.loadImage(IPConstants.app_settings.get("app_custom_photo_gallery_bg"), true, null);
			}

			final LinearLayout headerContainer = (LinearLayout) findViewById(R.id.header_container);
			final float density = getApplication().getResources().getDisplayMetrics().density;

			// Heights above 44 are scaled by 1.5 times the density, e.g. 64 at density 2 gives 64
			// * 3 = 192 px; a missing or non-numeric value throws NumberFormatException, which the
			// outer catch logs, skipping the rest of the setup.
			if(Integer.parseInt(IPConstants.app_settings.get("app_navbar_height")) > 44) {
				final RelativeLayout.LayoutParams headerParams = (RelativeLayout.LayoutParams) headerContainer.getLayoutParams();
				headerParams.height = Math.round(Integer.parseInt(IPConstants.app_settings.get("app_navbar_height")) * (density/2 + density));
				headerContainer.setLayoutParams(headerParams);
			}

			@SuppressWarnings("deprecation")
			final BitmapDrawable navbarBg = (BitmapDrawable) BitmapLoader.getImage(IPConstants.app_settings.get("app_std_navbar_image_bg"), getActivity());
			header.setBackgroundDrawable(navbarBg);

			final ImageView logoContainer = (ImageView) header.findViewById(R.id.logo_container);
			final Drawable logoImg = BitmapLoader.getImage(IPConstants.app_settings.get("app_logo"), getActivity());

			// On screens with density below 1 the logo gets a fixed width of 119 px and a height
			// that wraps its content.
			if(density < 1) {
				final RelativeLayout.LayoutParams logoViewLayout = (RelativeLayout.LayoutParams) logoContainer.getLayoutParams();
				logoViewLayout.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
				logoViewLayout.width = Math.round(119 * 1);
				logoContainer.setLayoutParams(logoViewLayout);
			}

			// Only a value of "yes", in any case, scales the logo; any other value, or no key,
			// sets the drawable as it is.
			if(IPConstants.app_settings.containsKey("scale_navbarlogo")) {
				if(IPConstants.app_settings.get("scale_navbarlogo").equalsIgnoreCase("yes"))
					scaleLogo(logoContainer, logoImg);
				else
					logoContainer.setImageDrawable(logoImg);
			} else
				logoContainer.setImageDrawable(logoImg);

			// Retry does nothing but record the missing connection when offline; otherwise it
			// resets to a full first-page load, hides the offline message and shows progress
			// before replacing the task. A rejected run is ignored.
			tvRetry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					if(haveNetConnection()) {
						haveNet = true;
						genericLoad = true;
						ptrTriggered = false;
						if(offlineBody != null) offlineBody.setVisibility(View.GONE);
						if(pBarLayout != null) showPBar();
						if(photosTask != null) photosTask.cancel(true);
						photosTask = new PhotosRestTask(MainApplication.getResourceDescriptor().getUser_id(), category_id, genericLoad);
						try {
							photosTask.run(photosTask.setupRequest());
						} catch (final RejectedExecutionException e) { }
					} else
						haveNet = false;
				}
			});

			setTableHeaderTitle("photogalleries");

			// A refresh stamps the last-updated label, sets ptrTriggered so onPrePostExecute drops
			// the old adapter, clears paging through resetParams, and cancels both tasks before
			// reloading the first page.
			mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

				@Override
				public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
					final String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					ptrTriggered = true;
					resetParams();
					if(photosTask != null) photosTask.cancel(true);
					if(loadMoreTask != null) loadMoreTask.cancel(true);
					photosTask = new PhotosRestTask(MainApplication.getResourceDescriptor().getUser_id(), category_id, genericLoad);
					try {
						photosTask.run(photosTask.setupRequest());
					} catch (final RejectedExecutionException e) { }
				}
			});

			// The row id is narrowed to an int and mapped to a gallery id; rows without an id open
			// nothing, and found galleries open the grid screen with the id and the ad map as
			// extras.
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(final AdapterView<?> adapterView, final View view, 
						final int position, final long id) {
					try {
						final String gid = getUniqueId(NumberUtils.safeLongToInt(id));
						if(StringUtils.isNotEmpty(gid)) {
							final Intent intent = new Intent(getActivity(), PhotoGalleryGridActivity.class);
							intent.putExtra("Gid", gid);
							intent.putExtra("adMap", adMap);
							startActivity(intent);
						}
					} catch (final ItemNotFoundException e) { 
						e.printStackTrace();
					} catch (final Exception e) {
						e.printStackTrace();
					}
				}
			});

			mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(final AbsListView view, final int scrollState) {
					mCurrentScrollState = scrollState;
				}

				@Override
				public void onScroll(final AbsListView view, final int firstVisibleItem, 
						final int visibleItemCount, final int totalItemCount) {
					// When every item fits on screen there is nothing to page to, so the footer is
					// hidden.
					if((visibleItemCount) == totalItemCount)
						tableFooter.setVisibility(View.GONE);

					// If visible items plus first visible is greater than the item count
					final boolean isLoadMore = (firstVisibleItem + 1 + visibleItemCount) > totalItemCount;
					// The test is true only once the last row is on screen: with 20 items, first
					// visible 12 and 8 visible, 12 + 1 + 8 = 21 > 20, while first visible 11 gives
					// 20, which is not. isDataLoading stops overlapping page loads, and the
					// idle-state check keeps a layout pass without scrolling from starting one.
					if(isLoadMore && !isDataLoading && mCurrentScrollState != SCROLL_STATE_IDLE) {
						genericLoad = false;
						try {
							if(loadMore && haveNetConnection()) {
								haveNet = true;
								try {
									final Calendar cal = Calendar.getInstance(getApplication().getResources().getConfiguration().locale);
									tvFooterDate.setText(TimeDateUtils.formatWithLocale2(cal.getTime()));
									// An empty nextDataUrl or "EOF" means no further page, so no
									// task starts, though the footer is still shown. isDataLoading
									// is set before the run and cleared again if the executor
									// rejects it; otherwise onPrePostExecute clears it.
									if(Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF")) {
										isDataLoading = true;
										if(loadMoreTask != null) loadMoreTask.cancel(true);
										loadMoreTask = new PhotosRestTask(MainApplication.getResourceDescriptor().getUser_id(), category_id, genericLoad);
										try {
											loadMoreTask.run(nextDataUrl);
										} catch (final RejectedExecutionException e) { isDataLoading = false; }
									}
									tableFooter.setVisibility(View.VISIBLE);
								} catch (final RejectedExecutionException e) {
									tableFooter.setVisibility(View.GONE);
								} catch (final Exception e) {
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
			});

			// The first load is a full load that rebuilds the adapter. The list stays hidden until
			// data arrives; if haveNet is false or a load is in progress, cached rows are shown
			// instead.
			genericLoad = true;
			ptrTriggered = false;
			if(photosTask != null) photosTask.cancel(true);
			if(loadMoreTask != null) loadMoreTask.cancel(true);
			photosTask = new PhotosRestTask(MainApplication.getResourceDescriptor().getUser_id(), category_id, genericLoad);
			if(haveNet && genericLoad && !isDataLoading) {
				haveNet = true;
				mListView.setVisibility(View.GONE);
				try {
					photosTask.run(photosTask.setupRequest());
				} catch (final RejectedExecutionException e) { }
			} else
				offlineListView();
		} catch(final NumberFormatException e) {
			e.printStackTrace();
		} catch(final Resources.NotFoundException e) {
			e.printStackTrace();
		} catch(final Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void resetParams() {
		genericLoad = false;
		loadMore = false;
		if(photoGalleryArrayAdapter != null && haveNetConnection()) {
			haveNet = true;
			photoGalleryArrayAdapter.clear();
			photoGalleryArrayAdapter = null;
		} else 
			haveNet = haveNetConnection();
		removePushExtras();
		nextDataUrl = "";
	}

	@Override
	public void populateListView(final CopyOnWriteArrayList<ConcurrentHashMap<String,String>> dataSet) {
	}

	@Override
	public void offlineListView() {
		haveNet = false;
		try {
			final Cursor c = mDatabaseHelper.getImageGalleries();

			if(c.getCount() > 0) {
				offlineBody.setVisibility(View.GONE);
				mOfflineDataSet = converter(c);
				photoGalleryArrayAdapter = new PhotoGalleriesArrayAdapter(getActivity(), row, mOfflineDataSet);
				mListView.setAdapter(photoGalleryArrayAdapter);
				// The footer is detached only when it is hidden and no paging is pending.
				if(tableFooter.getVisibility() == View.GONE && !loadMore) {
					try {
						mListView.removeFooterView(tableFooter);
					} catch (final Exception e) { }
				}
				dismissPBar();
				mListView.setVisibility(View.VISIBLE);
				// The offline toast appears only when a pull-to-refresh ended up on cached data.
				if(ptrTriggered)
					showOfflineToast();
			} else {
				if(haveNetConnection())
					handleExceptions(mListView, offlineBody, pBarLayout, "nodata");
				else
					handleExceptions(mListView, offlineBody, pBarLayout, "nonet");
			}
			Utils.manageCursor(c);
			mPullRefreshListView.onRefreshComplete();
		} catch (final Exception e) {
			dismissPBar();
			e.printStackTrace();
		}
	}

	@Override
	public void setVariablesForDataSets() {
	}

	@Override
	public int getRowLayout() {
		return R.layout.photo_galleries_list_row;
	}

	@Override
	public float getDensity() {
		return getActivity()
				.getApplication().getResources().getDisplayMetrics().density;
	}

	@Override
	protected void onStop(){
		// Pairs with the session registered in onStart, so analytics sessions follow the
		// activity's visible lifetime.
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Utils.registerFlurryAgent(this);
	}


	/**
	 * Fetches one page of galleries. Each run gets a URL: setupRequest's first-page URL or
	 * nextDataUrl for a further page.
	 */
	private class PhotosRestTask extends AsyncTask {

		String categoryName = "";

		PhotosRestTask(final String userId, final String categoryName, final boolean genericLoad) {
			super(getActivity(), false);
			this.categoryName = categoryName;
		}

		@Override
		protected Void doInBackground(final String... urls) {
			Log("URL CALLED: "+urls[0]);
			// haveNet is read on the background thread. When online, the parsed rows are posted to
			// the UI thread before the database write, so the list does not wait for storage; the
			// post is skipped if the task was cancelled, but the write to "app_galleries" and the
			// deletion of mDeleteSet rows still run.
			if(haveNet) {
				final CopyOnWriteArrayList<ConcurrentHashMap<String,String>> mDataSet = 
						parseJSON(queryRESTurl(getActivity(), urls[0], offlineBody, pBarLayout));
				runOnUiThread(new Runnable() {
					@Override
					public void run() { if(!isCancelled()) onPrePostExecute(mDataSet); }
				});
				// Update db with new data
				mDatabaseHelper.createOrUpdate(mDataSet, null, "app_galleries", "NO");
				mDatabaseHelper.deleteData(mDeleteSet, "app_galleries");
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() { offlineListView(); }
				});
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void unusedresult) {
			super.onPostExecute(unusedresult);
		}

		@Override
		public void onPrePostExecute(final CopyOnWriteArrayList<ConcurrentHashMap<String,String>> result) {
			try {
				if(result != null) {					
					if(ptrTriggered || genericLoad) {
						if(photoGalleryArrayAdapter != null) {
							photoGalleryArrayAdapter.clear();
							photoGalleryArrayAdapter = null;
						}
					}
					if(photoGalleryArrayAdapter == null)
						photoGalleryArrayAdapter = new PhotoGalleriesArrayAdapter(getActivity(), row, result);
					else {
						// If an adapter already exists and this is neither a refresh nor a full
						// load, this is a further page and its items are appended.
						for(final ConcurrentHashMap<String,String> item : result) photoGalleryArrayAdapter.add(item);
					}
					if(genericLoad) offlineBody.setVisibility(View.GONE);
					mListView.setAdapter(photoGalleryArrayAdapter);
					// After a further page the selection moves nine rows back from the end so the
					// view stays near where the user was, e.g. 30 rows selects position 21; at
					// "EOF" it jumps to the last row instead.
					if(loadMore) mListView.setSelection(photoGalleryArrayAdapter.getCount() - 9);
					if(nextDataUrl.equalsIgnoreCase("EOF")) mListView.setSelection(photoGalleryArrayAdapter.getCount() - 1);
					if(!loadMore) {
						tableFooter.setVisibility(View.GONE);
						if(genericLoad) mListView.setSelection(0);
					}
				} else
					offlineListView();
				dismissPBar();
				mPullRefreshListView.onRefreshComplete();
				if(tableFooter.getVisibility() == View.GONE && !loadMore) {
					try {
						mListView.removeFooterView(tableFooter);
					} catch (final Exception e) { }
				}
				// An empty but non-null result shows the "nodata" message instead of the list.
				if(result != null && result.size() == 0)
					handleExceptions(mListView, offlineBody, pBarLayout, "nodata");
				else if(result != null)
					mListView.setVisibility(View.VISIBLE);
				setAd();
				dismissProgressDialog(mProgressDialog);
			} catch (final Exception e) { 
				e.printStackTrace();
				isDataLoading = false;
				dismissProgressDialog(mProgressDialog);
			}
			// Cleared on every path, including after an exception, so the scroll listener can
			// start the next page.
			isDataLoading = false;
		}

		@Override
		public String setupRequest() {
			return getBaseUrl("getgalleries");
		}
	}
}

/*
 * Shows a list of video galleries loaded from a REST endpoint, with pull-to-refresh, paging when
 * the user scrolls to the end, and rows cached in a local database when there is no network.
 * onCreateContentView sets up the header and the retry, refresh, click and scroll listeners, then
 * starts the first VideoRestTask. Each task fetches and parses JSON off the UI thread, passes the
 * rows to onPrePostExecute on the UI thread and writes them to the database. The flags
 * genericLoad, ptrTriggered, loadMore and isDataLoading, shared with the base class, decide
 * whether a result replaces or extends the adapter.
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

public final class VideoGalleriesListActivity extends ZenteTixListActivity {
	
    private VideoGalleriesArrayAdapter videoGalleryArrayAdapter;
    /**
     * videosTask holds the current full load (first load, retry or refresh) and loadMoreTask the
     * current next-page load. Only these two instances may deliver results, so assigning a new
     * task makes the old one's result be dropped.
     */
    private VideoRestTask videosTask,loadMoreTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreateContentView();
        dismissPBar();
    }

    @Override
    @SuppressWarnings("deprecation")
	public void onCreateContentView() {
        try {
                // Kept in a field because every adapter built later, online or offline, uses this
                // row layout.
                row = getRowLayout();
                if (IPConstants.app_settings.containsKey("app_custom_videogalleries_bg")){
                    bgContainer.loadImage(IPConstants.app_settings.get("app_custom_videogalleries_bg"), true, null);
                }
                // Retry works only with a network; it sets up a fresh full load and replaces any
                // running full-load task. With no network it only records haveNet as false, and
                // nothing is loaded.
                tvRetry.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (haveNetConnection()) {
		                    haveNet = true;
		                    if(offlineBody != null)
		                    	offlineBody.setVisibility(View.GONE);
		                    if (pBarLayout != null)
		                        showPBar();
		                    genericLoad = true;
		                    ptrTriggered = false;
		                    if (videosTask != null) videosTask.cancel(true);
		                    videosTask = new VideoRestTask(category_id, genericLoad);
		                    videosTask.run(videosTask.setupRequest());
		                } else
		                    haveNet = false;
					}
                	
                });
            // The header is kept only when app_has_header is YES, compared without case; otherwise
            // it is removed and any error from the removal is ignored.
            if (IPConstants.app_settings.containsKey("app_has_header")  && IPConstants.app_settings.get("app_has_header").equalsIgnoreCase("YES")) {
        	    if (IPConstants.app_settings.containsKey("app_has_custom_header")  && IPConstants.app_settings.get("app_has_custom_header").equalsIgnoreCase("YES"))
        	    	tableHeader = CustomTableHeader.setBackGroundOfTableHeader(getActivity(), tableHeader,"photogalleries");
        	    else 
        	    	tableHeader = CustomTableHeader.setBackGroundOfTableHeader(getActivity(), tableHeader, null);
        	    // A plain list takes its title from the configured gallery title, a categorised
        	    // one from component; both are upper-cased when app_std_title_header_uppercase is
        	    // YES.
        	    if (!isCategorised) {
        	        if (IPConstants.app_settings.containsKey("app_std_title_header_uppercase") && IPConstants.app_settings.get("app_std_title_header_uppercase").equalsIgnoreCase("YES")) 
        	            tvHeaderTitle.setText(IPConstants.app_settings.get("app_std_videogallery_view_title").toUpperCase());
	                else 
        	            tvHeaderTitle.setText(IPConstants.app_settings.get("app_std_videogallery_view_title"));
        	    } else {
            	    if (IPConstants.app_settings.containsKey("app_std_title_header_uppercase") && IPConstants.app_settings.get("app_std_title_header_uppercase").equalsIgnoreCase("YES"))
            	        tvHeaderTitle.setText(component.toUpperCase());
            	    else 
            	        tvHeaderTitle.setText(Utils.capitalizeFirstLetters(component));
        	    }
            } else {
            	try {
            		mListView.removeHeaderView(tableHeader);
            	} catch (Exception e) {}
            }
            
            // resetParams clears genericLoad, so here ptrTriggered is what makes the result
            // replace the existing rows.
            mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                    ptrTriggered = true;
                    resetParams();
                    if (videosTask != null) videosTask.cancel(true); 
                    videosTask = new VideoRestTask(category_id, genericLoad);
                    videosTask.run(videosTask.setupRequest());
                }
            });

            // The row id is turned into a gallery id; VideosListActivity opens only when that id
            // is not empty, and any failure is logged.
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                    try {
                        String gid = getUniqueId(NumberUtils.safeLongToInt(id));
                        if (StringUtils.isNotEmpty(gid)) {
                            Intent intent = null;
                            intent = new Intent(getActivity(), VideosListActivity.class);
                            intent.putExtra("Gid", gid);
                            intent.putExtra("adMap", adMap);
                            startActivity(intent);
                            adBools[2].booleanValue();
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
                    // true once the last row has come into view
                    boolean loadMore = firstVisibleItem + 1 + visibleItemCount > totalItemCount;
                    // When every row fits on screen there is nothing to page to, so the footer is
                    // hidden.
                    if (visibleItemCount == totalItemCount) {
                        tableFooter.setVisibility(View.GONE);
                    }
                    if (!loadMore)
                        return;
                    // These checks ensure that only one page loads at a time and that a page
                    // starts only while the list is being scrolled, not when it is idle.
                    if (isDataLoading)
                        return;
                    boolean OKToScroll = (mCurrentScrollState != ListView.OnScrollListener.SCROLL_STATE_IDLE);
                    if (!OKToScroll)
                        return;
                    // A false genericLoad makes onPrePostExecute append the page rather than
                    // replace the rows.
                    genericLoad = false;
                    try {
                        // The outer field must be named in full because the local loadMore above
                        // hides it.
                        if (VideoGalleriesListActivity.this.loadMore && haveNetConnection()) {
                            haveNet = true;
                            try {
                                Calendar cal = Calendar.getInstance(getApplication().getResources().getConfiguration().locale);
                                tvFooterDate.setText(TimeDateUtils.formatWithLocale2(cal.getTime()));
                                // An empty nextDataUrl or "EOF" means there is no further page.
                                // isDataLoading is set before the task starts so later onScroll
                                // calls return early until onPrePostExecute clears it.
                                if (Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF")) {
                                    isDataLoading = true;
                                    if (loadMoreTask != null) loadMoreTask.cancel(true);
                                    loadMoreTask = new VideoRestTask(category_id, genericLoad);
                                    loadMoreTask.run(nextDataUrl);
                                }
                                tableFooter.setVisibility(View.VISIBLE);
                            } catch (RejectedExecutionException ree) {
                                isDataLoading = false;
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

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    mCurrentScrollState = scrollState;
                }
            });
    
            // The first load is a full load; any leftover task is cancelled before a new one
            // starts.
            genericLoad = true;
            ptrTriggered = false;
            if (videosTask != null) videosTask.cancel(true); 
            if (loadMoreTask != null) loadMoreTask.cancel(true);  

            // The list stays hidden until the result arrives; with no network, or while a load is
            // running, cached rows are shown instead.
            if (haveNet && genericLoad && !isDataLoading) {
                haveNet = true;
                mListView.setVisibility(View.GONE);
                videosTask = new VideoRestTask(category_id, genericLoad);
                videosTask.run(videosTask.setupRequest());
            } else 
                offlineListView();
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        } catch (Resources.NotFoundException rnfe) {
            rnfe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void resetParams() {
        genericLoad = false;
        loadMore = false;
        if (videoGalleryArrayAdapter != null && haveNetConnection()) {
            haveNet = true;
            videoGalleryArrayAdapter.clear();
            videoGalleryArrayAdapter = null;
        } else
            haveNet = haveNetConnection();
        removePushExtras();
        nextDataUrl = "";
    }
    
    @SuppressWarnings("unused") 
    private class VideoRestTask extends AsyncTask {
    	
    	String categoryName = "";
    	
        VideoRestTask(String categoryName, boolean genericLoad) {
        	super(getActivity(),false);
        	this.categoryName = categoryName;
        }

        @Override
        protected Void doInBackground(String... urls) {
            // Only urls[0] is used. Parsing and database writes run on the background thread; the
            // list update is posted to the UI thread, so the database writes can run while the
            // list is being updated.
            Log("URL CALLED: "+ urls[0]);
            if (haveNet) {
            	String url = urls[0];
                final CopyOnWriteArrayList <ConcurrentHashMap<String,String>> mDataSet = parseJSON(queryRESTurl(getActivity(), url, offlineBody, pBarLayout));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    	// A task that has since been replaced, or cleared in onDestroy, no longer
                    	// matches either field and its rows are ignored.
                    	if (VideoRestTask.this != videosTask && VideoRestTask.this != loadMoreTask) return;
                    	onPrePostExecute(mDataSet);
                    }
                });
                mDatabaseHelper.createOrUpdate(mDataSet, null, "app_videogalleries", "NO");
                mDatabaseHelper.deleteData(mDeleteSet, "app_videogalleries");
            } else {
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
        protected void onPostExecute(Void unusedresult) {
        	super.onPostExecute(unusedresult);
        }
        
        @Override
        public void onPrePostExecute(CopyOnWriteArrayList <ConcurrentHashMap<String,String>> result) {
            try {
				if (result != null) {
				    // A pull-to-refresh or a full load replaces the rows. A further page is
				    // appended to them.
				    if ((ptrTriggered || genericLoad) && videoGalleryArrayAdapter != null) {
				        videoGalleryArrayAdapter.clear();
				        videoGalleryArrayAdapter = null;
				    }
				    // A page is added to the current rows; for example, 20 new rows after 40 give
				    // 60.
				    if (videoGalleryArrayAdapter == null) {
				    	videoGalleryArrayAdapter = new VideoGalleriesArrayAdapter(getActivity(), row, result); 
				    } else {
				        for (ConcurrentHashMap<String,String> item : result) {
				        	videoGalleryArrayAdapter.add(item);
				        }
				    }
					if (genericLoad) offlineBody.setVisibility(View.GONE);
				    mListView.setAdapter(videoGalleryArrayAdapter);
				    // While paging, the list moves close to the end; with 60 rows it selects
				    // position 51.
				    if (loadMore) {
				    	mListView.setSelection(videoGalleryArrayAdapter.getCount() - 9);
				    }
				    // When there are no more pages the last row is selected, position 59 for 60
				    // rows.
				    if(nextDataUrl.equalsIgnoreCase("EOF")){
				    	mListView.setSelection(videoGalleryArrayAdapter.getCount() - 1);
				    }
				    // Outside paging the footer is hidden, and a full load returns to the top.
				    if (!loadMore) {
					    tableFooter.setVisibility(View.GONE);
						if (genericLoad) mListView.setSelection(0);			
				    }
				} else 
					offlineListView();
			
				dismissPBar();
			    mPullRefreshListView.onRefreshComplete();
			    // The footer view is removed only once it is hidden and no paging is under way.
			    if (tableFooter.getVisibility() == View.GONE && !loadMore) try {
		    		mListView.removeFooterView(tableFooter);
		    	} catch (Exception e) {}
			    // An empty result leads to the "nodata" screen. A null result is left to the offline
			    // fallback above.
			    if (result != null && result.size() == 0) {
			    	handleExceptions(mListView, offlineBody, pBarLayout, "nodata");
			    } else if (result != null)
			    	mListView.setVisibility(View.VISIBLE);
	            dismissProgressDialog(mProgressDialog);
	            setAd();
	            // This step is skipped after a pull-to-refresh.
	            if (!ptrTriggered) startActivityByPush(ClassUtils.getActivityPath("VideosListActivity"));
            } catch (Exception e) {
            	e.printStackTrace();
            	isDataLoading = false;
            	dismissProgressDialog(mProgressDialog);
            }
            // Cleared on every path, including after an exception, so scrolling can request the
            // next page again.
            isDataLoading = false;
        }

        @Override
        public String setupRequest() {
        	// Full loads use this base URL; later pages use nextDataUrl as it stands.
        	return getBaseUrl("getvideogalleries");
        }
    }
    
    @Override
    protected void onDestroy() {
    	if (videosTask != null) videosTask.cancel(true); 
    	if (loadMoreTask != null) loadMoreTask.cancel(true);
    	videosTask = null;
    	loadMoreTask = null;
    	super.onDestroy();
    }
    
    @Override
    public void offlineListView() {
        haveNet = false;
        try {
            Cursor c = mDatabaseHelper.getVideoGalleries();
            if (c.getCount() > 0) {
            	offlineBody.setVisibility(View.GONE);
                mOfflineDataSet = converter(c);
                videoGalleryArrayAdapter = new VideoGalleriesArrayAdapter(getActivity(), row, mOfflineDataSet);
                mListView.setAdapter(videoGalleryArrayAdapter);
                if(tableFooter.getVisibility() == View.GONE && !loadMore){
                	try {
                		mListView.removeFooterView(tableFooter);
                	} catch (Exception e) {}
                }
                dismissPBar();
                mListView.setVisibility(View.VISIBLE);
                // The offline toast is shown only when the user asked for a refresh.
                if (ptrTriggered) showOfflineToast();
            } else {
            	if (haveNetConnection()) {
                	handleExceptions(mListView, offlineBody, pBarLayout, "nodata");
            	} else  
            		handleExceptions(mListView, offlineBody, pBarLayout, "nonet");
            }
            Utils.manageCursor(c);
            mPullRefreshListView.onRefreshComplete();
        } catch (Exception e) {
            dismissPBar();
            e.printStackTrace();
        }
    }

    @Override
    public void setVariablesForDataSets() {}

    @Override
    public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String,String>> result) {}

    @Override
    public int getRowLayout() {
        return R.layout.video_galleries_list_row;
    }

    @Override
    protected void onStop() {
        // Ends the analytics session that onStart registers, so the two calls stay paired.
        FlurryAgent.onEndSession(this);
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Utils.registerFlurryAgent(this);
    }
}

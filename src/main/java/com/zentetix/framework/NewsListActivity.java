/*
 * Shows a list of news items, fetching them from a REST endpoint with an inner background task and
 * falling back to news cached in the local database when there is no connection.
 * onCreateContentView wires the header, pull-to-refresh, item clicks and the scroll listener, then
 * starts the first load. Scrolling to the end starts a second task on nextDataUrl to fetch the
 * next page. The inherited flags genericLoad, loadMore, ptrTriggered, isDataLoading and haveNet
 * are read by both the UI callbacks and the task, and they decide whether a result replaces the
 * adapter or is appended to it. A category popup and a location header view can each re-filter the
 * list.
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
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang3.StringUtils;

public class NewsListActivity extends ZenteTixListActivity
{

	/* ASYNC TASK */
	private NewsRestAsyncTask	newsTask;
	/**
	 * Page task, kept apart from newsTask so that a refresh or onDestroy can cancel both the full
	 * load and a pending page load.
	 */
	private NewsRestAsyncTask	loadMoreTask;

	/* ARRAYADAPTERS */
	private NewsArrayAdapter	mNewsArrayAdapter;

	/* VIEWS */
	private ChangeLocationView	changeLocation; // optional

	/**
	 * Filled once by downloadLocations; while it stays null, every task run tries the download
	 * again.
	 */
	private LocationFilterItem  locationFilter;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		onCreateContentView();
	}

	/**
	 * Restarts the whole load; used by the retry button and the location listener. With a
	 * connection, the next result is marked as a generic load that replaces the list. Without one,
	 * only haveNet is cleared and genericLoad keeps its previous value. The running main task is
	 * cancelled and the online data set is emptied before a new first-page request is built.
	 */
	protected void onViewRestart()
	{
		if (haveNetConnection())
		{
			haveNet = true;
			genericLoad = true;
			ptrTriggered = false;
		}
		else
		{
			haveNet = false;
		}

		if (newsTask != null)
			newsTask.cancel(true);
		mOnlineDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

		if (offlineBody != null)
			offlineBody.setVisibility(View.GONE);

		if (pBarLayout != null)
			showPBar();

		newsTask = new NewsRestAsyncTask(categoryName, genericLoad);
		// setupRequest builds the first-page URL, which becomes urls[0] in doInBackground.
		newsTask.run(newsTask.setupRequest());
	}

	/**
	 * Both tasks are cancelled before the base teardown; the first result callback checks
	 * isCancelled before touching the list.
	 */
	@Override
	protected void onDestroy()
	{
		if (changeLocation != null)
			changeLocation.setVisibility(View.GONE);

		if (newsTask != null)
			newsTask.cancel(true);

		if (loadMoreTask != null)
			loadMoreTask.cancel(true);

		super.onDestroy();
	}

	@Override
	public void onCreateContentView()
	{
		//We add the view of the location only on tables header if implemented
		if (tableHeader != null)
		{
			changeLocation = (ChangeLocationView) tableHeader.findViewById(R.id.changePlace);
			// The location view is made visible only when the multilocation setting equals YES,
			// ignoring case, but it is wired up in every case so the task can later pass it
			// filters.
			if (IPConstants.app_settings.get("app_std_is_multilocation_app") != null && IPConstants.app_settings.get("app_std_is_multilocation_app").compareToIgnoreCase("YES") == 0)
			{
				changeLocation.setVisibility(View.VISIBLE);
			}

			changeLocation.setmAppPreference(mAppPreference);
			changeLocation.setmDatabaseHelper(mDatabaseHelper);
			changeLocation.setParentActivity(this);
			// A new location restarts the load; for multilocation apps, setupRequest then appends
			// the default_location_id preference to the URL.
			changeLocation.setOnChangeLocationListener(new ChangeLocationView.OnChangeLocationListener()
			{
				@Override
				public void onLocationChanged(Cursor cursor)
				{
					onViewRestart();
				}
			});
		}

		if (getIntent() == null)
		{
			Logger.logD("NewsListActivity", "newslist parent intent null");
		}
		if (getIntent() != null && getIntent().hasExtra("section_uniqueid"))
		{
		}

		try
		{
			// Row layout id reused by every NewsArrayAdapter built later, online or offline.
			row = getRowLayout();

			ImageManager mImageManager = new ImageManager(mContext);
			if (mImageManager.haveImage("app_custom_news_bg"))
				bgContainer.loadImage(IPConstants.app_settings.get("app_custom_news_bg"), true, null);

			if (wantGPS)
			{
				if (mappa != null)
				{
					mappa.setVisibility(View.VISIBLE);
					mappa.setOnClickListener(mapListener);
				}
			}

			if (spinner != null)
			{
				spinner.setVisibility(View.VISIBLE);
				spinner.setOnClickListener(changeCategoryListener);
			}

			tvRetry.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					onViewRestart();
				}
			});

			// The header is kept only when app_has_header is yes. app_has_custom_header set to yes
			// selects the "news" background, any other case the default. The title is the
			// configured news title, or component for categorised lists, upper-cased when
			// app_std_title_header_uppercase is yes.
			if (IPConstants.app_settings.containsKey("app_has_header") && IPConstants.app_settings.get("app_has_header").equalsIgnoreCase("yes"))
			{
				if (IPConstants.app_settings.containsKey("app_has_custom_header"))
				{
					if (IPConstants.app_settings.get("app_has_custom_header").equalsIgnoreCase("yes"))
					{
						tableHeader = CustomTableHeader.setBackGroundOfTableHeader(getActivity(), tableHeader, "news");
					}
					else
					{
						tableHeader = CustomTableHeader.setBackGroundOfTableHeader(getActivity(), tableHeader, null);
					}
				}
				else
				{
					tableHeader = CustomTableHeader.setBackGroundOfTableHeader(getActivity(), tableHeader, null);
				}

				if (!isCategorised)
				{
					if (IPConstants.app_settings.containsKey("app_std_title_header_uppercase") && IPConstants.app_settings.get("app_std_title_header_uppercase").equalsIgnoreCase("yes"))
					{
						tvHeaderTitle.setText(IPConstants.app_settings.get("app_std_news_view_title").toUpperCase(Locale.getDefault()));
					}
					else
					{
						tvHeaderTitle.setText(IPConstants.app_settings.get("app_std_news_view_title"));
					}
				}
				else
				{
					if (IPConstants.app_settings.containsKey("app_std_title_header_uppercase") && IPConstants.app_settings.get("app_std_title_header_uppercase").equalsIgnoreCase("yes"))
					{
						tvHeaderTitle.setText(component.toUpperCase(Locale.getDefault()));
					}
					else
					{
						tvHeaderTitle.setText(Utils.capitalizeFirstLetters(component));
					}
				}
			}
			else
			{
				// With no header, the view is hidden and detached; any exception from the removal
				// is swallowed so setup continues.
				tableHeader.setVisibility(View.GONE);
				try
				{
					mListView.removeHeaderView(tableHeader);
				}
				catch (Exception e)
				{
				}
			}

			// A pull stamps the last-updated label with the current date and time and sets
			// ptrTriggered so the result replaces the rows. resetParams clears genericLoad,
			// loadMore and nextDataUrl, and both running tasks are cancelled before a fresh
			// first-page task starts.
			mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
			{
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView)
				{
					String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

					ptrTriggered = true;
					resetParams();
					if (newsTask != null)
						newsTask.cancel(true);
					if (loadMoreTask != null)
						loadMoreTask.cancel(true);

					newsTask = new NewsRestAsyncTask(categoryName, genericLoad);
					newsTask.run(newsTask.setupRequest());
				}
			});

			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{

				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
				{
					try
					{
						// The row id is narrowed with safeLongToInt and mapped to the item's
						// unique id; any failure is only logged, so the detail screen is not
						// opened.
						String uniqueID = getUniqueId(NumberUtils.safeLongToInt(id));

						showDetail(uniqueID);
					}
					catch (ItemNotFoundException e)
					{
						e.printStackTrace();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

				}
			});

			mListView.setOnScrollListener(new AbsListView.OnScrollListener()
			{

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
				{
					boolean isLoadMore = false;
					/*
					 * If every item is visible the user can't scroll any
					 * more, so the footer is hidden
					 */

					if (visibleItemCount == totalItemCount)
					{
						tableFooter.setVisibility(View.GONE);
					}

					// first + 1 + visible > total is the same test as first + visible >= total, so
					// it is true once the last row is on screen. For example, with 20 rows and 10
					// visible, first = 9 gives 20, which is not greater than 20, while first = 10
					// gives 21, which triggers.
					if ((firstVisibleItem + 1 + visibleItemCount) > totalItemCount)
						isLoadMore = true;
					if (isLoadMore)
					{
						// A page load starts only if none is in flight and the list is not idle,
						// so onScroll calls made while the list is at rest do not start one.
						if (!isDataLoading && (mCurrentScrollState != SCROLL_STATE_IDLE))
						{

							// Page results must be appended, so genericLoad is cleared before the
							// task is created.
							genericLoad = false;
							try
							{
								haveNet = haveNetConnection();

								// Paging needs loadMore to be true; resetParams sets it to false.
								if (loadMore)
								{
									try
									{

										Calendar cal = Calendar.getInstance(getApplication().getResources().getConfiguration().locale);
										tvFooterDate.setText(TimeDateUtils.formatWithLocale2(cal.getTime()));

										// An empty next URL, or EOF in any case, means there is no
										// further page, so no task is started.
										if ((Utils.isNotEmpty(nextDataUrl)) && !nextDataUrl.equalsIgnoreCase("EOF"))
										{
											isDataLoading = true;
											if (loadMoreTask != null)
												loadMoreTask.cancel(true);
											loadMoreTask = new NewsRestAsyncTask(categoryName, genericLoad);
											loadMoreTask.run(nextDataUrl);
										}

										setFooterVisible(true);
									}
									catch (RejectedExecutionException rex)
									{
										// Clearing the flag on failure lets a later scroll try
										// again.
										isDataLoading = false;
										setFooterVisible(false);
									}
									catch (Exception ex)
									{
										isDataLoading = false;
										setFooterVisible(false);
									}

								}

							}
							catch (java.lang.IllegalStateException e)
							{
								e.printStackTrace();
								tableFooter.setVisibility(View.GONE);
							}
						}
					}

				}

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState)
				{
					// Stored for the non-idle check in onScroll.
					mCurrentScrollState = scrollState;
				}
			});

			// genericLoad has just been set, so the choice below depends only on isDataLoading.
			// The list stays hidden until a result arrives. The task itself switches to the
			// database when haveNet is false.
			genericLoad = true;
			ptrTriggered = false;
			if (newsTask != null)
				newsTask.cancel(true);
			if (loadMoreTask != null)
				loadMoreTask.cancel(true);

			haveNet = haveNetConnection();

			if (genericLoad && !isDataLoading)
			{
				mListView.setVisibility(View.GONE);
				newsTask = new NewsRestAsyncTask(categoryName, genericLoad);
				newsTask.run(newsTask.setupRequest());
			}
			else
			{
				offlineListView();
			}

		}
		catch (NumberFormatException nfe)
		{
			nfe.printStackTrace();
			// Any failure while setting up the screen shows the nodata state.
			handleExceptions(mListView, offlineBody, pBarLayout, "nodata");
		}
		catch (Resources.NotFoundException rnfe)
		{
			rnfe.printStackTrace();
			handleExceptions(mListView, offlineBody, pBarLayout, "nodata");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			handleExceptions(mListView, offlineBody, pBarLayout, "nodata");
		}
	}

	/**
	 * Does nothing for an empty id. Otherwise it opens the detail screen with the id and adMap as
	 * extras, and when adBools[2] is set and mManager exists it calls requestAdAndShow with 2000L.
	 */
	private void showDetail(String uniqueID)
	{
		if (StringUtils.isNotEmpty(uniqueID))
		{
			Intent intent = new Intent(getActivity(), NewsDetailActivity.class);
			intent.putExtra("uniqueid", uniqueID);
			intent.putExtra("adMap", adMap);
			startActivity(intent);
			if (adBools[2] && mManager != null)
			{
				mManager.requestAdAndShow(2000L);
			}
		}

	}

	/**
	 * Shared handler for the category spinner; it hands this activity to showPopup.
	 */
	private View.OnClickListener	changeCategoryListener	= new View.OnClickListener()
													{

														@Override
														public void onClick(View v)
														{
															showPopup(NewsListActivity.this);
														}
													};

	/**
	 * Returns paging state to a first-page start. The adapter is cleared and dropped only when one
	 * exists and the network is up, so offline the old rows stay until something replaces them.
	 * haveNet is refreshed in both branches.
	 */
	@Override
	public void resetParams()
	{
		genericLoad = false;
		loadMore = false;

		if (mNewsArrayAdapter != null && haveNetConnection())
		{
			haveNet = true;
			mNewsArrayAdapter.clear();
			mNewsArrayAdapter = null;
		}
		else
		{
			haveNet = haveNetConnection();
		}

		removePushExtras();

		nextDataUrl = "";
	}

	/**
	 * Fills the list from the database. Rows for the category come from category_id when the
	 * intent has a category extra and category_id is set; otherwise every news row comes from an
	 * empty filter. No rows shows nonet or nodata depending on connectivity. After both the
	 * success and failure paths, the cursor is passed to manageCursor and the spinner and pull
	 * indicator are finished.
	 */
	@Override
	public void offlineListView()
	{
		haveNet = false;
		Cursor c = null; 
		
		try
		{
			if (getIntent() != null && getIntent().hasExtra("category") && Utils.isNotEmpty(category_id))
			{
				c = mDatabaseHelper.getNewsByCategory(category_id); 
			}
			else
			{
				c = mDatabaseHelper.getFilteredNews("");
			}

			if (c.getCount() > 0)
			{
				offlineBody.setVisibility(View.GONE);
				mOfflineDataSet = converter(c);
				mNewsArrayAdapter = new NewsArrayAdapter(getActivity(), row, converter(c), wantGPS, haveNet, gps);
				mListView.setAdapter(mNewsArrayAdapter);

				/*
				 * if there are no more news to load delete the footer child
				 * view
				 */
				if (tableFooter.getVisibility() == View.GONE && !loadMore)
				{
					try
					{
						mListView.removeFooterView(tableFooter);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}

				mListView.setVisibility(View.VISIBLE);

				// The offline toast appears only for a user pull, so an offline refresh gives
				// visible feedback.
				if (ptrTriggered)
					showOfflineToast();
			}
			else
			{
				if (haveNetConnection())
				{
					handleExceptions(mListView, offlineBody, pBarLayout, "nodata");
				}
				else
				{
					handleExceptions(mListView, offlineBody, pBarLayout, "nonet");
				}

			}

		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			handleExceptions(mListView, offlineBody, pBarLayout, "nodata");
		}
		Utils.manageCursor(c);
		
		dismissPBar();
		mPullRefreshListView.onRefreshComplete();
	}

	/**
	 * Left empty; rows are filled by onPrePostExecute and offlineListView.
	 */
	@Override
	public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet)
	{
	}

	@Override
	public void setVariablesForDataSets()
	{
	}

	/**
	 * Loads one page: the download and database work run off the UI thread, and list changes are
	 * posted with runOnUiThread.
	 */
	private class NewsRestAsyncTask extends AsyncTask
	{
		private String	categoryName	= "";

		NewsRestAsyncTask(String categoryName, boolean genericLoad)
		{
			super(getActivity(), false);
			this.categoryName = categoryName;
		}

		/**
		 * Location filters are fetched first. Online, the response at urls[0] is parsed and the
		 * list update is posted before the rows are written to app_news and mDeleteSet rows are
		 * deleted, so the list does not wait for the write. Failures in the write, including
		 * Errors, are swallowed. Offline, cached news is read back instead.
		 */
		@Override
		protected Void doInBackground(final String... urls)
		{
			Log("URL CALLED: " + urls[0]);

			downloadLocations();

			if (haveNet)
			{
				final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = parseJSON(queryRESTurl(getActivity(), urls[0], offlineBody, pBarLayout));

				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if (!isCancelled())
							onPrePostExecute(mDataSet);
					}
				});

				try
				{
					mDatabaseHelper.createOrUpdate(mDataSet, null, "app_news ", "NO");
					mDatabaseHelper.deleteData(mDeleteSet, "app_news ");
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				catch (Error e)
				{

				}
			}
			else
			{
				Cursor news = mDatabaseHelper.getNews();
				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mData = Utils.parseDataFromCursor(news);
				// A null or empty cache falls through to offlineListView on the UI thread, which
				// shows the nonet or nodata state.
				if (mData != null && mData.size() != 0)
				{
					mOfflineDataSet = mData;
					onPrePostExecute(mData);
				}
				else
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							dismissProgressDialog(mProgressDialog);

							offlineListView();
						}
					});
				}
			}
			return null;
		}

		//Method of download the news locations or filters
		private void downloadLocations()
		{
			//Manage the location
			if (locationFilter == null)
			{
				// A null stream from the GET leaves locationFilter null so the next run retries. A
				// JSON error or a null parse result still stores an empty filter array, which
				// stops later downloads.
				String newsLocationUrl = UrlsFactory.getNewsLocationUrl(MainApplication.getResourceDescriptor().getUser_id());
				HTTPConnection conn = new HTTPConnection();
				InputStream is = conn.doGet(newsLocationUrl);

				if (is != null)
				{
					Gson parse = new Gson();
					InputStreamReader isr = new InputStreamReader(is);

					LocationFilterItem locationFilter = new LocationFilterItem(new LocationFilterItem.Filter[] {});

					try
					{
						LocationFilterItem parsed = parse.fromJson(isr, LocationFilterItem.class);
						if (parsed != null)
							locationFilter = parsed;
					}
					catch (JsonSyntaxException e1)
					{
						e1.printStackTrace();
					}
					catch (JsonIOException e1)
					{
						e1.printStackTrace();
					}

					// Assigns the activity field, not the local variable of the same name declared
					// above.
					NewsListActivity.this.locationFilter = locationFilter;

					try
					{
						isr.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					try
					{
						is.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}

					changeLocation.setFilters(locationFilter);
				}
			}
		}

		@Override
		protected void onPostExecute(Void unusedresult)
		{
			super.onPostExecute(unusedresult);
		}

		/**
		 * When result is non-null, the UI-thread runnable builds a new adapter if ptrTriggered or
		 * genericLoad is set or no adapter exists, and otherwise appends each item. So a first
		 * load or a refresh replaces the rows, while a page load adds to them. The progress dialog
		 * and isDataLoading are cleared on the calling thread right after posting, possibly before
		 * the runnables have run.
		 */
		@Override
		public void onPrePostExecute(final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result)
		{
			try
			{
				if (result != null)
				{

					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							if ((ptrTriggered || genericLoad) && mNewsArrayAdapter != null)
							{
								mNewsArrayAdapter.clear();
								mNewsArrayAdapter = null;
							}

							if (mNewsArrayAdapter == null)
							{
								mNewsArrayAdapter = new NewsArrayAdapter(getActivity(), row, result, wantGPS, haveNet, gps);
							}
							else
							{
								for (ConcurrentHashMap<String, String> item : result)
								{
									mNewsArrayAdapter.add(item);
								}
							}

							if (genericLoad)
              offlineBody.setVisibility(View.GONE);

							mListView.setAdapter(mNewsArrayAdapter);
							mNewsArrayAdapter.notifyDataSetChanged();
							// Restore last viewed item
							if (loadMore)
							{
								// After a page is appended, the selection moves to count minus 9;
								// for example, 30 rows select position 21.
								mListView.setSelection(mNewsArrayAdapter.getCount() - 9);
							}

							// nextDataUrl must be non-null here; at EOF the last row is selected.
							if (nextDataUrl.equalsIgnoreCase("EOF"))
								mListView.setSelection(mNewsArrayAdapter.getCount() - 1);

							// A first-page result hides the footer, and a generic load also jumps
							// to the top.
							if (!loadMore)
							{
								setFooterVisible(false);
								if (genericLoad)
									mListView.setSelection(0);
							}
						}
					});

				}
				// Posted even when result is null, so the pull indicator and spinner always
				// finish.
				runOnUiThread(new Runnable()
				{

					@Override
					public void run()
					{
						mPullRefreshListView.onRefreshComplete();
						dismissPBar();

						try
						{
							if (tableFooter.getVisibility() == View.GONE && !loadMore)
							{
								mListView.removeFooterView(tableFooter);
							}
						}
						catch (Exception e)
						{
						}

						// Manager to modify the visibility of the list if it's a multilocation app
						String multilocation = IPConstants.app_settings.get("app_std_is_multilocation_app");
						// Multilocation apps show the list even when it is empty; other apps show
						// nodata for a null or empty result.
						if (multilocation != null && multilocation.compareToIgnoreCase("yes") == 0)
						{
							mListView.setVisibility(View.VISIBLE);
						}
						else
						{
							if (result != null && result.size() > 0)
							{
								mListView.setVisibility(View.VISIBLE);
							}
							else
							{
								handleExceptions(mListView, offlineBody, pBarLayout, "nodata");
							}
						}

						// Unless the load came from a pull, startActivityByPush may open the news
						// detail screen through its class path.
						if (!ptrTriggered)
						{
							String newsDetail = ClassUtils.getActivityPath(NewsDetailActivity.class.getSimpleName());
							startActivityByPush(newsDetail);
						}

					}
				});

			}
			catch (Exception e)
			{
				e.printStackTrace();
				isDataLoading = false;
				dismissProgressDialog(mProgressDialog);
				handleExceptions(mListView, offlineBody, pBarLayout, "nodata");
			}// end catch
			dismissProgressDialog(mProgressDialog);
			isDataLoading = false;
		}

		/**
		 * Builds the first-page getnews URL. lat and lng stay 0 unless
		 * in.getStringExtra("has_distance") is yes, in which case the GPS position is used; for
		 * example, 45.1 and 7.6 give &lat=45.1&lng=7.6. Multilocation apps add location_id. A
		 * non-blank category name adds a category parameter when in has a category extra. If UTF-8
		 * encoding throws, only the base URL is returned.
		 */
		@Override
		public String setupRequest()
		{
			String s = "";

			double lat = 0;
			double lng = 0;

			try
			{
				if (Utils.isNotEmpty(in.getStringExtra("has_distance")) && in.getStringExtra("has_distance").equalsIgnoreCase("yes"))
				{
					lat = gps.getLatitude();
					lng = gps.getLongitude();
				}

				String URL_EXT = "&lat=" + URLEncoder.encode(lat + "", "UTF-8") + "&lng=" + URLEncoder.encode(lng + "", "UTF-8");

				// if Multilocation modify the URL
				String multilocation = IPConstants.app_settings.get("app_std_is_multilocation_app");
				if (multilocation != null && multilocation.compareToIgnoreCase("YES") == 0)
				{
					URL_EXT += "&location_id=" + AppPreference.getInstance(mContext).getString("default_location_id");
				}

				if (in.hasExtra("category") && categoryName != null && categoryName.trim().length() != 0)
				{
					// URL form encoding turns spaces into + and escapes other reserved characters
					// before the name goes into the query.
					String categoryUTF = URLEncoder.encode(categoryName, "UTF-8");
					s = getBaseUrl("getnews") + "&category=" + categoryUTF + URL_EXT;
				}
				else
				{
					s = getBaseUrl("getnews") + URL_EXT;
				}

			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
				s = getBaseUrl("getnews");
			}

			return s;
		}
	}

	@Override
	public int getRowLayout()
	{
		return R.layout.news_list_row;
	}

	@Override
	protected void onStop()
	{
		// Ends the Flurry session that onStart opens through registerFlurryAgent.
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		Utils.registerFlurryAgent(this);
	}

	/****** Here is the CODE for new Category Management ****/
	private void showPopup(final NewsListActivity ctx)
	{
		// Builds a category popup from the category cursor, which is released once the popup is
		// built. On dismiss, the chosen name filters cached news from the database even when
		// online, and the result replaces mOnlineDataSet and the adapter. An empty choice leaves
		// the list unchanged.
		if (ctx != null)
		{
			try
			{
				Cursor cursor = mDatabaseHelper.getNewsCategory();
				window = new CategoryPopup(ctx, cursor);

				window.setOnDismissListener(new PopupWindow.OnDismissListener()
				{

					@Override
					public void onDismiss()
					{
						if (window != null)
						{
							try
							{
								String category_name = window.getCategory();
								if (Utils.isNotEmpty(category_name))
								{
									// The localized all-categories label maps to an empty filter,
									// the same unfiltered query offlineListView uses.
									if (category_name.equalsIgnoreCase(getString(R.string.all_categories)))
									{
										category_name = "";
									}

									Cursor c = mDatabaseHelper.getFilteredNews(category_name);
									CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mOfflineData = converter(c);

									// If conversion returns null, the previous data set stays and
									// is used for the new adapter.
									if (mOfflineData != null)
									{
										mOnlineDataSet = mOfflineData;
									}

									mNewsArrayAdapter = new NewsArrayAdapter(getActivity(), row, mOnlineDataSet, wantGPS, haveNet, gps);
									mListView.setAdapter(mNewsArrayAdapter);
									Utils.manageCursor(c);
								}
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					}
				});
        Utils.manageCursor(cursor);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}

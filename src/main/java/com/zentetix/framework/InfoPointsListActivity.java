/*
 * Shows a paged list of info points loaded from a REST endpoint, with pull-to-refresh, load-more
 * on scroll and nested sections. On each resume, setParams reads the stored credentials and the
 * section extra. updateUI then either starts a fresh load, when a token, username and password are
 * all stored, or shows an alert asking the user to log in. Each load runs an InfoPointsTask: its
 * background step fetches the URL built by setupRequest and parses it with parseJSON, which sets
 * nextDataUrl, loadMore and the delete set. The rows then go to onPrePostExecute on the UI thread,
 * which builds a new adapter or extends the current one, steered by the shared genericLoad,
 * ptrTriggered, loadMore and isDataLoading flags.
 */
package com.zentetix.framework;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.flurry.android.FlurryAgent;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.Calendar;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public final class InfoPointsListActivity extends ZenteTixListActivity {

	/**
	 * Setting this to null means the next result builds a fresh adapter instead of appending to
	 * the current one; refresh and resetParams rely on that.
	 */
	private InfoPointsArrayAdapter mInfoPointsAdapter;

	/**
	 * Login prompt added once in onCreate and kept hidden until updateAlertView finds no stored
	 * session.
	 */
	private AlertView inForYouAlertView;

	private LinearLayout alertViewContainer;

	/**
	 * 0 for the top-level list, 1 when opened with a non-empty section extra or from the
	 * dashboard; passed to each adapter built here.
	 */
	private int mLevel = 0;

	/**
	 * Task for full loads (first load, restart, pull-to-refresh); it is cancelled before each
	 * replacement so a stale result cannot land after a newer one.
	 */
	private InfoPointsTask task;

	/**
	 * Separate task for paging, so a refresh can cancel an in-flight page request as well as the
	 * full load.
	 */
	private InfoPointsTask loadMoreTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		alertViewContainer = (LinearLayout) findViewById(R.id.alerViewContainer);

		// Guarded so a failure building the alert view still lets onCreateContentView wire up the
		// list.
		try {
			inForYouAlertView = new AlertView(mContext);
			inForYouAlertView.setId(R.id.id);
			inForYouAlertView.setVisibility(View.GONE);
			alertViewContainer.addView(inForYouAlertView);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs after the alert view exists; it reads params again and may start the first load
		// itself.
		onCreateContentView();
	}

	/**
	 * Shared by the alert's button and the alert body, so a tap anywhere on the prompt opens the
	 * login screen.
	 */
	private View.OnClickListener loginListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			try {
				if (view != null && mContext != null && getIntent() != null) {
					startInforYouLoginActivity();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private void updateAlertView(boolean hasActiveSession) {

		if (inForYouAlertView != null) {
			if (!hasActiveSession) {
				inForYouAlertView.setAlertMessage(getString(R.string.skip_login_message));
				inForYouAlertView.setButton("inforyou_login", R.string.login_btn_text);
				inForYouAlertView.findViewById(R.id.btn).setClickable(true);
				inForYouAlertView.findViewById(R.id.btn).setOnClickListener(loginListener);
				inForYouAlertView.setOnClickListener(loginListener);
				inForYouAlertView.hideIcon();
				inForYouAlertView.setVisibility(View.VISIBLE);
				// Besides showing the prompt, puts the list area into the "notloggedin" state,
				// since no request is made without a session.
				handleExceptions(mListView, offlineBody, pBarLayout, "notloggedin");
			} else {
				inForYouAlertView.setVisibility(View.GONE);
			}
		}
	}

	private void startInforYouLoginActivity() {
		if (mContext != null) {
			Intent intent = new Intent(mContext, In4YouLoginActivity.class);
			// Copies every extra of this screen's intent, so the section survives the trip through
			// the login screen.
			intent.putExtras(getIntent());
			intent.putExtra("needOnlyToken", true);
			startActivity(intent);
		}
	}

	protected void updateUI() {
		// Without a session no request is sent at all; only the alert is shown.
		boolean hasActiveSession = isAuthenticatedInForYouLogin();
		if (hasActiveSession) {
			onViewRestart();
		}
		updateAlertView(hasActiveSession);
	}

	protected void onViewRestart() {

		if (haveNetConnection()) {
			haveNet = true;
			genericLoad = true;
			// Clearing ptrTriggered and setting genericLoad makes onPrePostExecute replace the
			// list rather than append to it.
			ptrTriggered = false;

			if (offlineBody != null)
				offlineBody.setVisibility(View.GONE);
			if (pBarLayout != null)
				showPBar();
			if (task != null)
				task.cancel(true);
			task = new InfoPointsTask(genericLoad);
			task.run(task.setupRequest());
		} else {
			haveNet = false;
			handleExceptions(mListView, offlineBody, pBarLayout, "nonet");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-read on each resume so credentials saved by the login activity are picked up on
		// return.
		setParams();

		// The list stays hidden until a result arrives; onPrePostExecute shows it only for a
		// non-empty result.
		if (mListView != null)
			mListView.setVisibility(View.GONE);
		if (offlineBody != null)
			offlineBody.setVisibility(View.GONE);
		if (pBarLayout != null)
			showPBar();
		updateUI();
	}

	private String default_location = "";

	private String username = "";

	private String password = "";

	private String inforYouToken = "";

	private void setParams() {
		try {
			if (mAppPreference != null) {
				// Preference keys are read as stored, spelling included; changing them would lose
				// existing saved values.
				default_location = mAppPreference.getString("default_location_id");
				username = mAppPreference.getString("inforu_username");
				password = mAppPreference.getString("inforu_passwrod");
				inforYouToken = mAppPreference.getString("auth_success");
			}
			// Empty or null means the top-level list; otherwise the request is filtered to this
			// section.
			section = getIntent().getStringExtra("section");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean isAuthenticatedInForYouLogin() {
		// All three values must be non-empty; any one missing counts as logged out.
		return StringUtils.isNotEmpty(inforYouToken) && StringUtils.isNotEmpty(username)
				&& StringUtils.isNotEmpty(password) ? true : false;
	}

	private String section = "";

	@Override
	public void onCreateContentView() {
		try {
			setParams();
			// Row layout id shared by every adapter built in this class, including the
			// category-filtered one.
			row = getRowLayout();
			if (IPConstants.app_settings.containsKey("app_custom_news_bg"))
				bgContainer.loadImage(IPConstants.app_settings.get("app_custom_news_bg"), true, null);

			if (in == null) {
				in = getIntent();
			}
			if (!TextUtils.isEmpty(in.getStringExtra("section")) || isFromDashBoard) {
				mLevel = 1;
			}
			if (wantGPS && mappa != null) {
				mappa.setVisibility(View.GONE);
				mappa.setOnClickListener(mapListener);
			}
			if (spinner != null) {
				spinner.setVisibility(View.GONE);
				spinner.setOnClickListener(changeCategoryListener);
			}
			// Retry goes through updateUI, so it checks the credentials again instead of blindly
			// reloading.
			tvRetry.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					updateUI();
				}
			});
			setTableHeaderTitle("info_points");
			mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

					// ptrTriggered plus resetParams dropping the adapter make the new result
					// replace the old rows.
					ptrTriggered = true;
					resetParams();
					if (task != null)
						task.cancel(true);
					if (loadMoreTask != null)
						loadMoreTask.cancel(true);
					task = new InfoPointsTask(genericLoad);
					task.run(task.setupRequest());
				}
			});

			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					// Rows carry a section value under tag R.id.id; a tapped row with no such tag
					// does nothing.
					String section = (String) view.getTag(R.id.id);

					if (StringUtils.isNotEmpty(section)) {
						// Opens another instance of this screen for the child section; the section
						// extra there sets mLevel to 1.
						Intent intent = new Intent(getActivity(), InfoPointsListActivity.class);
						if (in != null)
							intent.putExtras(in);
						intent.putExtra("section", section);
						startActivity(intent);
					}
				}
			});

			mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					boolean isLoadMore = false;
					// When every item fits on screen there is nothing to page to, so the footer is
					// hidden.
					if (visibleItemCount == totalItemCount) {
						tableFooter.setVisibility(View.GONE);
					}
					// Fires near the end of the list: with 20 items and 9 visible, first=10 gives
					// 20 > 20, false; first=11 gives 21 > 20, true.
					if (firstVisibleItem + 1 + visibleItemCount > totalItemCount) {
						isLoadMore = true;
					} else {
						isLoadMore = false;
					}
					// Needs an active scroll and no load in flight; isDataLoading is cleared at
					// the end of onPrePostExecute.
					if (isLoadMore && !isDataLoading && mCurrentScrollState != SCROLL_STATE_IDLE) {
						// genericLoad false makes onPrePostExecute append the page to the current
						// adapter.
						genericLoad = false;
						try {
							if (loadMore && haveNetConnection()) {
								haveNet = true;
								try {
									Calendar cal = Calendar.getInstance(getApplication().getResources().getConfiguration().locale);
									tvFooterDate.setText(TimeDateUtils.formatWithLocale2(cal.getTime()));
									// parseJSON sets "EOF" once the server reports no further
									// page, which stops paging here.
									if (StringUtils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF")) {
										isDataLoading = true;
										if (loadMoreTask != null)
											loadMoreTask.cancel(true);
										loadMoreTask = new InfoPointsTask(genericLoad);
										loadMoreTask.run(nextDataUrl);
									}
									tableFooter.setVisibility(View.VISIBLE);
								} catch (RejectedExecutionException exe) {
									// Clearing the flag after the executor refuses the task lets
									// the next scroll try again.
									isDataLoading = false;
									tableFooter.setVisibility(View.GONE);
								} catch (Exception e) {
									tableFooter.setVisibility(View.GONE);
								}
							} else {
								haveNet = false;
								tableFooter.setVisibility(View.GONE);
							}
						} catch (IllegalStateException illegal) {
							illegal.printStackTrace();
							tableFooter.setVisibility(View.GONE);
						}
					}
				}

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					mCurrentScrollState = scrollState;
				}

			});

			// First load: marks it generic and cancels any earlier tasks before starting a new
			// one.
			genericLoad = true;
			ptrTriggered = false;
			if (task != null)
				task.cancel(true);
			if (loadMoreTask != null)
				loadMoreTask.cancel(true);

			if (haveNet && genericLoad && !isDataLoading) {
				haveNet = true;
				mListView.setVisibility(View.GONE);
				task = new InfoPointsTask(genericLoad);
				task.run(task.setupRequest());
			} else {
				offlineListView();
			}
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
		} catch (Resources.NotFoundException nfe) {
			nfe.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void resetParams() {
		genericLoad = false;
		loadMore = false;
		if (mInfoPointsAdapter != null && haveNetConnection()) {
			haveNet = true;
			mInfoPointsAdapter.clear();
			mInfoPointsAdapter = null;
		} else {
			haveNet = haveNetConnection();
		}
		removePushExtras();

		// Cleared so the next response decides paging afresh.
		nextDataUrl = "";
	}

	@Override
	public void offlineListView() {
		haveNet = false;
		mListView.setVisibility(View.GONE);
		handleExceptions(mListView, offlineBody, pBarLayout, "nonet");
		dismissPBar();
		mPullRefreshListView.onRefreshComplete();
	}

	@Override
	public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {

	}

	@Override
	public void setVariablesForDataSets() {

	}

	/**
	 * The constructor argument is not stored; the outer genericLoad value at the time the result
	 * arrives decides between replacing and appending.
	 */
	private class InfoPointsTask extends AsyncTask {

		InfoPointsTask(boolean generic) {
			super(InfoPointsListActivity.this.getActivity(), false);
		}

		@Override
		protected Void doInBackground(String... urls) {

			// the password query parameter is masked in the log output
			Log("URL CALLED: " + (urls[0] != null ? urls[0].replaceAll("pwd=[^&]*", "pwd=***") : null));
			// haveNet is read when the task runs, not when it was created.
			if (haveNet) {
				// parseJSON returns null on unparsable input; onPrePostExecute then skips the
				// adapter work and shows the empty state.
				final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = parseJSON(queryRESTurl(
						getActivity(), urls[0], offlineBody, pBarLayout));
				InfoPointsListActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						onPrePostExecute(mDataSet);
					}
				});
			} else {
				InfoPointsListActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						dismissProgressDialog(mProgressDialog);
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
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
			try {
				if (result != null) {
					// A refresh or a generic load discards the old rows, so the new adapter starts
					// from this result only.
					if ((ptrTriggered || genericLoad) && mInfoPointsAdapter != null) {
						mInfoPointsAdapter.clear();
						mInfoPointsAdapter = null;
					}
					if (mInfoPointsAdapter == null) {
						mInfoPointsAdapter = new InfoPointsArrayAdapter(getActivity(), row, (result), mLevel);
					} else {
						// Only paging results are appended; a generic load with a kept adapter
						// adds nothing.
						if (!genericLoad) {
							for (ConcurrentHashMap<String, String> item : result) {
								mInfoPointsAdapter.add(item);
							}
						}
					}
					if (genericLoad) {
						offlineBody.setVisibility(View.GONE);
					}
					mListView.setAdapter(mInfoPointsAdapter);
					if (loadMore)
						mListView.setSelection((mInfoPointsAdapter.getCount() - 9));
					// On the last page the selection jumps to the final row.
					if (nextDataUrl.equalsIgnoreCase("EOF"))
						mListView.setSelection(mInfoPointsAdapter.getCount() - 1);
					if (!loadMore) {
						tableFooter.setVisibility(View.GONE);
						if(genericLoad)
                       	 mListView.setSelection(0);
					}
				}
				mPullRefreshListView.onRefreshComplete();
				dismissPBar();

				// With no further pages the footer is removed from the list for good; the empty
				// catch covers a footer that is already gone.
				if (tableFooter.getVisibility() == View.GONE && !loadMore) {
					try {
						mListView.removeFooterView(tableFooter);
					} catch (Exception e) {
					}
				}

				// A null or empty result hides the login alert and shows the "nolocationdata"
				// state instead of the list.
				if (result != null && result.size() != 0) {
					mListView.setVisibility(View.VISIBLE);
				} else {
					if (inForYouAlertView != null)
						inForYouAlertView.setVisibility(View.GONE);
					handleExceptions(mListView, offlineBody, pBarLayout, "nolocationdata");
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			dismissProgressDialog(mProgressDialog);
			// Cleared even after an exception, so scrolling can always request the next page.
			isDataLoading = false;
		}

		@Override
		public String setupRequest() {
			String username = AppPreference.getInstance(mContext).getString("inforu_username");
			String password = AppPreference.getInstance(mContext).getString("inforu_passwrod");
			String inForYouToken = getIn4UToken(mContext);
			if (!TextUtils.isEmpty(section)) {
				if (StringUtils.isNotEmpty(username) && StringUtils.isNotEmpty(password) && StringUtils.isNotEmpty(inForYouToken)) {
					return getBaseHttpsUrl("getinfopoint") + "&location_id=" + default_location + "&usr=" + Uri.encode(username) + "&pwd=" + Uri.encode(password) + "&section=" + section;
				} else {
					return getBaseUrl("getinfopoint") + "&location_id=" + default_location + "&section=" + section + "&anonymous=1";
				}
			} else {
				if (StringUtils.isNotEmpty(username) && StringUtils.isNotEmpty(password) && StringUtils.isNotEmpty(inForYouToken)) {
					return getBaseHttpsUrl("getinfopoint") + "&location_id=" + default_location + "&usr=" + Uri.encode(username) + "&pwd=" + Uri.encode(password);
				} else {
					return getBaseUrl("getinfopoint") + "&location_id=" + default_location + "&anonymous=1";
				}
			}
		}
	}

	@Override
	public int getRowLayout() {
		return R.layout.infopoints_list_row;
	}

	/**
	 * Same parsing as parseJSON, but any failure shows the "nonet" state whatever the login
	 * status.
	 */
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseInfoPointsJSON(String result) {

		JSONObject jObject;
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSetJSON = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		try {
			jObject = new JSONObject(result);
			Iterator<String> keys = jObject.keys();
			// Reset before reading the keys so a response with no "next" key ends paging.
			nextDataUrl = "";
			while (keys.hasNext()) {
				String currentKey = keys.next();
				if (currentKey.equalsIgnoreCase("data")) {

					JSONArray mJSONData = jObject.getJSONArray(currentKey);
					for (int i = 0; i < mJSONData.length(); i++) {
						JSONObject innerJObject = mJSONData.getJSONObject(i);
						Iterator<String> innerKeys = innerJObject.keys();
						ConcurrentHashMap<String, String> dataMap = new ConcurrentHashMap<String, String>();
						while (innerKeys.hasNext()) {
							String currentInnerKey = innerKeys.next();
							// optString stores each value in its string form, so nested objects or
							// numbers arrive as text.
							dataMap.put(currentInnerKey, innerJObject.optString(currentInnerKey));
						}
						mDataSetJSON.add(dataMap);

					}
				}

				else if (currentKey.equalsIgnoreCase("next")) {
					nextDataUrl = jObject.optString(currentKey).toString();
				} else if (!loadMore && currentKey.equalsIgnoreCase("deleted")) {

					if (mDeleteSet != null)
						mDeleteSet.clear();
					JSONArray mJSONDelete = jObject.getJSONArray(currentKey);
					for (int d = 0; d < mJSONDelete.length(); d++) {
						String innerItem = mJSONDelete.optString(d);
						mDeleteSet.add(innerItem);
					}
				}
			}

			sizeLimit = mDataSetJSON.size();
			// Paging continues only with more than 9 rows and a usable next URL: 10 rows with a
			// next URL sets loadMore; 9 rows, or no next URL, marks "EOF".
			if (sizeLimit > 9 && StringUtils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF")) {
				loadMore = true;
				ptrTriggered = false;
			} else {
				loadMore = false;
				nextDataUrl = "EOF";
			}

			// Rows are also collected into mOnlineDataSet, besides being returned to the caller.
			mOnlineDataSet.addAll(mDataSetJSON);
			return mDataSetJSON;
		} catch (Exception e) {
			e.printStackTrace();
			handleExceptions(mListView, offlineBody, pBarLayout, "nonet");
		}

		return null;
	}

	@Override
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseJSON(String result) {

		JSONObject jObject;
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSetJSON = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		try {
			jObject = new JSONObject(result);
			Iterator<String> keys = jObject.keys();
			nextDataUrl = "";
			while (keys.hasNext()) {
				String currentKey = keys.next();
				if (currentKey.equalsIgnoreCase("data")) {

					JSONArray mJSONData = jObject.getJSONArray(currentKey);
					for (int i = 0; i < mJSONData.length(); i++) {
						JSONObject innerJObject = mJSONData.getJSONObject(i);
						Iterator<String> innerKeys = innerJObject.keys();
						ConcurrentHashMap<String, String> dataMap = new ConcurrentHashMap<String, String>();
						while (innerKeys.hasNext()) {
							String currentInnerKey = innerKeys.next();
							dataMap.put(currentInnerKey, innerJObject.optString(currentInnerKey));
						}
						mDataSetJSON.add(dataMap);

					}
				}

				else if (currentKey.equalsIgnoreCase("next")) {
					nextDataUrl = jObject.optString(currentKey);
				} else if (!loadMore && currentKey.equalsIgnoreCase("deleted")) {

					if (mDeleteSet != null)
						mDeleteSet.clear();
					JSONArray mJSONDelete = jObject.getJSONArray(currentKey);
					for (int d = 0; d < mJSONDelete.length(); d++) {
						String innerItem = mJSONDelete.optString(d);
						mDeleteSet.add(innerItem);
					}
				}
			}

			sizeLimit = mDataSetJSON.size();
			if (sizeLimit > 9 && Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF")) {
				loadMore = true;
				ptrTriggered = false;
			} else {
				loadMore = false;
				nextDataUrl = "EOF";
			}

			mOnlineDataSet.addAll(mDataSetJSON);
			return mDataSetJSON;
		} catch (Exception e) {
			e.printStackTrace();
			// On a parse failure the shown state depends on login: "nolocationdata" when logged
			// in, "notloggedin" otherwise.
			if (isAuthenticatedInForYouLogin()) {
				handleExceptions(mListView, offlineBody, pBarLayout, "nolocationdata");
			} else {
				handleExceptions(mListView, offlineBody, pBarLayout, "notloggedin");
			}
		}

		return null;
	}

	@Override
	protected void onDestroy() {
		// Cancels both tasks so neither posts results into a destroyed activity.
		if (task != null)
			task.cancel(true);
		if (loadMoreTask != null)
			loadMoreTask.cancel(true);
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		// Ends the Flurry session started in onStart; the two calls are paired.
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Utils.registerFlurryAgent(this);
	}

	private View.OnClickListener changeCategoryListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			showPopup(InfoPointsListActivity.this);

		}

	};

	/**
	 * Shows a category popup built from the category cursor; on dismiss, the chosen category
	 * filters rows from the local database into a new adapter, replacing the network rows.
	 */
	private void showPopup(final InfoPointsListActivity ctx) {
		if (ctx != null) {
			try {
				Cursor cursor = mDatabaseHelper.getNewsCategory();
				window = new CategoryPopup(ctx, cursor);
				window.setOnDismissListener(new PopupWindow.OnDismissListener() {

					@Override
					public void onDismiss() {
						if (window != null) {
							try {
								String category_name = window.getCategory();
								if (StringUtils.isNotEmpty(category_name)) {
									// The "all categories" label maps to an empty filter.
									category_name = category_name.equalsIgnoreCase(getString(R.string.all_categories)) ? "" : category_name;
									Cursor c = mDatabaseHelper.getFilteredNews(category_name);
									mInfoPointsAdapter = new InfoPointsArrayAdapter(getActivity(), row, converter(c), mLevel);
									mListView.setAdapter(mInfoPointsAdapter);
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

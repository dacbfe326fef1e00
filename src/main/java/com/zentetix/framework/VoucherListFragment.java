/*
 * Shows the signed-in user's vouchers for one buy status in a pull-to-refresh list, loading pages
 * from a REST endpoint and falling back to the local SQLite copy when there is no network or the
 * request fails. onCreateView builds and styles the header, dividers, footer and error view from
 * the app settings map, then starts the first load. A VoucherRestAsyncTask fetches JSON off the UI
 * thread, parseJSON turns it into row maps and sets the paging state (nextDataUrl, loadMore), and
 * onPrePostExecute then builds or extends the adapter on the UI thread. Scrolling to the end
 * starts a separate load-more task for nextDataUrl. Shared flags such as isDataLoading,
 * genericLoad and ptrTriggered link the scroll listener, refresh listener and task callbacks, so
 * only one paging request runs at a time.
 */
package com.zentetix.framework;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Much of the state used here (haveNet, genericLoad, loadMore, nextDataUrl, the data sets, adMap,
 * the progress and error views) comes from GenericFragment; this class reads and sets it but does
 * not declare it.
 */
public class VoucherListFragment extends GenericFragment implements IList {

	private ListView mListView;
	/**
	 * Layout resource id for one list row, taken from getRowLayout and passed to every adapter
	 * built here.
	 */
	private int row;
	/**
	 * Task for full loads (first load, refresh, retry, resume). It is kept apart from loadMoreTask
	 * because onPrePostExecute checks which task is calling to choose between replacing and
	 * appending rows.
	 */
	private VoucherRestAsyncTask voucherTask;
	private VoucherRestAsyncTask loadMoreTask;
	/**
	 * Buy status sent as the status query parameter and used to filter cached vouchers; it stays
	 * "0" when the fragment has no arguments.
	 */
	private String buy_status = "0";
	private VouchersArrayAdapter vouchersArrayAdapter;
	private boolean wantGPS;
	private GPSTracker gps;
	private TextView tvFooterDate;
	private boolean isLoginStarted;
	private String tokenId;
	/**
	 * Replaced in onCreateView by the session map from SessionProvider; the initial map is only a
	 * placeholder until then.
	 */
	private HashMap<String, String> loginMap = new HashMap<String, String>(5);
	private TextView mPBarTextView;
	/**
	 * Stored and returned unchanged by getMyPosition and setMyPosition; nothing else in this class
	 * reads it.
	 */
	private int myPosition;
	protected Bundle mSaveInstance;


	/**
	 * Keeps the status in the arguments Bundle so it survives recreation; onCreateView reads it
	 * back as a string, so status 2 becomes buy_status "2".
	 */
	public static VoucherListFragment newInstance(int status) {
		VoucherListFragment pfrag = new VoucherListFragment();

		Bundle args = new Bundle();
		args.putInt("status", status);
		pfrag.setArguments(args);

		return pfrag;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Keeps the activity so background tasks can post work through runOnUiThread and start the
		// login screen.
		mActivity = activity;
	}
	
	@Override
	public void onResume() {
		// Reloads on every resume while a session token exists, whether or not a load is already
		// running; without a token nothing happens here, and the login redirect in executThread is
		// reached only from the other load paths.
		if (getSessionToken().length() > 0) {
			executThread(false);
		}
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log("FragmentVoucherListFragment");

	}
	
	@Override
    public View onCreateView(LayoutInflater mInflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Later helpers such as the session lookup, the database and the settings styling all use
		// this context, so it is set before anything else.
		mContext = mInflater.getContext();

		dismissPBar();
		int rowSpace;
		View layout = mInflater.inflate(R.layout.events_view_layout2, container, false);
		
		try {
			
			LinearLayout headerContainer = (LinearLayout) layout.findViewById(R.id.events_header_container);
			headerContainer.setVisibility(View.GONE);
			
					
			// The token is copied only when the session map has more than one entry and no token
			// was stored before, so an earlier token is never overwritten.
			loginMap = SessionProvider.sessionManager(mContext);
			if (loginMap.size() > 1 && Utils.isEmpty(tokenId)) {
				tokenId = loginMap.get(UserData.KEY_TOKEN);
			}
			
			Bundle args = getArguments();
			if (args != null) {
				// Converts the int argument to text because the REST query and the database filter
				// both take the status as a string.
				buy_status = args.getInt("status") + "";
			}
			
			
			mDatabaseHelper = SQLiteHelper.getInstance(mContext);
			
			row = getRowLayout();
			
		
			/** to check internet connectivity **/
			if (haveNetConnection()) {
				haveNet = true;
			} else {
				haveNet = false;
			}
			
			gps = new GPSTracker(mActivity);
			if (wantGPS) {
				gps.canGetLocation();
			}
			
			pBarLayout = (LinearLayout) layout.findViewById(R.id.pBar_layout);
			// The centred progress indicator is styled and shown only when online; offline, the
			// cached list is drawn right away instead.
			if (haveNet) {
				pBarLayout.setGravity(Gravity.CENTER);
				showPBar();
				mPBarTextView = (TextView) pBarLayout.findViewById(R.id.pBar_text);
				mPBarTextView = CustomProgressBar.setCustomCentertedPBarText(mPBarTextView, mContext);
				pBarLayout = (LinearLayout) CustomProgressBar.setBg(pBarLayout);
			}
			MemCacheableImageView bgContainer = (MemCacheableImageView) layout.findViewById(R.id.background_container);
			ImageManager bg = new ImageManager(mContext);
			Bitmap imageF = bg.getImageF("main_bg");
			bgContainer.setImageBitmap(imageF);
			bgContainer.setScaleType(SCALE_CENTER_CROP);

			
			/** table header **/
			int headerLeftMargin = 0;
			// The left margin setting is parsed as an integer; a bad value throws
			// NumberFormatException, which the outer catch takes, skipping the rest of the setup.
			if (IPConstants.app_settings.containsKey("app_std_table_header_left_margin"))
				headerLeftMargin = Integer.parseInt(IPConstants.app_settings.get("app_std_table_header_left_margin"));
			
			LinearLayout tableHeader =	(LinearLayout) mInflater.inflate(R.layout.cc_table_header, null);
			
			MarqueeTextView tvHeaderTitle = (MarqueeTextView) tableHeader.findViewById(R.id.table_title_header);
			
			int left_padding = headerLeftMargin;
			int right_padding = 0;
			String alignment = "";
			if (Utils.isNotEmpty(IPConstants.app_settings.get("app_std_title_header_alignment"))) {
				alignment = IPConstants.app_settings.get("app_std_title_header_alignment");
			}
			tvHeaderTitle.setPadding(left_padding, 0, right_padding, 0);
			// Left or unset alignment adds 13 to the configured margin, so a margin of 5 gives a
			// left padding of 18; other alignments keep the plain margin.
			if (alignment.trim().equalsIgnoreCase("left") || alignment.trim().equalsIgnoreCase("")) {
				left_padding += 13;
				tvHeaderTitle.setPadding(left_padding, 0, right_padding, 0);
			}
			
			tableHeader = CustomTableHeader.alignTableHeader(tableHeader, tvHeaderTitle);
			tvHeaderTitle.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_header_color")));
			/** uppercase non uppercase toggle option **/
			if (IPConstants.app_settings.containsKey("app_std_title_header_uppercase") && IPConstants.app_settings.get("app_std_title_header_uppercase").equalsIgnoreCase("yes")) {
				tvHeaderTitle.setText(IPConstants.app_settings.get("app_std_vouchers_view_title").toUpperCase());
			} else {
				tvHeaderTitle.setText(IPConstants.app_settings.get("app_std_vouchers_view_title"));
			}			
			if (IPConstants.app_settings.containsKey("app_std_title_header_font_android")) {
				FontManager fManager = FontManager.getInstance(mContext);
				Typeface tvHeaderTypeface = fManager.getFont(IPConstants.app_settings.get("app_std_title_header_font_android"));
				tvHeaderTitle.setTypeface(tvHeaderTypeface);
			}
			if (IPConstants.app_settings.containsKey("app_std_title_header_size")) {
				tvHeaderTitle.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_title_header_size")));
			}
			
			
			
			mPullRefreshListView = (PullToRefreshListView) layout.findViewById(R.id.pull_refresh_list);
			
			// Set a listener to be invoked when the list should be refreshed.
			mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					String label = DateUtils.formatDateTime(
							mContext.getApplicationContext(), System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

					// Update the LastUpdatedLabel
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					// A pull-to-refresh counts as a full reload: any pending task is cancelled,
					// push extras are dropped and ptrTriggered marks the load so that
					// onPrePostExecute replaces the rows and offlineListView can show its offline
					// toast.
					genericLoad = true;
					// stop the earlier async task if queued up
					if (voucherTask != null) {
						voucherTask.cancel(true);
						voucherTask = null;
					}
					
					dismissPBar();
					
					if (haveNetConnection()) {
						haveNet = true;
					} else {
						haveNet = false;
					}
					
					removePushExtras();
					ptrTriggered = true;
					isDataLoading = true;
					executThread(false);
				}
			});
			
			mListView = mPullRefreshListView.getRefreshableView();
			mListView.setHeaderDividersEnabled(false);
			mListView.setScrollingCacheEnabled(false);
			
			// The header is added as a non-selectable row so it scrolls with the list and item
			// clicks cannot land on it.
			mListView.addHeaderView(tableHeader, null, false);
			
			if (IPConstants.app_settings.containsKey("app_has_header") 
				&& IPConstants.app_settings.get("app_has_header").equalsIgnoreCase("yes")) {
				
				if (IPConstants.app_settings.containsKey("app_has_custom_header") 
						&& IPConstants.app_settings.get("app_has_custom_header").equalsIgnoreCase("yes"))
					CustomTableHeader.setBackGroundOfTableHeader(mActivity, tableHeader, "events");
				else
					CustomTableHeader.setBackGroundOfTableHeader(mActivity, tableHeader, null);
			
			} else {				
				// When the app has no header the view is removed and hidden; any failure while
				// removing it is ignored because hiding it is enough.
				try {
					mListView.removeHeaderView(tableHeader);
				} catch (Exception e){
				}
				tableHeader.setVisibility(View.GONE);
			}
			
			registerForContextMenu(mListView);
			
			/* separator color */
			rowSpace = 1; // default
			// A missing separator setting and the value "clear" both give a fully transparent
			// divider, colour 0.
			ColorDrawable listDivider = null;
				
			if (IPConstants.app_settings.containsKey("app_std_table_row_space")) {
				rowSpace = Integer.parseInt(IPConstants.app_settings.get("app_std_table_row_space"));
			}			
			if (IPConstants.app_settings.containsKey("app_std_table_row_separator_color")) {
				if (IPConstants.app_settings.get("app_std_table_row_separator_color").equalsIgnoreCase("clear")) {
					listDivider = new ColorDrawable(0);
					mListView.setDivider(listDivider);
				} else {
					listDivider = new ColorDrawable(ColorParser.parseColor(IPConstants.app_settings.get("app_std_table_row_separator_color")));
					mListView.setDivider(listDivider);					
				}
			} else {
				listDivider = new ColorDrawable(0);
				mListView.setDivider(listDivider);
			}
			mListView.setDividerHeight(rowSpace);
			// With gaps wider than one pixel the list is nudged down by the gap height, for
			// example 4 pixels when the row space is 4.
			if (rowSpace > 1) {
				mListView.scrollBy(0, rowSpace);
			}			
			
			/** transparent table implementation **/
			RelativeLayout.LayoutParams bookingListParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);  
			// The list sits above the ad container so ads never cover the last rows.
			bookingListParams.addRule(RelativeLayout.ABOVE, R.id.adsdkContent);
			
			// Full-width tables have no margins and no inner padding; boxed tables get a 10 pixel
			// margin and a small inner padding so the rounded border stays visible.
			if (IPConstants.app_settings.get("app_std_table_full_width").equalsIgnoreCase("yes")) {
				bookingListParams.setMargins(0, 0, 0, 0);
				mListView.setPadding(0, 0, 0, 0);
			} else {
				bookingListParams.setMargins(10, 10, 10, 10);
				mListView.setPadding(1, 1, 1, 5);
			}
			mPullRefreshListView.setLayoutParams(bookingListParams);			
			
			// box layers
			if (IPConstants.app_settings.get("app_std_table_full_width").equalsIgnoreCase("yes")) {				
				mListView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
			} else {				
				// Colours stay 0, which is transparent, when the setting is "clear"; otherwise
				// they are parsed from the settings string.
				int box_border_color = 0;
				if (!IPConstants.app_settings.get("app_std_box_border_color").equalsIgnoreCase("clear")) {
					box_border_color = ColorParser.parseColor(IPConstants.app_settings.get("app_std_box_border_color"));
				}
				
				int bg_table_color = 0;
				if (!IPConstants.app_settings.get("app_std_bg_table_color").equalsIgnoreCase("clear")) {			
					bg_table_color = ColorParser.parseColor(IPConstants.app_settings.get("app_std_bg_table_color"));
				}
				
				// read the radius
				String border_radius_s = IPConstants.app_settings.get("app_std_border_radius");
				float radius_val = 0;
				
				// A missing or non-numeric radius leaves 0, which gives square corners instead of
				// failing the setup.
				try {
					radius_val = Float.parseFloat(border_radius_s);
				} catch (Exception e) {
				}
				
				GradientDrawable lvBg = CustomGradientDrawable.getShapedDrawable(radius_val, bg_table_color, box_border_color, 2, "round_top");				
				mListView.setBackgroundDrawable(lvBg);							
			}
			
			
			// error view
			offlineBody = (ErrorView) layout.findViewById(R.id.eView);
			offlineBody.setVisibility(View.GONE);
			Button tvRetry = (Button) offlineBody.findViewById(R.id.tvButtonRetry);
			tvRetry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Retry only acts when the network is back: it hides the error view, shows
						// the progress bar, cancels any running task and starts a fresh full load.
						// Offline it only records haveNet false and the error view stays.
						if (haveNetConnection()) {	
							haveNet = true;
							genericLoad = true;
							ptrTriggered = false;
							if (offlineBody != null)
								offlineBody.setVisibility(View.GONE);
							if (pBarLayout != null) {
								showPBar();
							}
							if (voucherTask != null)
								voucherTask.cancel(true);
							executThread(genericLoad);
						} else {
							haveNet = false;
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			
			
			/** footer */
			Animation rotAnim = CustomProgressBar.getAnimation();
			
			// The footer shows a spinning image and a last-updated date while the next page loads;
			// it is added as a non-selectable row at the end of the list.
			tableFooter =  (LinearLayout) mInflater.inflate(R.layout.cc_table_footer, null);
		
			tableFooter = CustomProgressBar.setPBarLayoutBG(tableFooter, mContext);
			
			ImageView mPBarImageView = (ImageView) tableFooter.findViewById(R.id.pBar_image);
			Float scale = CustomProgressBar.getPBarScalingFactor("footer");		
		    mPBarImageView.setBackgroundDrawable(BitmapLoader.getScaledImageDrawable(R.drawable.default_ptr_rotate, scale, mContext));
			
		    mPBarTextView = (TextView) tableFooter.findViewById(R.id.pBar_text);
		    mPBarTextView = CustomProgressBar.setCustomPBarFooterText(mPBarTextView, mContext);
		    
		    tvFooterDate = (TextView) tableFooter.findViewById(R.id.tvUpdateDate);
		    // The date line is styled only when the setting is "yes"; if the key is missing it is
		    // hidden, and any other value leaves it visible with its default look.
		    if (IPConstants.app_settings.containsKey("app_std_progressbar_date_visibility")) {
				if ((IPConstants.app_settings.get("app_std_progressbar_date_visibility")).equals("yes")) {
					tvFooterDate = CustomProgressBar.setCustomPBarDateText(tvFooterDate, mContext);
				}
			} else {
				tvFooterDate.setVisibility(View.GONE);
			}
		    
				
			tableFooter.setGravity(Gravity.CENTER);
			mListView.addFooterView(tableFooter, null, false);
			if (rotAnim != null) {
				mPBarImageView.startAnimation(rotAnim);
			}
			mListView.setSelector(R.drawable.list_selector);
			
			mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {

					// When every row fits on screen there is nothing to page into, so the footer
					// is hidden.
					if (visibleItemCount == totalItemCount) {
						tableFooter.setVisibility(View.INVISIBLE);
					}

					// True once the last row is on screen: with firstVisibleItem 15,
					// visibleItemCount 5 and totalItemCount 20 the sum is 21, which exceeds 20; at
					// firstVisibleItem 14 it is 20 and nothing loads.
					boolean loadMore =
							firstVisibleItem + 1 + visibleItemCount > totalItemCount;

					if(loadMore && !isDataLoading){
						// Loads run only during an active scroll or fling, not from layout passes
						// in the idle state, so adding rows cannot start another request by
						// itself.
						if (mCurrentScrollState == SCROLL_STATE_IDLE) {
							isDataLoading = false;
						} else {
							genericLoad = false;
							try {
								// The qualified name reads the fragment's loadMore flag set by
								// parseJSON, not the local loadMore computed above.
								if (VoucherListFragment.this.loadMore && haveNetConnection()) {
									haveNet = true;
                                    try {
                                        Calendar cal = Calendar.getInstance(getActivity().getApplication().getResources().getConfiguration().locale);
                                        tvFooterDate.setText(TimeDateUtils.formatWithLocale2(cal.getTime()));

                                        // EOF or an empty next URL means the last page is already
                                        // shown, so only the footer date is updated.
                                        if (Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF")) {
                                            isDataLoading = true;

                                            // Only one page request may run, so an older load-more
                                            // task is cancelled before the next one starts.
                                            if (loadMoreTask != null) {
                                                loadMoreTask.cancel(true);
                                            }

                                            loadMoreTask = new VoucherRestAsyncTask(false);
                                            loadMoreTask.run(nextDataUrl);
                                        }

                                        tableFooter.setVisibility(View.VISIBLE);
                                    } catch (RejectedExecutionException re) {
                                        // The task executor refused the work, so isDataLoading is
                                        // cleared to let a later scroll try again.
                                        isDataLoading = false;
                                        tableFooter.setVisibility(View.INVISIBLE);
                                    } catch (Exception e) {
                                        tableFooter.setVisibility(View.INVISIBLE);
                                    }									
								} else {
									haveNet = false;
									tableFooter.setVisibility(View.INVISIBLE);
								}
							} catch (IllegalStateException  ise) {
								ise.printStackTrace();
								tableFooter.setVisibility(View.INVISIBLE);
							}
						}
					}

				}
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					mCurrentScrollState = scrollState;
				}});
			
			// click listeners
			
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view,
						int position, long id) {
					// The row id is narrowed to int for getRowMap; rows lacking status or vcode
					// are ignored.
					int iid = NumberUtils.safeLongToInt(id);
					
					try {
						ConcurrentHashMap<String, String> rowMap = getRowMap(iid);
                        if (rowMap != null) {

							if (rowMap.size() > 0 &&
									rowMap.containsKey("status") && rowMap.containsKey("vcode")) {
								
								String status = rowMap.get("status");
								Intent intent;
								// Status "3" opens the gift detail screen; any other status opens
								// the voucher detail screen. Both get the status, the voucher code
								// and the ad settings.
								if (status.compareToIgnoreCase("3") == 0) {
									intent = new Intent(mContext, GiftDetailActivity.class);
								} else {
									intent = new Intent(mContext, VoucherDetailActivity.class);
								}
								intent.putExtra("status", status);
								intent.putExtra("vcode", rowMap.get("vcode"));
								intent.putExtra("adMap", adMap);
								startActivity(intent);
								// The third ad flag, taken from adv_settings in the last response,
								// decides whether an ad is requested after the detail screen
								// opens.
								if (adBools[2]) {
									if (mManager != null) {
										mManager.requestAdAndShow(2000);
									}
								}
							}
						}
					} catch (ItemNotFoundException infe) {
						infe.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
			});
			
			
			// The list stays hidden until onPrePostExecute or offlineListView has rows to show, so
			// an empty styled table never flashes.
			mListView.setVisibility(View.GONE);
			
			
			// handle end of all onCreateView processes - one time settings
			
			// to execute async task
			if (haveNetConnection()) {
				haveNet = true;
				
				genericLoad = true;
				
				// genericLoad has just been set, so this only checks that no load is already
				// running.
				if (genericLoad && !isDataLoading) {
					if (voucherTask != null) {
						voucherTask.cancel(true);
						voucherTask = null;
					}
					isDataLoading = true;
					executThread(false);
				}
				
			} else {
				haveNet = false ;
				offlineListView();
			}
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
		}
		
		// Runs even when setup stopped at a NumberFormatException, so the ad container is always
		// bound before the layout is returned.
		adLayout = (RelativeLayout) layout.findViewById(R.id.adsdkContent);

		return layout;
	}

	
	/**
	 * Reads the token from the current session each call and returns an empty string when there is
	 * no session or no token, so callers test length instead of null.
	 */
	private String getSessionToken() {
		HashMap<String, String> sessionManager = SessionProvider.sessionManager(mContext);
		
		String token = "";
		if (sessionManager != null && sessionManager.size() > 0) {
			if (sessionManager.get(UserData.KEY_TOKEN) != null) {
				token = sessionManager.get(UserData.KEY_TOKEN);
			}
		}
		return token;
	}

	/**
	 * Callers include background threads, so the error view update is posted to the UI thread;
	 * with no attached activity the error is dropped.
	 */
	void handleErrorInFragment(final String errorType) {
		if (mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {                
	            	handleExceptions(mListView, offlineBody, pBarLayout, errorType);     
	            }
	        });
		}		
	}

	private void executThread(boolean genericLoad) {
		String token = getSessionToken();
		// Without a token no request is made: the login screen opens and the list shows the
		// not-logged-in error.
		if (token.length() > 0) {
			voucherTask = new VoucherRestAsyncTask(genericLoad);
			voucherTask.run(voucherTask.setupRequest());
		} else {
			startLoginViewActivity(mActivity, token);
			handleErrorInFragment("notloggedin");
		}		
	}
	
	
	
	// reset parameters
	
	@Override
	public void resetParams() {
		genericLoad = false;
		loadMore = false;
		
		// The adapter is cleared only when online; offline the current rows stay and only the
		// network flag is reset.
		if ( vouchersArrayAdapter != null && (haveNetConnection() == true)) {
			haveNet = true;
			vouchersArrayAdapter.clear();
			vouchersArrayAdapter = null;
		} else {
			haveNet = false;
		}
		
		removePushExtras();
		// Clearing nextDataUrl stops any paging until a new response sets the next page again.
		nextDataUrl = "";
	}
	
	
	@Override
	public void offlineListView() {
		haveNet = false; // forcefully reset flag
		
		try {

			// Cached vouchers are filtered by the same buy status used online, so the offline list
			// matches the tab.
			Cursor c = mDatabaseHelper.getVouchers(buy_status);
			
			if (c.getCount() > 0) {
				
				offlineBody.setVisibility(View.GONE);
				
				mOfflineDataSet = converter(c);
				
				vouchersArrayAdapter = new VouchersArrayAdapter(getActivity(), row, mOfflineDataSet, wantGPS, haveNet, gps);
				
				mListView.setAdapter(vouchersArrayAdapter);

				// With no further page the hidden footer is taken out of the list entirely so it
				// takes no space.
				if (tableFooter.getVisibility() == View.GONE && !loadMore) {
					try {
						mListView.removeFooterView(tableFooter);
					} catch (Exception e) {
					}
				}
				mListView.setVisibility(View.VISIBLE);
				// The offline toast appears only after a pull-to-refresh, where the user expects
				// fresh data.
				if (ptrTriggered) {
					showOfflineToast();
				}
				
			} else {

				mListView.setVisibility(View.GONE);
				handleErrorInFragment("nodata");
			}
			// The cursor is handed to Utils.manageCursor once its rows are converted; the
			// exception path skips this call.
			Utils.manageCursor(c);
		} catch (Exception exmsg) {
			exmsg.printStackTrace();
			dismissPBar();
			handleErrorInFragment("nonet");
		}
		// Runs on every path, so the progress bar and the pull-to-refresh spinner always stop.
		dismissPBar();
		mPullRefreshListView.onRefreshComplete();
	}
	
	
	private class VoucherRestAsyncTask extends AsyncTask {

		/**
		 * Neither argument is kept by the task: genericLoad and loadMore inside it are the
		 * fragment's fields.
		 */
		VoucherRestAsyncTask(boolean genericLoad) {
			super(VoucherListFragment.this.getActivity(), false);		
		}
		
		@Override
		protected Void doInBackground(String... urls) {
			// The token value is masked so it never appears in the log.
			Log("URL CALLED: " + urls[0].replaceAll("token=[^&]*", "token=***"));
			
			boolean isException = false;
			
			if (haveNet) {
				try {
					final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = parseJSON(queryRESTurl(getActivity(), urls[0], offlineBody, pBarLayout));
					
					// The parsed rows are posted to the UI thread first, and the database sync
					// then runs on this background thread, so the list can show before the cache
					// is written.
					if (VoucherListFragment.this.mActivity != null && mDataSet != null) {
						VoucherListFragment.this.mActivity.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								onPrePostExecute(mDataSet);
							}
						});
					}
					
					// SQLite Online to Offline Sync Operations
					mDatabaseHelper.createOrUpdate(mDataSet, null, "app_user_vouchers", "NO");
				} catch (Exception e) {
					e.printStackTrace();
					isException = true;
				}
			}
			// No network or any failure in fetching, parsing or syncing falls back to the cached
			// list, drawn on the UI thread.
			if (haveNet == false || isException) {
				try {
					if (VoucherListFragment.this.mActivity != null) {
						VoucherListFragment.this.mActivity.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								offlineListView();
							}
						});
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					handleErrorInFragment("nodata");
				}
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
	            	// reset controls first
	            	
	            	if ((ptrTriggered || genericLoad || this != loadMoreTask) && vouchersArrayAdapter != null) {
	            		vouchersArrayAdapter.clear();
	            		vouchersArrayAdapter = null;
	            	}
	            	
					if (vouchersArrayAdapter == null) {
						vouchersArrayAdapter = new VouchersArrayAdapter(getActivity(), row, result,
								false, haveNet, gps);
					} else if (this == loadMoreTask) {
						for (ConcurrentHashMap<String, String> item : result) {
							vouchersArrayAdapter.add(item);
						}
					}	    
					
					if (genericLoad) {
						offlineBody.setVisibility(View.GONE);
					}
					
					
					mListView.setAdapter(vouchersArrayAdapter);
					if (loadMore) {								
						// After a page is appended the list jumps to about nine rows before the
						// end; with 20 rows the selection is position 11, keeping the reader near
						// where the new page starts.
						mListView.setSelection(vouchersArrayAdapter.getCount() - 9);
					}
					// parseJSON sets EOF when no further page exists, so the last row is selected.
					if (nextDataUrl.equalsIgnoreCase("EOF")) {
						mListView.setSelection(vouchersArrayAdapter.getCount() - 1);
					}
					// With no further page the footer is hidden, and a full load scrolls back to
					// the top.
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
	            
	            // An empty or failed result shows the no-data error even if older rows are still
	            // in the adapter.
	            if (result == null || result.size() == 0) {				    	
	            	handleErrorInFragment("nodata");
				} else {	
					mListView.setVisibility(View.VISIBLE);
				}
	            dismissProgressDialog(mProgressDialog); 
	            // Push handling runs only on loads not started by pull-to-refresh; in this class
	            // startActivityByPush has an empty body.
	            if (!ptrTriggered) {
	            	startActivityByPush("com.zentetix.v2.activities.detailview.VoucherDetailActivity");
	            }
	        } catch (Exception e) {
				e.printStackTrace();
				dismissProgressDialog(mProgressDialog);
				handleErrorInFragment("nodata");
			}
			// Cleared after the catch as well, so a failed update never blocks later scroll loads.
			isDataLoading = false;
		}
		
		@Override
		public String setupRequest() {
			String token = getSessionToken();
			// The request is the getuservouchers endpoint with the session token and buy status
			// appended; only the token is masked in the debug log.
			String url =  getBaseUrl("getuservouchers") + "&token=" + token + "&status=" + buy_status;
			Logger.logD(VoucherListFragment.class.getSimpleName(), "url " + url.replaceAll("token=[^&]*", "token=***"));
			return url;
		}

		
	}

	@Override
	public void onDestroy() {
		
		// Both tasks are cancelled so neither posts UI work to a destroyed fragment.
		if (voucherTask != null)  {
			voucherTask.cancel(true);
		}
		if (loadMoreTask != null)  {
			loadMoreTask.cancel(true);
		}
		super.onDestroy();
	}
	
	@Override
	public void onStop() {
		// The analytics session opened in onStart is closed here, keeping the start and stop calls
		// paired.
		FlurryAgent.onEndSession(mActivity);
		super.onStop();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Utils.registerFlurryAgent(getActivity());
	}

	@Override
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseJSON(String json) {
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSetJSON = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		
		try {
			
			// Walks the top-level keys of the response: data holds rows, adv_settings fills adMap,
			// next is the URL of the next page and deleted lists removed items.
			JSONObject jObject = new JSONObject(json);
			Iterator<?> keys;			
			keys = jObject.keys(); 
			// Reset before the keys are read so a response without next ends paging.
			nextDataUrl = "";
			while(keys.hasNext()) {
				String currentKey = (String) keys.next();
				
				if ( currentKey.equals("data")) {
					
					if (jObject.get("data") instanceof JSONArray ) {
						JSONArray mJSONData = jObject.getJSONArray("data");
						for (int i = 0; i < mJSONData.length(); i++) {
							JSONObject innerJObject = mJSONData.getJSONObject(i);
							Iterator<?> innerKeys = innerJObject.keys();
							ConcurrentHashMap<String, String> dataMap = new ConcurrentHashMap<String, String>();							
							while (innerKeys.hasNext()) {
								String currentInnerKey = (String) innerKeys.next();
								
								if (currentInnerKey.equalsIgnoreCase("price")) {									
									// Keys inside price.data are flattened into the row map, so a
									// price object {"data":{"amount":"5"}} adds amount "5" to the
									// row.
									if (innerJObject.get("price") instanceof JSONObject) {
										JSONObject priceObj = innerJObject.getJSONObject("price");
										Iterator<?> priceKeys = priceObj.keys();
										while (priceKeys.hasNext()) {
											String currentPriceKey = (String) priceKeys.next();
											if (currentPriceKey.equalsIgnoreCase("data")) {
												JSONObject dataObj = priceObj.getJSONObject("data");
												Iterator<?> dataKeys = dataObj.keys();
												while (dataKeys.hasNext()) {
													String dataInnerKeys = (String) dataKeys.next();
													dataMap.put(dataInnerKeys, dataObj.optString(dataInnerKeys));
												}
											}
										}
									}
								} else if (currentInnerKey.equalsIgnoreCase("product")) {									
									if (innerJObject.get("product") instanceof JSONObject) {
										JSONObject productObj = innerJObject.getJSONObject("product");
										Iterator<?> productkeys = productObj.keys();
										while (productkeys.hasNext()) {
											String currentProductKey = (String) productkeys.next();
											// Product keys are flattened into the row as well, and
											// uniqueid is renamed product_uniqueid so it is kept
											// apart from any uniqueid key of the row itself.
											if (currentProductKey.equalsIgnoreCase("uniqueid")) {
												dataMap.put("product_uniqueid", productObj.optString(currentProductKey));
											} else {
												dataMap.put(currentProductKey, productObj.optString(currentProductKey));
											}
										}
									}
								} else {
									// Any other value, including nested objects, is stored as its
									// string form; with duplicate keys the last one read wins.
									dataMap.put(currentInnerKey, innerJObject.optString(currentInnerKey));
								}
								
							}
							mDataSetJSON.add(dataMap);
						}
					} else {
						Log("JSON ERROR");
					}
				}
				
				if (currentKey.equals("adv_settings")) {
					JSONObject adJsonObj = jObject.getJSONObject("adv_settings");
					Iterator<?> adKeys = adJsonObj.keys();
					while (adKeys.hasNext()) {
						String currentInnerKey = (String) adKeys.next();
						String optedString = adJsonObj.optString(currentInnerKey);
						// Empty ad values are stored as "" so adMap never holds null.
						if (Utils.isEmpty(optedString)) {
							adMap.put(currentInnerKey, "");
						} else {
							adMap.put(currentInnerKey, optedString);
						}
					}
				}
				
				if (currentKey.equals("next")) { /** next value is either string or JSONObject **/ 
					// toString keeps either a plain URL string or the JSON text of an object.
					nextDataUrl  = jObject.get("next").toString();
				}
				
				// loadMore still holds the value from the previous response here, because it is
				// reassigned only after this loop; deletions are therefore collected only when the
				// previous response had no further page.
				if (!loadMore) {
					if (currentKey.equals("deleted")) {
						JSONArray mJSONDelete = jObject.getJSONArray("deleted");
							for (int d = 0; d < mJSONDelete.length(); d++) {
								String innerItem = mJSONDelete.optString(d);
								mDeleteSet.add(innerItem);
							}
					}
				}
			}
			sizeLimit = mDataSetJSON.size();
			// Paging goes on only when this page has at least 10 rows and a next URL other than
			// EOF; a 9-row page, or a missing next, sets EOF and stops loading more.
			if (sizeLimit > 9 && Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF")) {
				loadMore = true;
				ptrTriggered = false;
			} else {
				loadMore = false;
				nextDataUrl = "EOF";
			}
			// A full load replaces the stored online rows; a load-more appends to them.
			if (genericLoad)
				mOnlineDataSet.clear();
			mOnlineDataSet.addAll(mDataSetJSON);
			adBools = getAdBooleans(adMap);
			
		} catch (Exception e) {
			e.printStackTrace();
			handleErrorInFragment("nodata");
			// Any parse failure returns null, which the callers treat as the no-data case.
			mDataSetJSON = null;
		}
		return mDataSetJSON;
	}
	
	@Override
	public int getRowLayout() {
		return R.layout.vouchers_list_row;
	}
	
	@Override
	public int getDeviceHeight() {
		// Always 0 here; this list does not use the device height.
		return 0;
	}
	
	@Override
	public void Log(String paramString) {
		Logger.logD("TAG", paramString);
	}
	
	@Override
	public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSetJSON) {
		
	}
	
	@Override
	public void setVariablesForDataSets() {
		
	}

	@Override
	public CopyOnWriteArrayList<SectionListItem> getSectionedHeaderListData(
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mJSONData,
			String sectionKey) {
		return null;
	}
	
	@Override
	public void startActivityByPush(String pushActivity) {
		
	}
	
	private void startLoginViewActivity(Activity activity, String token) {		
		// The new-task and clear-top flags put the login screen over the stack; the Id and
		// isInternalLink extras are forwarded only when the current intent has both.
		Intent loginIntent = new Intent(getActivity(), LoginViewActivity.class);
		loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (getActivity().getIntent().hasExtra("Id") && getActivity().getIntent().hasExtra("isInternalLink")) {
			loginIntent.putExtra("Id", getActivity().getIntent().getStringExtra("Id"));
			loginIntent.putExtra("isInternalLink", getActivity().getIntent().getBooleanExtra("isInternalLink", false));			
		}
		// These extras tell the login screen which screen and parent opened it.
		loginIntent.putExtra("root_activity", "VouchersViewPagerActivity");
		loginIntent.putExtra("fromParent", "YES");
		loginIntent.putExtra(UserData.KEY_TOKEN, token);
		startActivity(loginIntent);
	}

    public int getMyPosition() {
        return myPosition;
    }

    public void setMyPosition(int position) {
        this.myPosition = position;
    }
}

/*
 * Shows one bookable course session, loaded from the server or, offline, from the local database.
 * It renders the title and description, date and time, area, trainers, booking availability with
 * an action button, the other weekly slots, calendar and favorites buttons, a gallery and a header
 * image. onResume starts the load, either directly or after an InForYou token check.
 * BookingDetailLoadTask parses the reply into detailMap, mTrainers, mSchedules and mGalleryImages,
 * saves them and posts onCreateContentView to the UI thread. Booking actions open login or booking
 * screens or run BookingRelatedTask, whose reply fills responseMap and triggers
 * onRefreshContentView, which rebuilds detailMap from the database and renders again.
 */
package com.zentetix.framework;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupCollapseListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.melvavel.customdialogs.CustomDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageLoadingProgressListener;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BookingDetailActivity extends ZenteTixActivity implements ExpandableListView.OnChildClickListener{
	/**
	 * Static handle to the latest created instance. onCreate sets it, and onDestroy clears it only
	 * while it still points to this instance, so a newer detail screen opened from a schedule row
	 * keeps its own reference.
	 */
	private static BookingDetailActivity detailActivity =  null;
	/**
	 * Screen parameters read from the launching intent in onCreate. They are echoed into the
	 * intents this screen starts (login, booking, the pager on back) so the next screen can
	 * rebuild the same query. actionDone becomes "yes" after a booking reply and decides whether
	 * onBackPressed relaunches the pager.
	 */
	private String course_uniqueId = "",dayOfWeek = "",selectedDay = "",default_location = "",actionDone = "";
	private int dayPosition;
	private BookingDetailLoadTask mBookDetailTask;
	private BookingRelatedTask mBookingRelatedTask;
	/**
	 * Both lists are filled by parseBookingDetailJSON on the network path. The offline path
	 * replaces mTrainers with an empty list and never fills mSchedules, so the staff row and the
	 * schedule section stay hidden offline.
	 */
	private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mTrainers,mSchedules;
	private LinearLayout bookingLayout,statusLayout;
	private View bar0,bar6,bar7,bar100;
	/**
	 * Views of the availability box. They stay null until resolveLayoutElements binds them, which
	 * onCreateContentView does only while online and when detailMap has an is_bookable key.
	 */
	private TextView tv_booked_number,tv_queue_number,tv_available_number,tv_other_user,
		tv_booked_status,tv_queue_status,tv_available_status,tv_user_status,subtv_user_status;
	private CustomButton actionBtn;
	private String tokenId;
	/**
	 * Set when a cancel or check-in tap starts. While true, further taps on those buttons are
	 * ignored. The dialog's cancel button, the offline branches, the two screen launchers and
	 * BookingRelatedTask.onPrePostExecute clear it again.
	 */
	private boolean isButtonClicked = false;
	/**
	 * Reply of the last BookingRelatedTask. When it is null or empty, onCreateContentView reads
	 * the counts from detailMap; otherwise it reads them from this reply.
	 * executeBookingDetailLoadTask resets it to null before each fresh load.
	 */
	private ConcurrentHashMap<String, String> responseMap;
	private HashMap<String, String> loginMap = new HashMap<String, String>(5);
	private AuthInForYouTask taskAuthInforYou;
	/**
	 * Raw strings of the availability box. Empty values are turned into "0" before they are parsed
	 * in onCreateContentView.
	 */
	private String gender = "",booked_ietm = "",enqueued_ietm = "",available_ietm = "",isBookAble = "",isClosed = "",
					user_status = "",system_status = "",checked_in = "",canUserCheckIn = "",show_booking_list = "";
	/**
	 * -1 marks a count that has not been parsed yet. The Italian singular labels need a value of 0
	 * or 1, so -1 never selects them.
	 */
	private int booked_number = -1,queued_number = -1,available_number = -1;
	/**
	 * Horizontal rows of trainer names. Index 0 is always the first row, wrapping appends more
	 * rows, and the index of the current row is tracked locally in onCreateContentView.
	 */
	private ArrayList<LinearLayout> staffLayoutArray;
	private String position_on_q = "",message = "";
	private String code="";
	private DownloadImagesTask downloadImageTask;
	/**
	 * Session date, taken from detailMap's date when that is present. Otherwise
	 * onCreateContentView fills it with today plus dayPosition days, as yyyy-MM-dd, before the
	 * calendar button reads it.
	 */
	private String dateString="";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		staffLayoutArray = new ArrayList<LinearLayout>();
		// setContentView here returns the inflated root, kept in detailView for all later lookups
		// by id.
		detailView = setContentView(R.layout.booking_detail_view_layout2, R.id.bookings_main_scroll_container);
		setScrollView();
		detailActivity = this;
		// The content stays hidden behind the progress bar until onCreateContentView, or the early
		// return in its availability block, makes mScrollView visible again.
		showPBar();
		mScrollView.setVisibility(View.GONE);
		// Clearing skipped_from_detail makes isSkippedInForYouLogin false, so the onResume after
		// creation starts a load.
		mAppPreference.putString("skip_login", "");
		mAppPreference.putString("skipped_from_detail", "");
		overridePendingTransition(R.anim.fade_in, 0);
		// GPSTracker supplies the latitude and longitude that BookingRelatedTask sends with a
		// check-in.
		gps = new GPSTracker(getActivity());
		if(in.hasExtra("id")){
			course_uniqueId = in.getStringExtra("id");
		}
		// The other extras are read only when no usable id came in: the id extra is null, or it is
		// empty while a uniqueid extra exists. Example: an intent with id "abc" skips this block
		// and leaves location, day and token empty; one with id "" and uniqueid "abc" reads them
		// all.
		if(course_uniqueId == null || ((course_uniqueId.length() == 0) && in.hasExtra("uniqueid"))){
			course_uniqueId = in.getStringExtra("uniqueid");
			default_location = in.getStringExtra("defaultLocation");
			selectedDay = in.getStringExtra("selectedDay");
			dayPosition = in.getIntExtra("dayPosition", 0);
			dayOfWeek = in.getStringExtra("dayOfWeek");
			tokenId = in.getStringExtra(UserData.KEY_TOKEN);
            // A session map with more than one entry counts as a logged-in user. A token missing
            // from the intent is then taken from it, along with the gender used by
            // getStringForStatusView.
            loginMap = SessionProvider.sessionManager(this);
            if(loginMap!=null&&loginMap.size()>1){
            	if(Utils.isEmpty(tokenId)) tokenId = loginMap.get(UserData.KEY_TOKEN);
            	gender = loginMap.get(UserData.KEY_GENDER);
            }
            if(in.hasExtra("actionDone"))
            	actionDone = in.getStringExtra("actionDone");
		}
	}
	
	/**
	 * Runs only with a course id. Clearing responseMap makes the next render use the stored counts
	 * in detailMap rather than an earlier action reply.
	 */
	private void executeBookingDetailLoadTask(){
		if(Utils.isNotEmpty(course_uniqueId)){
			responseMap = null;
			mBookDetailTask = new BookingDetailLoadTask(course_uniqueId, true);
			mBookDetailTask.run(mBookDetailTask.setupRequest());
		}
	}
	
	/**
	 * Loads one course session. Online it fetches and parses the planner reply, lays the booking
	 * fields over the descriptive ones into detailMap, and saves the detail row and the trainers.
	 * Offline it reads the saved row by unique id. A load that yields a row posts
	 * onCreateContentView to the UI thread.
	 */
	private class BookingDetailLoadTask extends AsyncTask {
		private String courseUniqueId = "";
		
		/**
		 * courseId is the key used for the database lookup on the offline path; the online path
		 * uses the URL built by setupRequest.
		 */
		BookingDetailLoadTask(final String courseId, final boolean showDialog){
			 		super(BookingDetailActivity.this.getActivity(), false);
			 		courseUniqueId = courseId;
	    }
		
		@Override
		protected Void doInBackground(String... urls) {
			try {
				// credentials and tokens in the query are masked before logging
				Log("DETAIL URL: " + urls[0].replaceAll("(pwd|token)=[^&]*", "$1=***"));
				if (haveNet){
					HashMap<String, Object> bigMap = new HashMap<String, Object>();
					// parseBookingDetailJSON returns a map with two one-element lists, DBDATA and
					// BOOKINGDATA. On a parse failure it returns null, the lookup below throws,
					// and the catch calls handleExceptions with "nodata".
					bigMap = parseBookingDetailJSON(queryRESTurl(getActivity(), urls[0], offlineBody, pBarLayout));		
					final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDBDataSet = 
							(CopyOnWriteArrayList<ConcurrentHashMap<String, String>>) bigMap.get("DBDATA");
					final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mBookingDataSet = 
							(CopyOnWriteArrayList<ConcurrentHashMap<String, String>>) bigMap.get("BOOKINGDATA");
					// mergeData copies the descriptive map and then lays the booking map over it,
					// so booking keys such as is_bookable win over descriptive keys of the same
					// name.
					final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mViewDataSet = 
							mergeData(mBookingDataSet, mDBDataSet);
					// detailMap starts empty so that an empty merge result leaves no earlier
					// course data behind. The render and the database writes only happen when a
					// merged row exists.
					detailMap = new ConcurrentHashMap<String, String>();
					if(mViewDataSet != null && mViewDataSet.size() > 0){
						detailMap = mViewDataSet.get(0);
						// Views can only be touched on the UI thread, so the render is posted
						// there while the database writes continue on this thread.
						runOnUiThread(new Runnable() {
			                    public void run() {
			                    	onCreateContentView();
			                    }
			             });
						// Saves the descriptive row with the gallery names into
						// app_activities_planning, and the trainers, reduced by staffid, into
						// app_relatedstaffs. The offline branch and onRefreshContentView read
						// these rows back.
						mDatabaseHelper.createOrUpdate(mDBDataSet, mGalleryImages, "app_activities_planning", "yes");
						mDatabaseHelper.createOrUpdate(ManipulateDataSets.eliminateDuplicates(mTrainers, "staffid"), null,"app_relatedstaffs","");
					}
				}else{
					Cursor c = null;
					// Offline there is no trainer list, so mTrainers is reset and the staff row
					// will be hidden.
					mTrainers = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
					// With a blank id no cursor is opened; c stays null and is still handed to
					// Utils.manageCursor.
					if(courseUniqueId != null && courseUniqueId.trim().length() != 0){
						c = mDatabaseHelper.getDetailByUniqueId(QueryFactory.TABLE_NAME_ACTIVITIES_PLANNING, courseUniqueId);
						if(c.getCount() > 0){
							c.moveToFirst();
							// converter turns the cursor rows into maps, and the first one becomes
							// detailMap.
							final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> bookingData = converter(c);
							detailMap = new ConcurrentHashMap<String, String>();
							if(bookingData != null && bookingData.size() > 0){
								detailMap = bookingData.get(0);
								runOnUiThread(new Runnable() {
					                    public void run() {
					                    	onCreateContentView();
					                    }
					             });
							}
						}
					}
					Utils.manageCursor(c);
				}
			} catch (Exception e) {
				e.printStackTrace();
				handleExceptions(offlineBody, pBarLayout, "nodata");
			}
		  return null;
		}
		
		@Override
		protected void onPostExecute(final Void unused) {
			super.onPostExecute(unused);
		}

		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
		}
		
		@Override
		public String setupRequest() {
			String mURL = "";
			if (hasInForYouLogin()){
				String username = mAppPreference.getString("inforu_username");
				String password = mAppPreference.getString("inforu_passwrod");
				String inforYouToken = getIn4UToken();
				if(Utils.isNotEmpty(username) && Utils.isNotEmpty(password) && Utils.isNotEmpty(inforYouToken))
					mURL = new StringBuilder(getBaseHttpsUrl("getplanner"))
					.append("&location_id=").append(default_location).append("&week_day=")
					.append(selectedDay).append("&uniqid=").append(course_uniqueId).append("&in4u_token=")
					.append(inforYouToken).append("&usr=").append(Uri.encode(username)).append("&pwd=")
					.append(Uri.encode(password)).append("&app_version=2").toString();
				else
					mURL = new StringBuilder(getBaseUrl("getplanner"))
					.append("&location_id=").append(default_location).append("&week_day=")
					.append(selectedDay).append("&uniqid=").append(course_uniqueId)
					.append("&app_version=2&anonymous=1").toString();
			}else
				mURL = new StringBuilder(getBaseUrl("getplanner"))
				.append("&location_id=").append(default_location).append("&week_day=")
				.append(selectedDay).append("&uniqid=").append(course_uniqueId)
				.append("&token=").append(tokenId).append("&app_version=2").toString();
			return mURL;
		}
	}
	
	@Override
	public void onCreateContentView(){
		final String navTitle = detailMap.get("name");
		final int navTitleColor =  ColorParser.parseColor(IPConstants.app_settings.get("app_std_android_menu_tint_color"));
		// The nav bar shows the course name as text only when app_navbar_uses_logo equals NO,
		// ignoring case.
		if(IPConstants.app_settings.containsKey("app_navbar_uses_logo") && 
				IPConstants.app_settings.get("app_navbar_uses_logo").compareToIgnoreCase("NO") == 0){
				ableNavText(navTitle, navTitleColor);
			}
			try {
				if(IPConstants.app_settings.containsKey("app_custom_booking_activities_bg")){
					bgContainer.loadImage(IPConstants.app_settings.get("app_custom_booking_activities_bg"), true, null);
				}
				bgContainer.setScaleType(SCALE_CENTER_CROP);
				GradientDrawable grad;
				// roundRadius and shapeRadius are passed to
				// CustomGradientDrawable.getShapedDrawable for each box below. The scroll view
				// background passes 0 where the boxes pass shapeRadius.
				int roundRadius = 2;
				Integer.parseInt(IPConstants.app_settings.get("app_std_booking_border_radius"));
				final int shapeRadius = 10;
				// A setting of "clear", in any case, gives Color.TRANSPARENT and any other value
				// goes through ColorParser. The next three colors follow the same rule.
				int backgroundHeaderColor = (IPConstants.app_settings.get("app_std_booking_header_bg_color").equalsIgnoreCase("clear") ? 
						Color.TRANSPARENT : ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_header_bg_color")));
				int booking_header_text_color = (IPConstants.app_settings.get("app_std_booking_section_header_text_color").equalsIgnoreCase("clear") ? 
						Color.TRANSPARENT : ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_section_header_text_color")));
				int textColor =  (IPConstants.app_settings.get("app_std_text_color").equalsIgnoreCase("clear") ? 
						Color.TRANSPARENT : ColorParser.parseColor(IPConstants.app_settings.get("app_std_text_color")));
				// Every box below shares this gray border at full alpha.
				int borderColor = Color.GRAY;
				int borderAlpha = 255;
				int bgcolor_box = (IPConstants.app_settings.get("app_std_box_bg_color").equalsIgnoreCase("clear")) ? 
						Color.TRANSPARENT : ColorParser.parseColor(IPConstants.app_settings.get("app_std_box_bg_color"));
				// The box alpha setting is a fraction scaled to 0..255 and rounded. For example
				// 0.5 gives round(127.5) = 128, and 1.0 gives 255.
				float tempAlpha = Float.parseFloat(IPConstants.app_settings.get("app_std_box_bg_alpha"));
				final int bgAlpha = Math.round(tempAlpha *255);
				ScrollView bookingScrollView = (ScrollView) detailView.findViewById(R.id.bookings_main_scroll_container);
				grad = CustomGradientDrawable.getShapedDrawable(0.0f, bgcolor_box, borderColor, bgAlpha, borderAlpha, roundRadius, null);				
				bookingScrollView.setBackgroundDrawable(grad);
				// Offline a sync bar is shown. With no insertdate stored it shows the
				// not-completed text and a warning icon; otherwise it shows the completed text and
				// that date.
				if(!haveNet){
					LinearLayout syncLayout = (LinearLayout)detailView.findViewById(R.id.sync);
					syncLayout.setVisibility(View.VISIBLE);
					syncLayout = CustomSyncLayoutView.setSyncBarLayoutBG(syncLayout, getActivity());
					TextView tvSync = (TextView)syncLayout.findViewById(R.id.tvSync);
					TextView tvSyncDate = (TextView)syncLayout.findViewById(R.id.tvSyncTime);
					tvSync = CustomSyncLayoutView.setCustomSyncBarText(tvSync, getActivity());
					tvSyncDate = CustomSyncLayoutView.setCustomSyncBarTime(tvSyncDate, getActivity());
					String mInsertDate = detailMap.get("insertdate");
					if(Utils.isEmpty(mInsertDate)){
						tvSync.setText(getString(R.string.last_synced_uncompleted));
						tvSyncDate.setVisibility(View.GONE);
						AwesomeTextView tvIcon = (AwesomeTextView)syncLayout.findViewById(R.id.tvAlertIcon);
						tvIcon.setVisibility(View.VISIBLE);
						tvIcon.setIconByKey("icon_warning_sign");
					}else{
						tvSync.setText(getString(R.string.last_synced_completed));
						tvSyncDate.setText(mInsertDate);
					}
				}
				TextView titleTv = (TextView) detailView.findViewById(R.id.name);
				titleTv.setBackgroundColor(backgroundHeaderColor);
				final int bg_header_color = ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_section_header_bg_color"));
				titleTv.setBackgroundColor(bg_header_color);
				titleTv.setTextColor(booking_header_text_color);
				titleTv.setText(detailMap.get("name"));
				MIAWebView mText = (MIAWebView) detailView.findViewById(R.id.text);
					// A null description loads an empty page instead of passing null to the web
					// view.
					String html = detailMap.get("text") == null ? "" : detailMap.get("text") ;
					mText.loadData(html, "text/html", "UTF-8");
				LinearLayout courseDetail = (LinearLayout) detailView.findViewById(R.id.course_detail);
				// full_detail defaults to true, so the course detail box and the staff row appear
				// unless the launcher passes false.
				if(in.getBooleanExtra("full_detail", true)){
					grad = CustomGradientDrawable.getShapedDrawable(shapeRadius, bgcolor_box, borderColor, bgAlpha, borderAlpha, roundRadius, null);				
					courseDetail.setBackgroundDrawable(grad);
					TableRow courseDetailHeader = (TableRow) detailView.findViewById(R.id.course_detail_title_tablerow_layout);
					grad = CustomGradientDrawable.getShapedDrawable(shapeRadius, backgroundHeaderColor, Color.TRANSPARENT, roundRadius, "round_top");				
					courseDetailHeader.setBackgroundDrawable(grad);
					ImageView cdHeaderIcon =(ImageView) detailView.findViewById(R.id.course_detail_header_icon);
					AwesomeTextView cdHeaderTvIcon1 =(AwesomeTextView) detailView.findViewById(R.id.course_detail_header_tvicon);
					// hasBookingLabelImage chooses between a configured image and an icon-font
					// glyph for each label on this screen. The two views of a pair are toggled so
					// only one is visible.
					if(hasBookingLabelImage){
						cdHeaderIcon.setVisibility(View.VISIBLE);
						cdHeaderTvIcon1.setVisibility(View.GONE);
						cdHeaderIcon.setImageDrawable(BitmapLoader.getImage(IPConstants.app_settings.get("app_std_booking_internal_header_ico"), getActivity()));
					}else{
						cdHeaderIcon.setVisibility(View.GONE);
						cdHeaderTvIcon1.setVisibility(View.VISIBLE);
						cdHeaderTvIcon1.setIconByKey("icon_headline");
						cdHeaderTvIcon1.setIconColorByKey("app_booking_headline_label_color");
						cdHeaderTvIcon1.setIconSize(20);
					}
					TextView cdHeaderTv = (TextView) detailView.findViewById(R.id.course_detail_header_text);
					cdHeaderTv.setTextColor(booking_header_text_color);
					ImageView cdDataIcon = (ImageView) detailView.findViewById(R.id.course_detail_data_icon);
					AwesomeTextView cdDataTvIcon = (AwesomeTextView) detailView.findViewById(R.id.course_detail_data_tvicon);
					if(hasBookingLabelImage){
						cdDataIcon.setVisibility(View.VISIBLE);
						cdDataTvIcon.setVisibility(View.GONE);
						cdDataIcon.setImageDrawable(BitmapLoader.getImage(IPConstants.app_settings.get("app_std_booking_internal_date_ico"), getActivity()));
					}else{
						cdDataIcon.setVisibility(View.GONE);
						cdDataTvIcon.setVisibility(View.VISIBLE);
						cdDataTvIcon.setIconByKey("icon_date_calendar");
						cdDataTvIcon.setIconColorByKey("app_booking_label_color");
						cdDataTvIcon.setIconSize(20);
					}
					TextView cdDataTv = (TextView) detailView.findViewById(R.id.course_detail_data_text);
					cdDataTv.setTextColor(textColor);
					// With a non-empty date the text reads dayOfWeek, a space and
					// TimeDateUtils.formatDate of that date; otherwise it is dayOfWeek alone. The
					// raw date is also kept in dateString for the calendar button.
					if(detailMap.containsKey("date")){
						dateString=detailMap.get("date");
						if (Utils.isNotEmpty(dateString))
							cdDataTv.setText(dayOfWeek.concat(" ").concat(TimeDateUtils.formatDate(detailMap.get("date"))));
						else
							cdDataTv.setText(dayOfWeek);
					}
					else
						cdDataTv.setText(dayOfWeek);
					ImageView cdHourIcon = (ImageView) detailView.findViewById(R.id.course_detail_hour_icon);
					AwesomeTextView cdHourTvIcon = (AwesomeTextView) detailView.findViewById(R.id.course_detail_hour_tvicon);
					if(hasBookingLabelImage){
						cdHourIcon.setVisibility(View.VISIBLE);
						cdHourTvIcon.setVisibility(View.GONE);
						cdHourIcon.setImageDrawable(BitmapLoader.getImage(IPConstants.app_settings.get("app_std_booking_internal_hour_ico"), getActivity()));
					}else{
						cdHourIcon.setVisibility(View.GONE);
						cdHourTvIcon.setVisibility(View.VISIBLE);
						cdHourTvIcon.setIconByKey("icon_timetable");
						cdHourTvIcon.setIconColorByKey("app_booking_label_color");
						cdHourTvIcon.setIconSize(20);
					}
					TextView cdHourTv = (TextView) detailView.findViewById(R.id.course_detail_hour_text);
					cdHourTv.setTextColor(textColor);
					cdHourTv.setText(new StringBuilder(String.valueOf(detailMap.get("hour"))).append(" - ").append(detailMap.get("hour_stop")).toString());				
					ImageView cdAreaIcon = (ImageView) detailView.findViewById(R.id.course_detail_area_icon);
					AwesomeTextView cdAreaTvIcon = (AwesomeTextView) detailView.findViewById(R.id.course_detail_area_tvicon);
					TextView cdAreaTv = (TextView) detailView.findViewById(R.id.course_detail_area_text);
					if(in.getBooleanExtra("full_detail", true)){
						final String area = detailMap.get("area");
						// An empty area hides its icon, glyph and text together.
						if(Utils.isEmpty(area)){
							cdAreaIcon.setVisibility(View.GONE);
							cdAreaTv.setVisibility(View.GONE);
							cdAreaTvIcon.setVisibility(View.GONE);
						}else{
							if(hasBookingLabelImage){
								cdAreaIcon.setVisibility(View.VISIBLE);
								cdAreaTvIcon.setVisibility(View.GONE);
								cdAreaIcon.setImageDrawable(BitmapLoader.getImage(IPConstants.app_settings.get("app_std_booking_internal_sala_ico"), getActivity()));
							}else{
								cdAreaIcon.setVisibility(View.GONE);
								cdAreaTvIcon.setVisibility(View.VISIBLE);
								cdAreaTvIcon.setIconByKey("icon_home");
								cdAreaTvIcon.setIconColorByKey("app_booking_label_color");
								cdAreaTvIcon.setIconSize(20);
							}
							cdAreaTv.setTextColor(textColor);
							cdAreaTv.setText(Utils.capitalizeFirstLetters(area));
						}
					 }
					if(mTrainers == null)
						 mTrainers = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
					ImageView cdStaffIcon = (ImageView) detailView.findViewById(R.id.course_detail_staff_icon);
					AwesomeTextView cdStaffTvIcon = (AwesomeTextView) detailView.findViewById(R.id.course_detail_staff_tvicon);
					// The staff image's intrinsic width is subtracted from the row width below. If
					// the image cannot be loaded, that subtraction throws and the catch subtracts
					// only 20.
					BitmapDrawable staffIcon = (BitmapDrawable) BitmapLoader.getImage(IPConstants.app_settings.get("app_std_booking_internal_staff_ico"), getActivity());
					cdStaffIcon.setImageDrawable(staffIcon);
					if(mTrainers != null && mTrainers.size()>0){
						if(hasBookingLabelImage){
							cdStaffIcon.setVisibility(View.VISIBLE);
							cdStaffTvIcon.setVisibility(View.INVISIBLE);
						}else{
							cdStaffIcon.setVisibility(View.INVISIBLE);
							cdStaffTvIcon.setVisibility(View.VISIBLE);
							cdStaffTvIcon.setIconByKey("icon_staffs");
							cdStaffTvIcon.setIconColorByKey("app_booking_label_color");
							cdStaffTvIcon.setIconSize(20);
						}
						final LinearLayout staffName = (LinearLayout) detailView.findViewById(R.id.course_detail_staff_names);
						// Old name rows are removed so that a render from onRefreshContentView
						// does not repeat them.
						staffName.removeAllViews();
						staffLayoutArray.clear();
						final LinearLayout layout = new LinearLayout(getActivity());
						layout.setOrientation(LinearLayout.HORIZONTAL);
						staffLayoutArray.add(layout);
						staffName.addView(layout);
						int _currentSelectedLayout = 0;
						int availableWidth = 0;
						// Starting budget of a row: device width minus icon width minus 20, capped
						// by the finally block at device width minus 20.
						try {
							availableWidth = (getDeviceWidth()-staffIcon.getIntrinsicWidth()) - 20;
						}catch (Exception e) {
							e.printStackTrace();
							availableWidth = getDeviceWidth()-20;
						}finally{
							availableWidth = Math.min(availableWidth, getDeviceWidth()-20);
						}
						// Trainers are first reduced by staffid. Then an entry whose name equals
						// the previous one is skipped by comparing with last_staff_name. Each
						// trainer map is expected to carry a name.
						CopyOnWriteArrayList<ConcurrentHashMap<String, String>> filteredTrainers = ManipulateDataSets.eliminateDuplicates(mTrainers, "staffid");
						String last_staff_name = "";
						if(filteredTrainers != null && filteredTrainers.size()>0)
						 for(ConcurrentHashMap<String, String> staff : filteredTrainers) {						
					    		TextView instructor_button = new TextView(getActivity());
  					    		int _expectedColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_tomorrow_button_bg_color"));
  					    		instructor_button.setTextColor(_expectedColor);
  					    		String staff_name = staff.get("name");
  					    		if(staff_name.compareTo(last_staff_name) != 0){
  					    			last_staff_name = staff_name;
  					    			// Each shown name is prefixed with the R.string.dot text.
  					    			staff_name = getResources().getString(R.string.dot)+staff_name;
	  					    		instructor_button.setText(staff_name);
	  					    		String staffId = staff.get("staffid");
								    instructor_button.setTag(staffId);
								    TextPaint paint = instructor_button.getPaint();
								    int padding = 15;
								    int leftOffset = 20;
								    // Wrapping works on a running budget, where each name costs
								    // its measured text width plus leftOffset 20. Example: device
								    // 720 px and icon 40 px give 660. A 200 px name leaves 440,
								    // and a 400 px name leaves 20. A 100 px name (20 - 120 < 0)
								    // opens a new row whose budget is 720 - 40 - 20 - 100 - 20 =
								    // 540.
								    int buttonWidth = (int) paint.measureText(instructor_button.getText().toString());
								    LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
								    buttonParams.rightMargin = padding;
								    buttonParams.bottomMargin = 10;
								    if(availableWidth-buttonWidth-leftOffset > 0){
								    	availableWidth = availableWidth-buttonWidth-leftOffset;
								    }else{
								    	final LinearLayout scrollLayout1 = new LinearLayout(getActivity());
										layout.setOrientation(LinearLayout.HORIZONTAL);
										staffLayoutArray.add(scrollLayout1);
										staffName.addView(scrollLayout1);
										availableWidth = (getDeviceWidth()-staffIcon.getIntrinsicWidth()) - leftOffset - buttonWidth - leftOffset;
										_currentSelectedLayout++;
								    }
								    instructor_button.setLayoutParams(buttonParams);
								    // The name goes into the row at _currentSelectedLayout, which
								    // advances only when a new row was opened above.
								    staffLayoutArray.get(_currentSelectedLayout).addView(instructor_button);
								    // The tag holds the staffid, read back on tap to open
								    // StaffDetailActivity for that trainer.
								    instructor_button.setOnClickListener(new OnClickListener() {
										
										@Override
										public void onClick(View v) {
											String staffId = (String) v.getTag();
											Intent intent = new Intent(getActivity(), StaffDetailActivity.class);
											intent.putExtra("uniqueid", staffId);
											startActivity(intent);
										}
									});
  					    		}					    				
					    	}
						else{
							cdStaffIcon.setVisibility(View.GONE);
							cdStaffTvIcon.setVisibility(View.GONE);
						}
						
					}else{
						cdStaffIcon.setVisibility(View.GONE);
						cdStaffTvIcon.setVisibility(View.GONE);
					 }
					}
				LinearLayout buttonBookNow = (LinearLayout) detailView.findViewById(R.id.button_book_now);
				// This contact-style button is used only for courses without booking data (no
				// is_bookable key) while online. It shows only if at least one of phone, sms or
				// email is non-empty, and all three keys must exist in detailMap.
				if (!detailMap.containsKey("is_bookable") && haveNet){
					buttonBookNow.setVisibility(View.VISIBLE);
					TextView textviewBookNow = (TextView) findViewById(R.id.textview_book_now);
					 if(detailMap.get("phone").equals("") && detailMap.get("sms").equals("") &&
							 detailMap.get("email").equals("")){
						 buttonBookNow.setVisibility(View.GONE);
					 } else {
						int buttonBookNowColor= ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_confirm_button_bg_color"));
						grad = CustomGradientDrawable.getShapedDrawable(shapeRadius, buttonBookNowColor, buttonBookNowColor, bgAlpha, borderAlpha, roundRadius, null);				
						buttonBookNow.setBackgroundDrawable(grad);
						textviewBookNow.setTextColor( booking_header_text_color);
						buttonBookNow.setOnClickListener(new OnClickListener(){
							
							@Override
							public void onClick(View v)
							{
								if(v!=null){
									Intent intent = new Intent(BookingDetailActivity.this, BookNowActivityOld.class);
									intent.putExtra("uniqueid", course_uniqueId);
									intent.putExtra("dayOfWeek", dayOfWeek);
									startActivity(intent);
								}
							}
						});
					 }
				}else{
					buttonBookNow.setVisibility(View.GONE);
				}
				
				//Booking Availability CODE
				LinearLayout courseBookingAvailability = (LinearLayout) detailView.findViewById(R.id.booking_availability);
				// The availability box needs a connection and booking data. resolveLayoutElements
				// binds its views first, because those fields are null until then.
				if(haveNet){
					if(detailMap.containsKey("is_bookable")){
						try {
							 detailView = resolveLayoutElements(detailView);
							 grad = CustomGradientDrawable.getShapedDrawable(shapeRadius, bgcolor_box, borderColor, bgAlpha, borderAlpha, roundRadius, null);				
							 courseBookingAvailability.setBackgroundDrawable(grad);
							 TableRow courseDetailHeader = (TableRow) detailView.findViewById(R.id.booking_availability_title_tablerow_layout);
							 grad = CustomGradientDrawable.getShapedDrawable(shapeRadius, backgroundHeaderColor, Color.TRANSPARENT, roundRadius, "round_top");				
							 courseDetailHeader.setBackgroundDrawable(grad);
							 ImageView cdHeaderIcon =(ImageView) detailView.findViewById(R.id.booking_availability_header_icon);
							 AwesomeTextView cdHeaderTvIcon2 =(AwesomeTextView) detailView.findViewById(R.id.booking_availability_header_tvicon);
							 if(hasBookingLabelImage){
								 cdHeaderIcon.setVisibility(View.VISIBLE);
								 cdHeaderTvIcon2.setVisibility(View.GONE);
								 cdHeaderIcon.setImageDrawable(BitmapLoader.getImage(IPConstants.app_settings.get("app_std_booking_internal_header_ico"), getActivity()));
							 }else{
								 cdHeaderIcon.setVisibility(View.GONE);
								 cdHeaderTvIcon2.setVisibility(View.VISIBLE);
								 cdHeaderTvIcon2.setIconByKey("icon_headline");
								 cdHeaderTvIcon2.setIconColorByKey("app_booking_headline_label_color");
								 cdHeaderTvIcon2.setIconSize(20);
							 }
							 TextView cdHeaderTv = (TextView) detailView.findViewById(R.id.booking_availability_header_text);
							 cdHeaderTv.setTextColor(booking_header_text_color);
							 // After a booking action the server reply drives this box. Its counts
							 // replace the stored ones, and the course is treated as open and the
							 // user as available unless the reply confirms the action. actionDone
							 // is set so that going back reloads the pager.
							 if(responseMap != null && responseMap.size() > 0){
								 booked_ietm = responseMap.get("reservation_count");
								 enqueued_ietm  = responseMap.get("queue_count");
								 available_ietm = responseMap.get("available_units");
								 isBookAble = responseMap.get("is_bookable");
								 message = responseMap.get("message");
								 code = Utils.isNotEmpty(responseMap.get("code")) ? responseMap.get("code") : "";
								 isClosed = "0";
								 user_status = "available";
								 if(Utils.isNotEmpty(responseMap.get("published")) && 
										 responseMap.get("published").equals("1") &&
										 responseMap.get("published").equals("1")){
									 String isPublished = "is_published";
									 Log(isPublished);
								 }
								 actionDone = "yes";
								 // A reply with a message and a code other than 200 shows the
								 // negative alert, shows the content and returns, skipping the
								 // later sections. A 200 shows the positive alert and sets
								 // checked_user, which getStatus maps to CHECKEDIN.
								 if(Utils.isNotEmpty(message) && !code.equals("200")){
									 onBookingAlert(R.string.checkin, message, "-ve");
									 if(true){
										 dismissPBar();
										 mScrollView.setVisibility(View.VISIBLE);
										 return;
									 }
								 }else if(code.equals("200")){
									 onBookingAlert(R.string.checkin, message, "+ve");
									 user_status = "checked_user";
								 }
							 }else{
								 // Without a reply the stored booking fields are used. A booked
								 // user whose checked_in is "0" while user_can_checkin is "1"
								 // becomes checkable_user, which shows the check-in button.
								 booked_ietm = detailMap.get("booked");
								 enqueued_ietm  = detailMap.get("queue");
								 available_ietm = detailMap.get("available");
								 isBookAble = detailMap.get("is_bookable");
								 isClosed = detailMap.get("closed");
								 user_status = detailMap.get("user_status");
								 checked_in = detailMap.get("checked_in");
								 canUserCheckIn = detailMap.get("user_can_checkin");
								 show_booking_list = detailMap.get("show_booking_list");
								 if(Utils.isNotEmpty(user_status) && user_status.equalsIgnoreCase("booked") && 
										 Utils.isNotEmpty(checked_in) && Utils.isNotEmpty(canUserCheckIn) && 
										 checked_in.equals("0") && canUserCheckIn.equals("1")){
									 user_status = "checkable_user";
								 }
							 }
							 // Empty strings become "0" so Integer.valueOf has a number to parse.
							 // A non-numeric value throws, is only logged, and leaves
							 // system_status as it was. With counts 0 and 0 the guard 0 + 0 > -1
							 // holds and getSystemStatus runs.
							 try {
								 if(TextUtils.isEmpty(isClosed)) isClosed = "0";
								 if(TextUtils.isEmpty(isBookAble)) isBookAble = "0";
								 if(TextUtils.isEmpty(booked_ietm)) booked_ietm = "0";
								 if(TextUtils.isEmpty(enqueued_ietm)) enqueued_ietm = "0";
								 if(TextUtils.isEmpty(available_ietm)) available_ietm = "0";
								 booked_number = Integer.valueOf(booked_ietm);
								 queued_number = Integer.valueOf(enqueued_ietm);
								 available_number = Integer.valueOf(available_ietm);								
								 if(isBookAble != null && isClosed != null && available_number+queued_number>-1)
									 system_status = getSystemStatus(isBookAble, isClosed, available_number, queued_number);
							 } catch (NumberFormatException e) {
								e.printStackTrace();
							}
							Log("USER STATUS: "+ user_status + " SYSTEM STATUS: "+system_status);
							// An empty status, free_system (not bookable) or other_system hides
							// the booking layout and the whole box.
							if(Utils.isEmpty(system_status)){
								bookingLayout.setVisibility(View.GONE);
								courseBookingAvailability.setVisibility(View.GONE);
							}else{
								if(system_status.equalsIgnoreCase("other_system") || system_status.equalsIgnoreCase("free_system")){
									bookingLayout.setVisibility(View.GONE);
									courseBookingAvailability.setVisibility(View.GONE);
								}else{
								bookingLayout.setVisibility(View.VISIBLE);
								// q_position stays -1 without a queue_position key or with an
								// empty value, and becomes 0 when the value is not a number. For
								// female users getStringForStatusView treats both like the first
								// queue position; for others it shows no subtitle.
								int q_position = -1;
								if(detailMap.containsKey("queue_position")){
									position_on_q = detailMap.get("queue_position");
									if(Utils.isNotEmpty(position_on_q))
										try {
											q_position = Integer.valueOf(position_on_q);
										} catch (Exception e) {
											e.printStackTrace();
											q_position = 0;
										}
								}
								// actionBtn is null when the layout has no booking_action_btn;
								// then only the counters below are filled.
								if(actionBtn != null){
									// With InForYou configured but no stored username, password
									// and token, the user status is forced to "undefined".
									// getStatus then returns UNDEFINED and the login button is
									// shown.
									if(hasInForYouLogin() && !hasInforYouSession())
										user_status = "undefined";
									UserStatusPolicy mStatusPolicy = getStatus(user_status, system_status);
									String[] tvTexts = getStringForStatusView(booked_number, queued_number, q_position);
									// Each case sets the button label, text color, listener and
									// state-color key. The two cancel cases store the server task
									// name under R.id.task_name for negativeListener. The booked,
									// enqueued, checkable and checked-in states replace the
									// counters with the user's own status text.
									switch (mStatusPolicy) {
									case UNDEFINED:
										statusLayout.setVisibility(View.VISIBLE);
										actionBtn.setText(getString(R.string.login_btn_text));
										actionBtn.setOnClickListener(positiveListener);
										if(hasInForYouLogin()){
											actionBtn.setTextColor(Color.WHITE);
											actionBtn.setBackgroundStateColors("inforyou_login", true, false);
										}else{
											actionBtn.setTextColor(Color.BLACK);
											actionBtn.setBackgroundStateColors("login", true, false);
										}
										break;
									case BOOKABLE:
										actionBtn.setText(getString(R.string.btn_book_now));
										actionBtn.setTextColor(Color.BLACK);
										actionBtn.setOnClickListener(positiveListener);
										actionBtn.setBackgroundStateColors("enqueue", true, false);
										break;
									case ENQUEUED:
										setStatusTexts(tvTexts);
										statusLayout.setVisibility(View.GONE);
										actionBtn.setText(getString(R.string.btn_cancel_from_queue));
										actionBtn.setTextColor(Color.WHITE);
										actionBtn.setOnClickListener(negativeListener);
										actionBtn.setTag(R.id.task_name, "canceluserfromqueue");
										actionBtn.setBackgroundStateColors("dequeue", true, false);
										break;
									case QABLE:
										statusLayout.setVisibility(View.VISIBLE);
										actionBtn.setText(getString(R.string.btn_join_in_queue));
										actionBtn.setTextColor(Color.BLACK);
										actionBtn.setOnClickListener(positiveListener);
										actionBtn.setBackgroundStateColors("enqueue", true, false);
										break;
									case BOOKED:
										setStatusTexts(tvTexts);
										statusLayout.setVisibility(View.GONE);
										actionBtn.setText(getString(R.string.btn_cancel_booking));
										actionBtn.setTextColor(Color.WHITE);
										actionBtn.setOnClickListener(negativeListener);
										actionBtn.setTag(R.id.task_name, "canceluserreservation");
										actionBtn.setBackgroundStateColors("cancelbooking", true, false);
										break;
									case CHECKABLE:
										setStatusTexts(tvTexts);
										statusLayout.setVisibility(View.GONE);
										actionBtn.setText(getString(R.string.checkin));
										actionBtn.setTextColor(Color.BLACK);
										actionBtn.setOnClickListener(checkInListener);
										actionBtn.setBackgroundStateColors("reserve", true, false);
										break;
									case CHECKEDIN:
										setStatusTexts(tvTexts);
										statusLayout.setVisibility(View.GONE);
										actionBtn.setVisibility(View.GONE);
										break;
									// A closed session keeps the counters visible but hides the
									// separators bar0 and bar100 and the action button.
									case EXPIRED:
										statusLayout.setVisibility(View.VISIBLE);
										bar0.setVisibility(View.GONE);
										bar100.setVisibility(View.GONE);
										actionBtn.setVisibility(View.GONE);
										break;
									default:
										break;
									}
								}
								
		    					tv_booked_number.setText(booked_ietm);
		    					tv_queue_number.setText(enqueued_ietm);
		    					tv_available_number.setText(available_ietm);

		    					tv_booked_status.setText(getString(R.string.text_booked_items_number));
		    					tv_queue_status.setText(getString(R.string.text_enqueued_items_number));
		    					tv_available_status.setText(getString(R.string.text_available_items_number));
		    					
		    					// The booked-users link and its separator bar100 show only when
		    					// show_booking_list is "1". A value of "0" or an empty value hides
		    					// them.
		    					tv_other_user.setText(getString(R.string.other_booked_users_text));
		    					tv_other_user.setOnClickListener(showOthesListenter);
		    					if(Utils.isNotEmpty(show_booking_list)){
		    						if(show_booking_list.equals("1")){
		    							bar100.setVisibility(View.VISIBLE);
		    							tv_other_user.setVisibility(View.VISIBLE);
		    						}
		    						else if(show_booking_list.equals("0")){
		    							bar100.setVisibility(View.GONE);
		    							tv_other_user.setVisibility(View.GONE);
		    						}
		    					}else{
		    						bar100.setVisibility(View.GONE);
		    						tv_other_user.setVisibility(View.GONE);
		    					}
		    					try{
		    						if(Utils.isNotEmpty(booked_ietm))
		    							booked_number = Integer.valueOf(booked_ietm);
		    						if(Utils.isNotEmpty(available_ietm))
		    							available_number = Integer.valueOf(available_ietm);
		    					}
		    					catch(NumberFormatException nfe) { nfe.printStackTrace();}
		    					finally{
		    						if(Utils.isNotEmpty(booked_ietm))
		    							booked_number = Integer.valueOf(booked_ietm);
		    						if(Utils.isNotEmpty(available_ietm))
		    							available_number = Integer.valueOf(available_ietm);
		    						// Italian locales use singular labels for a count of 0 or 1;
		    						// for example 1 booked gives
		    						// text_booked_items_number_singular. Other locales keep the
		    						// default labels.
		    						if(booked_number>-1&&booked_number<2&&
		    								(Utils.getLocale(getActivity()).equals(Locale.ITALY) || 
		    								 Utils.getLocale(getActivity()).equals(Locale.ITALIAN))){
		    							tv_booked_status.setText(getString(R.string.text_booked_items_number_singular));
		    						}
		    						if(available_number>-1&&available_number<2 &&
		    								(Utils.getLocale(getActivity()).equals(Locale.ITALY) || 
		    								 Utils.getLocale(getActivity()).equals(Locale.ITALIAN))){
		    							tv_available_status.setText(getString(R.string.booking_status_available_singular));	
		    						}
		    					}
		    					// Both font blocks use the same configured typeface; the second
		    					// one also applies it to tv_user_status.
		    					if(IPConstants.app_settings.containsKey("app_std_booking_texts_font_normal")){
		    						Typeface tvTitleTypeface = FontManager.getInstance(mContext).getFont(IPConstants.app_settings.get("app_std_booking_texts_font_normal"));
		    						subtv_user_status.setTypeface(tvTitleTypeface);
		    						tv_booked_number.setTypeface(tvTitleTypeface);
		    						tv_queue_number.setTypeface(tvTitleTypeface);
		    						tv_available_number.setTypeface(tvTitleTypeface);
		    						tv_booked_status.setTypeface(tvTitleTypeface);
		    						tv_queue_status.setTypeface(tvTitleTypeface);
		    						tv_available_status.setTypeface(tvTitleTypeface);
		    						tv_other_user.setTypeface(tvTitleTypeface);
		    					}
		    					if(IPConstants.app_settings.containsKey("app_std_booking_texts_font_normal")){
		    						Typeface tvTitleTypeface = FontManager.getInstance(mContext).getFont(IPConstants.app_settings.get("app_std_booking_texts_font_normal"));
		    						tv_user_status.setTypeface(tvTitleTypeface);
		    					}
		    					//Layout Bg color and other stuff
		    					if(IPConstants.app_settings.containsKey("app_std_booking_layout_booknow_bg_color") && 
		    							IPConstants.app_settings.get("app_std_booking_layout_booknow_bg_color") != null){
		    						int bg_color  = ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_layout_booknow_bg_color"));
		    						bookingLayout.setBackgroundColor(bg_color);
		    					}
		    					if(IPConstants.app_settings.containsKey("app_std_booking_layout_line_color") && 
		    							IPConstants.app_settings.get("app_std_booking_layout_line_color") != null){
		    						int bar_color  = ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_layout_line_color"));
		    						bar0.setBackgroundColor(bar_color);
		    						bar6.setBackgroundColor(bar_color);
		    						bar7.setBackgroundColor(bar_color);
		    						bar100.setBackgroundColor(bar_color);
		    					}
		    					int booked_color = Color.GRAY;
		    					if(IPConstants.app_settings.containsKey("app_std_booking_booked_item_color")&& 
		    							IPConstants.app_settings.get("app_std_booking_booked_item_color") != null){
		    						booked_color = ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_booked_item_color"));
		    					}
		    					tv_booked_number.setTextColor(booked_color);
		    					Utils.drawRoundedView(tv_booked_status, 16, booked_color, booked_color, 2);
		    					int queue_color = Color.YELLOW;
		    					if(IPConstants.app_settings.containsKey("app_std_booking_queue_item_color")&& 
		    							IPConstants.app_settings.get("app_std_booking_queue_item_color") != null){
		    						queue_color = ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_queue_item_color"));
		    					}
		    					tv_queue_number.setTextColor(queue_color);
		    					Utils.drawRoundedView(tv_queue_status, 16, queue_color, queue_color, 2);
		    					int available_color = Color.GREEN;
		    					if(IPConstants.app_settings.containsKey("app_std_booking_available_item_color")&& 
		    							IPConstants.app_settings.get("app_std_booking_available_item_color") != null){
		    						available_color = ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_available_item_color"));
		    					}
		    					tv_available_number.setTextColor(available_color);
		    					tv_user_status.setTextColor(available_color);
		    					Utils.drawRoundedView(tv_available_status, 16, available_color, available_color, 2);		    				
								}
							}
						}catch(Exception e){e.printStackTrace();}
					}else
						courseBookingAvailability.setVisibility(View.GONE);
				} else {
					courseBookingAvailability.setVisibility(View.GONE);
				}
				// Offline loads never fill mSchedules, so the empty list keeps the schedule
				// section hidden.
				if(mSchedules == null)
			 		mSchedules = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
				LinearLayout courseAvailability = (LinearLayout) detailView.findViewById(R.id.course_availability);
				if(haveNet){ 
					if(mSchedules.size() > 0){
					grad = CustomGradientDrawable.getShapedDrawable(shapeRadius, bgcolor_box, borderColor, bgAlpha, borderAlpha, roundRadius, null);				
					courseAvailability.setBackgroundDrawable(grad);
					TableRow courseAvailabilitylHeader = (TableRow) detailView.findViewById(R.id.course_availability_title_tablerow_layout);
					grad = CustomGradientDrawable.getShapedDrawable(shapeRadius, backgroundHeaderColor, Color.TRANSPARENT, roundRadius, "round_top");				
					courseAvailabilitylHeader.setBackgroundDrawable(grad);
					ImageView caHeaderIcon =(ImageView) detailView.findViewById(R.id.course_availability_title_icon);
					AwesomeTextView caHeaderTvIcon3 =(AwesomeTextView) detailView.findViewById(R.id.course_availability_title_tvicon);
					if(hasBookingLabelImage){
						caHeaderIcon.setVisibility(View.VISIBLE);
						caHeaderTvIcon3.setVisibility(View.GONE);
						caHeaderIcon.setImageDrawable(BitmapLoader.getImage(IPConstants.app_settings.get("app_std_booking_internal_header_ico"), getActivity()));
					}else{
						caHeaderIcon.setVisibility(View.GONE);
						caHeaderTvIcon3.setVisibility(View.VISIBLE);
						caHeaderTvIcon3.setIconByKey("icon_headline");
						caHeaderTvIcon3.setIconColorByKey("app_booking_headline_label_color");
						caHeaderTvIcon3.setIconSize(20);
					}
					TextView caHeaderTv = (TextView) detailView.findViewById(R.id.course_availability_title_text);
					caHeaderTv.setTextColor(booking_header_text_color);
					ExpandableListView expandbleList = (ExpandableListView)detailView.findViewById(R.id.daysExpandableListView);
					expandbleList.setGroupIndicator(null);
					expandbleList.setClickable(true);
					expandbleList.setVisibility(View.VISIBLE);
					expandbleList.setDivider(new ColorDrawable(Color.TRANSPARENT));
					grad = CustomGradientDrawable.getShapedDrawable(shapeRadius, bgcolor_box, borderColor, bgAlpha, borderAlpha, 1, null);				
					expandbleList.setBackgroundDrawable(grad);
					
					// Groups the weekly slots by day. getWeekdays is indexed from Calendar.SUNDAY
					// = 1, so a weekday value w is shown as weekdays[w + 1]; for example "0"
					// becomes Sunday and "2" becomes Tuesday. Keying the map by the weekday string
					// merges repeated days into one group.
					HashMap<String, String> groupItemMap = new HashMap<String, String>();
					ArrayList<Object> childItem = new ArrayList<Object>();
					ArrayList<String> groupItem = new ArrayList<String>();
					DateFormatSymbols dfs = new DateFormatSymbols(Locale.getDefault());
					String[] weekdays = dfs.getWeekdays();
					for(ConcurrentHashMap<String, String> schedule : mSchedules){
						int weekday = Integer.parseInt(schedule.get("weekday"));
						String capitalizeString = Utils.capitalizeFirstLetters(weekdays[weekday+1]);
						groupItemMap.put(new StringBuilder().append(weekday).toString(), capitalizeString);
					}
					// The TreeMap orders groups by the weekday string, which for single digits 0
					// to 6 matches numeric order. Each group gathers the slots whose day name
					// matches, as children with uniqueid, weekday, an "hour - hour_stop" title and
					// an area subtitle.
					TreeMap<String, String> csTreeMap = new TreeMap<String, String>(groupItemMap);
					for (Map.Entry<String, String> entry : csTreeMap.entrySet()){
						groupItem.add(entry.getValue());
						ArrayList<HashMap<String, String>> child = new ArrayList<HashMap<String, String>>();
						for(ConcurrentHashMap<String, String> item : mSchedules){
							String capitalizeString = Utils.capitalizeFirstLetters(weekdays[Integer.parseInt(item.get("weekday"))+1]);
							if(entry.getValue().equals(capitalizeString)){
								HashMap<String, String> childMap = new HashMap<String, String>();
								childMap.put("uniqueid", item.get("uniqueid"));
								childMap.put("weekday", item.get("weekday"));
								childMap.put("title", new StringBuilder(String.valueOf(item.get("hour"))).append(" - ").append(item.get("hour_stop")).toString());
								childMap.put("subtitle", item.get("area"));
								child.add(childMap);
							}
						}
						childItem.add(child);
					}
					final BookingExpandableListAdapter expandableAdapter = new BookingExpandableListAdapter(groupItem,childItem);
					expandableAdapter.setInflater((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));
					expandbleList.setAdapter(expandableAdapter);
					ViewGroup.LayoutParams params = expandbleList.getLayoutParams();
					// The list height is set explicitly: top and bottom padding plus 48 dp per
					// group. Example: density 2.0, three days and no padding give 3 × 96 = 288 px.
					params.height = (int) (expandbleList.getPaddingTop()+(48*density)* expandbleList.getExpandableListAdapter().getGroupCount() + expandbleList.getPaddingBottom());
					expandbleList.setLayoutParams(params);
					// Expanding a group adds 44 dp per child to the current height, and collapsing
					// subtracts the same amount. At density 2.0 a day with two slots adds 176 px.
					expandbleList.setOnGroupExpandListener(new OnGroupExpandListener() {
		                @Override
		                public void onGroupExpand(int groupPosition) {
		                	int totalHeight = expandbleList.getHeight();
		             		totalHeight += (int) ((44*density)*expandableAdapter.getChildrenCount(groupPosition));
		                    ViewGroup.LayoutParams params = expandbleList.getLayoutParams();
		                    params.height = totalHeight;
		                    expandbleList.setLayoutParams(params);
		                    expandbleList.requestLayout();
		                }
		            });
					
					expandbleList.setOnGroupCollapseListener(new OnGroupCollapseListener() {
						 public void onGroupCollapse(int groupPosition) {
							int totalHeight = expandbleList.getHeight();
			     			totalHeight -= (int) ((44*density)*expandableAdapter.getChildrenCount(groupPosition));
			                ViewGroup.LayoutParams params = expandbleList.getLayoutParams();
			                params.height = totalHeight;
			                expandbleList.setLayoutParams(params);
			                expandbleList.requestLayout();
						 }
					 });
					
					}else
						courseAvailability.setVisibility(View.GONE);
				}else{
					courseAvailability.setVisibility(View.GONE);
				}
				/* Course Detail */
					LinearLayout addToCalendar = (LinearLayout) detailView.findViewById(R.id.add_to_calendar_button);
					LinearLayout addToFavorites = (LinearLayout) detailView.findViewById(R.id.add_to_favorites_button);
					if(in.getBooleanExtra("full_detail", true)){
						grad = CustomGradientDrawable.getShapedDrawable(shapeRadius, bgcolor_box, borderColor, bgAlpha, borderAlpha, roundRadius, null);				
						addToCalendar.setBackgroundDrawable(grad);
						ImageView addToCalendarIcon = (ImageView) detailView.findViewById(R.id.add_to_calendar_icon);
						AwesomeTextView addToCalendarTvIcon = (AwesomeTextView) detailView.findViewById(R.id.add_to_calendar_tvicon);
						if(hasBookingLabelImage){
							addToCalendarIcon.setVisibility(View.VISIBLE);
							addToCalendarTvIcon.setVisibility(View.GONE);
							addToCalendarIcon.setImageDrawable(BitmapLoader.getImage(IPConstants.app_settings.get("app_add_calendar_svc_ico"), getActivity()));
						}else{
							addToCalendarIcon.setVisibility(View.GONE);
							addToCalendarTvIcon.setVisibility(View.VISIBLE);
							addToCalendarTvIcon.setIconSize(15);
							addToCalendarTvIcon.setIconByKey("icon_add");
							addToCalendarTvIcon.setIconColorByKey("app_booking_label_color");
						}
						ClickableTextView addToCalendarTv = (ClickableTextView) detailView.findViewById(R.id.add_to_calendar_text);
						addToCalendarTv.setTextColor(textColor);
						final String uniqueid = detailMap.get("uniqueid");
						final String name = detailMap.get("name");
						final String description = detailMap.get("text");
						final String hourStart = detailMap.get("hour");
						final String hourStop = detailMap.get("hour_stop");
						final String area = detailMap.get("area");
						// Without a stored date the event day is today plus dayPosition days,
						// formatted yyyy-MM-dd; for example dayPosition 2 on the 10th gives the
						// 12th.
						final Calendar calendar = Calendar.getInstance();
						calendar.setTime(new Date());
						calendar.add(Calendar.DAY_OF_YEAR, in.getIntExtra("dayPosition", 0));
							if (Utils.isEmpty(dateString))
								 dateString = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(calendar.getTime());
							else
								dateString = dateString.trim();
						
						addToCalendar.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Start and end are built from dateString together with the hour
								// and hour_stop strings.
								long startTime = TimeDateUtils.prepareDateToCalendar(dateString, hourStart);
								long endTime = TimeDateUtils.prepareDateToCalendar(dateString, hourStop);
								// events without a distinct end time last two hours
								if(startTime==endTime)
								{
									// 3600 × 1000 × 2 = 7,200,000 ms is added to the start.
									endTime = startTime + 3600 * 1000 * 2;
								} 
								// If an event with this title already starts on the same day,
								// nothing is added and a toast says so.
								if(!eventExists(startTime,endTime,name))
								{
									ContentValues activity = new ContentValues();
										activity.put(Events.CALENDAR_ID, 1);
										activity.put(Events.TITLE, name);
										activity.put(Events.DESCRIPTION, description);
										activity.put(Events.EVENT_LOCATION, area);
										activity.put(Events.DTSTART, startTime);
										activity.put(Events.DTEND, endTime);
										activity.put(Events.ALL_DAY, 0);
										activity.put(Events.HAS_ALARM, 1);
										Uri acitivitiesUri = Events.CONTENT_URI;
									
									Intent intent = new Intent(Intent.ACTION_INSERT)
										.setType("vnd.android.cursor.item/event")
										.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTime)
										.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime)
										.putExtra(Events.ALL_DAY, false)
										.putExtra(Events.TITLE, name)
										.putExtra(Events.DESCRIPTION, description)
										.putExtra(Events.EVENT_LOCATION, area)
										.putExtra(Events.ALL_DAY, 0)
										.putExtra(Events.HAS_ALARM, 1);
								    // If no app handles the insert intent, the event goes straight
								    // into the calendar provider under calendar id 1 with
								    // HAS_ALARM set. Otherwise the handling app's insert screen
								    // opens prefilled. A failure in either path shows the error
								    // toast.
								    List<ResolveInfo> list =
								            getPackageManager().queryIntentActivities(intent, 0);
								    try {
								    	if (list.size() == 0) {
								    		getContentResolver().insert(acitivitiesUri, activity);
								    		addedToCalendarToast();
								    	} else {
								    		startActivity(intent);
								    	}
								    } catch (Exception e) {
								    	errorToAddCalendarToast();
								    }
								}
								else
								{
									existsInCalendarToast();
								}
							}
							
						});
						// The favorites button reuses the box drawable built for the calendar
						// button.
						addToFavorites.setBackgroundDrawable(grad);
						ImageView addToFavoritesIcon =(ImageView) detailView.findViewById(R.id.add_to_favorites_icon);
						AwesomeTextView addToFavoritesTvIcon =(AwesomeTextView) detailView.findViewById(R.id.add_to_favorites_tvicon);
						if(hasBookingLabelImage){
							addToFavoritesIcon.setVisibility(View.VISIBLE);
							addToFavoritesTvIcon.setVisibility(View.GONE);
							addToFavoritesIcon.setImageDrawable(BitmapLoader.getImage(IPConstants.app_settings.get("app_favorites_svc_ico"), getActivity()));
						}else{
							addToFavoritesIcon.setVisibility(View.GONE);
							addToFavoritesTvIcon.setVisibility(View.VISIBLE);
							addToFavoritesTvIcon.setIconSize(15);
							addToFavoritesTvIcon.setIconByKey("icon_star");
							addToFavoritesTvIcon.setIconColorByKey("app_booking_label_color");
						}
					ClickableTextView addToFavoritesTv = (ClickableTextView) detailView.findViewById(R.id.add_to_favorites_text);
					addToFavoritesTv.setTextColor(textColor);
					addToFavorites.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v)
						{
							// A true result from addFavorites shows the added toast; false shows
							// the already-in-favorites toast.
							if (mDatabaseHelper.addFavorites(uniqueid, "courses"))
								addedToFavToast();
							else
								existedInFavToast();
						}
					});
				}else{
					addToCalendar.setVisibility(View.GONE);
					addToFavorites.setVisibility(View.GONE);
				}
					// This check runs whether or not full_detail is set, and hides the favorites
					// button when this uniqueid is stored under courses.
					if(mDatabaseHelper.isFavoriteExist(detailMap.get("uniqueid"), "courses"))
					{
						findViewById(R.id.add_to_favorites_button).setVisibility(View.GONE);
					}
				LinearLayout galleryContainer = (LinearLayout) detailView.findViewById(R.id.gallery_container);
				grad = CustomGradientDrawable.getShapedDrawable(shapeRadius, bgcolor_box, borderColor, bgAlpha, borderAlpha, roundRadius, null);				
				galleryContainer.setBackgroundDrawable(grad);
				LinearLayout gallery_header = (LinearLayout) detailView.findViewById(R.id.gallery_header);
				grad = CustomGradientDrawable.getShapedDrawable(shapeRadius, backgroundHeaderColor, Color.TRANSPARENT, roundRadius, "round_top");				
				gallery_header.setBackgroundDrawable(grad);
				TextView cgHeaderTv = (TextView) detailView.findViewById(R.id.gallery_header_title);
				cgHeaderTv.setTextColor(booking_header_text_color);
					 // Each thumbnail is a 50 dp square whose view id is its index in
					 // mGalleryImages. Tapping one opens the pager with the full list at that
					 // index. Old thumbnails are removed first.
					 int idx = 0;
					 if(mGalleryImages != null){
						if ( mGalleryImages.size() > 0 ){
							LinearLayout gallery_thumbs = (LinearLayout) detailView.findViewById(R.id.gallery_thumbs);
							gallery_thumbs.removeAllViews();
							for(String imageName : mGalleryImages){
								ImageView imageView = new ImageView(getActivity());
								
								LinearLayout.LayoutParams imageViewLayoutParams = new LinearLayout.LayoutParams((int)(50*density), (int)(50*density));
								imageViewLayoutParams.rightMargin = 5;
								imageView.setLayoutParams(imageViewLayoutParams);
								imageView.setId(idx);
								
								gallery_thumbs.addView(imageView);
								
								// Thumbnail URL: base_cdn, the user id, then width "x" height
								// followed by "c" from the row image settings, then the image
								// name.
								String previewImageUrl = new StringBuilder(String.valueOf(IPConstants.app_settings.get("base_cdn")))
								.append(MainApplication.getResourceDescriptor().getUser_id()).append("/")
								.append(IPConstants.app_settings.get("app_std_table_row_image_width")).append("x")
								.append(IPConstants.app_settings.get("app_std_table_row_image_height")).append("c")
								.append("/").append(imageName).toString();
								BitmapDrawable appIcon = ImageUtils.getAppIcon(mContext);
								// Thumbnails are cached on disk but not in memory, load after a
								// 500 ms delay, and show the app icon for an empty URI.
								DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
								.showImageForEmptyUri(appIcon)
								.delayBeforeLoading(500)
								.cacheInMemory(false)
								.cacheOnDisc(true)
								.build();
								imageLoader.displayImage(previewImageUrl, imageView, displayOptions, 
										new ImageLoadingListener(){
											@Override
											public void onLoadingStarted(String imageUri, View view) {}
											@Override
											public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}
											@Override
											public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {}
											@Override
											public void onLoadingCancelled(String imageUri, View view) {}
										}, 
										new ImageLoadingProgressListener(){
											@Override
											public void onProgressUpdate(String imageUri, View view, int current, int total) {}	
										}
								);
								imageView.setOnClickListener(new OnClickListener(){
									@Override
									public void onClick(View v) {
										Intent intent = new Intent(getActivity(), PhotoGalleryViewPagerActivity.class);
										intent.putExtra("imageList", mGalleryImages);
										intent.putExtra("imageNumber", imageView.getId());
										startActivity(intent);
									}
								});
								idx++;
							}
						}
					 else
						galleryContainer.setVisibility(View.GONE);
					 }
					else
						galleryContainer.setVisibility(View.GONE); 
					 LinearLayout pLayout = (LinearLayout) detailView.findViewById(R.id.id_progressBar);
					 mPic = (ImageView) detailView.findViewById(R.id.pic);
					// Online, the progress layout is shown and the picture stays hidden while
					// DownloadImagesTask runs. Offline both are hidden.
					if (haveNet){
						pLayout.setVisibility(View.VISIBLE);
					}else
					{
						pLayout.setVisibility(View.GONE);
						mPic.setVisibility(View.GONE);
					}						
					if(pLayout.getVisibility() == View.VISIBLE )
						mPic.setVisibility(View.GONE);
					 widthDevice = getDeviceWidth();
				// The header image URL puts the device width into its path. A running download is
				// cancelled before the new one starts. detailMap must hold an image key.
				if (detailMap.get("image").length() > 0 && haveNet){
					 String imageUrl = new StringBuilder(String.valueOf(IPConstants.app_settings.get("base_cdn")))
						.append(MainApplication.getResourceDescriptor().getUser_id()).append("/")
						.append(widthDevice).append("x0/").append(detailMap.get("image")).toString();
					 mPic.setTag(imageUrl);
					 if(downloadImageTask != null){
			        	 downloadImageTask.cancel(true);
			         }
					downloadImageTask = new DownloadImagesTask(widthDevice, getActivity(), pLayout);
					downloadImageTask.execute(mPic);
				}else{
					pLayout.setVisibility(View.GONE);
					mPic.setVisibility(View.GONE);
				}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
		dismissPBar();
		if(mScrollView!=null)
			  mScrollView.setVisibility(View.VISIBLE);
	}

	@SuppressWarnings("deprecation")
	private boolean eventExists(long begin,long end,String title) {
		Cursor cursorCal = null;
		try{
		cursorCal = getActivity().getContentResolver().query(Uri.parse("content://com.android.calendar/events"),
				new String[] { "calendar_id", "title", "description","dtstart", "dtend", "eventLocation" }, null,
				null, null);
		if(cursorCal!=null)
		{
			cursorCal.moveToFirst();
			String CNames[] = new String[cursorCal.getCount()];
			for (int i = 0; i < CNames.length; i++) 
			{
				if (cursorCal.getString(1).equals(title)&&TimeDateUtils.getDate(Long.parseLong(cursorCal.getString(3))).equals
						(TimeDateUtils.getDate(begin))) 
				{
					return true;
				}
				cursorCal.moveToNext();
			}
		}
		}
		catch(NumberFormatException nfe){nfe.printStackTrace();}
		finally{
			if(cursorCal!=null) cursorCal.close();
		}
		return false;
	}

	/**
	 * Static accessor for the instance registered in onCreate; it returns null once that instance
	 * is destroyed.
	 */
	public static BookingDetailActivity getDetailActivity() {
		return detailActivity;
	}

	/**
	 * @return this activity instance
	 */
	public BookingDetailActivity getDetailsActivity() {
		return this;
	}
	
	/**
	 * Builds one merged map per index of dataset2: dataset2's entries go in first and dataset1's
	 * are laid over them. Both lists from parseBookingDetailJSON hold one map, so the result holds
	 * one. Example: {name: Yoga, available: 3} under {available: 5} gives {name: Yoga, available:
	 * 5}.
	 */
	private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mergeData(
			final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataset1,
			final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataset2){
		final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> newDataSet = 
				new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		for (int i = 0; i <  dataset2.size(); i++){
			final ConcurrentHashMap<String, String> mergedList = new ConcurrentHashMap<String, String>();
			// Every index of dataset2 must also exist in dataset1.
			final ConcurrentHashMap<String, String> map1 = dataset1.get(i);
			final ConcurrentHashMap<String, String> map2 = dataset2.get(i);
		    for (Map.Entry<String, String> entry : map2.entrySet()) {
		        // Add the entries in mainlist.
		    	mergedList.put(entry.getKey(), entry.getValue());
		    }		    
		    for (Map.Entry<String, String> entry : map1.entrySet()) {
		        // Entries of the first data set override those of the second.
		    		mergedList.put(entry.getKey(), entry.getValue());
		    }
		    newDataSet.add(mergedList);
		}
		return newDataSet;
	}
	
	/**
	 * Splits the detail reply into a descriptive map and a booking map. booking_options entries go
	 * to the booking map and set booking_active to yes. trainers, activities and gallerypreview
	 * fill mTrainers, mSchedules and mGalleryImages. Every other key except is_bookable is copied
	 * as text into the descriptive map. Any JSON error returns null.
	 */
	public HashMap<String,Object> parseBookingDetailJSON(String json) {
		HashMap<String,Object> bigMap = new HashMap<String, Object>();
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDetailData = 
				new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mJsonBookingDataSet = 
				new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		try {
			JSONObject jObject = new JSONObject(json);
			Iterator<?> keys = jObject.keys();
			ConcurrentHashMap<String, String> dataMap = new ConcurrentHashMap<String, String>();
			ConcurrentHashMap<String, String> dataBookingMap = new ConcurrentHashMap<String, String>();
			while(keys.hasNext()){
				String currentKey = (String)keys.next();
				if(currentKey.equalsIgnoreCase("booking_options")){
					JSONObject bookObj = jObject.getJSONObject(currentKey);
					Iterator<?> bookKeys = bookObj.keys();
					 while(bookKeys.hasNext()){
						 String curBookKey = (String)bookKeys.next();
						 dataBookingMap.put(curBookKey, bookObj.optString(curBookKey));
						 dataMap.put("booking_active", "yes");
					}
				}else if(currentKey.equalsIgnoreCase("trainers")){
					// The parser writes mTrainers, mSchedules and mGalleryImages directly; only
					// the two maps come back in bigMap.
					mTrainers = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
					JSONArray mJSONTrainers = jObject.getJSONArray(currentKey);
					for (int i = 0; i < mJSONTrainers.length(); i++) {
						JSONObject innerJObject = mJSONTrainers.getJSONObject(i);
						Iterator<?> innerKeys = innerJObject.keys();
						ConcurrentHashMap<String, String> trainerMap = new ConcurrentHashMap<String, String>();
						while(innerKeys.hasNext()){
							String currentInnerKey = (String)innerKeys.next();
							trainerMap.put(currentInnerKey, innerJObject.optString(currentInnerKey));
							// Each trainer is tagged with a course id: the reply's uniqueid if
							// that key was read before trainers, otherwise course_uniqueId.
							trainerMap.put("course_uniqueid", Utils.isNotEmpty(dataMap.get("uniqueid")) ? dataMap.get("uniqueid") : course_uniqueId);
						}
						mTrainers.add(trainerMap);
					}
				}
				else if(currentKey.equalsIgnoreCase("activities")){
					mSchedules = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
					JSONArray mJSONSchedules = jObject.getJSONArray(currentKey);
					for (int i = 0; i < mJSONSchedules.length(); i++) {
						JSONObject innerJObject = mJSONSchedules.getJSONObject(i);
						Iterator<?> innerKeys = innerJObject.keys();
						ConcurrentHashMap<String, String> scheduleMap = new ConcurrentHashMap<String, String>();
						while(innerKeys.hasNext()){
							String currentInnerKey = (String)innerKeys.next();
							scheduleMap.put(currentInnerKey,  innerJObject.optString(currentInnerKey));
						}
						mSchedules.add(scheduleMap);
					}
				} else if(currentKey.equalsIgnoreCase("gallerypreview")){
					JSONArray mJSONGalleryImages = jObject.getJSONArray(currentKey);
					mGalleryImages.clear();
					for (int i = 0; i < mJSONGalleryImages.length(); i++) {
						String innerItem = mJSONGalleryImages.optString(i);
						mGalleryImages.add(innerItem);
					}
				} else if (!currentKey.equalsIgnoreCase("is_bookable")) {
					dataMap.put(currentKey, jObject.optString(currentKey));
				}else if(currentKey.equalsIgnoreCase("is_bookable")){
					if(jObject.optString(currentKey).equals("0")){
						dataBookingMap.put("is_bookable", "no");
						dataBookingMap.put("available", "");
						dataBookingMap.put("booked", "");
						dataBookingMap.put("queue", "");
						dataBookingMap.put("booking_id", "");
						dataBookingMap.put("closed", "");
						dataBookingMap.put("user_status", "");
						dataBookingMap.put("checked_in", "");
						dataBookingMap.put("user_can_checkin", "");
						dataMap.put("booking_active", "yes");
					}else if(jObject.optString(currentKey).equals("1")){
						dataBookingMap.put("is_bookable", "yes");
					}
				}
			}
			// Exactly one descriptive and one booking map are returned even when sections are
			// absent; absent sections just leave the maps empty.
			mDetailData.add(dataMap);
			mJsonBookingDataSet.add(dataBookingMap);
			bigMap.put("DBDATA", mDetailData);
			bigMap.put("BOOKINGDATA", mJsonBookingDataSet);
		} catch (Exception e) {
			e.printStackTrace();
			bigMap = null;
		}
		return bigMap;
	}
	
	/**
	 * The InForYou token lives in the auth_success preference, written by AuthInForYouTask.
	 */
	private String getIn4UToken(){
		return mAppPreference.getString("auth_success");
	}

	/**
	 * Flattens a booking reply into one map by copying the fields of a non-null error object and
	 * of a data object side by side. A data value that is not an object is skipped. The result is
	 * a one-element list, or null when the text is not valid JSON.
	 */
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseResponseJSON(String json) {
		
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDetailData = 
			new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>(); 
		try {
			JSONObject jObject = new JSONObject(json);
			Iterator<?> keys = jObject.keys();
			ConcurrentHashMap<String, String> dataMap = new ConcurrentHashMap<String, String>();
			while(keys.hasNext()){
				String currentKey = (String)keys.next();
				if(currentKey.equalsIgnoreCase("error")){
					if(!jObject.isNull(currentKey)){
						JSONObject dataObj = jObject.getJSONObject(currentKey);
						Iterator<?> errorKey = dataObj.keys();
						while(errorKey.hasNext()){
							String curDataKey = (String)errorKey.next();
							dataMap.put(curDataKey, dataObj.optString(curDataKey));
						}
					}
				}else if(currentKey.equalsIgnoreCase("data")){
					if(!jObject.isNull(currentKey))
					if(jObject.get(currentKey) instanceof JSONObject){
						JSONObject dataObj = jObject.getJSONObject(currentKey);
						Iterator<?> bookKeys = dataObj.keys();
						while(bookKeys.hasNext()){
							String curDataKey = (String)bookKeys.next();
							dataMap.put(curDataKey, dataObj.optString(curDataKey));
						}
					}
				}
			}
			mDetailData.add(dataMap);	
		 }catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return mDetailData;
	}

	/**
	 * Re-reads the saved row after a booking action and overlays is_bookable from the reply,
	 * defaulting to "1" so the availability box is drawn. responseMap is set before this runs, so
	 * onCreateContentView takes its counts from that reply.
	 */
	private void onRefreshContentView(final String courseUniqueId) {
		showPBar();
		mScrollView.setVisibility(View.GONE);
		Cursor c = null;
		mTrainers = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		if(Utils.isNotEmpty(courseUniqueId)){
			c = mDatabaseHelper.getDetailByUniqueId(QueryFactory.TABLE_NAME_ACTIVITIES_PLANNING, courseUniqueId);
			c.moveToFirst();
			if(c.getCount()>0){
				final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> bookingData = converter(c);
				detailMap = new ConcurrentHashMap<String, String>();
				if(bookingData != null && bookingData.size() > 0){
					detailMap = bookingData.get(0);
					if(Utils.isNotEmpty(responseMap.get("is_bookable")))
						 detailMap.put("is_bookable", responseMap.get("is_bookable"));
					else
						detailMap.put("is_bookable", "1");
					onCreateContentView();
				}
			}
		}
		Utils.manageCursor(c);
	}
	
	/**
	 * Expects the two-element array from getStringForStatusView, status title then subtitle; an
	 * empty entry hides its view.
	 */
	private void setStatusTexts(String[] tvTexts){
		String tvText = tvTexts [ 0 ];
		String subTvText = tvTexts [ 1 ];
		if ( Utils.isNotEmpty ( tvText ) ){
			tv_user_status.setText(tvText);
			tv_user_status.setVisibility(View.VISIBLE);
		}else
			tv_user_status.setVisibility(View.GONE);
		if ( Utils.isNotEmpty ( subTvText ) ){
			subtv_user_status.setText(subTvText);
			subtv_user_status.setVisibility(View.VISIBLE);
		}else
			subtv_user_status.setVisibility(View.GONE);
	}
	
	/**
	 * Falls back to "m" when no gender is known. isGenderEmpty is true when gender has text.
	 */
	private String getGender(){
		String genderString = gender;
		boolean isGenderEmpty = Utils.isNotEmpty(gender);
		if(!isGenderEmpty){ genderString = "m";}
		return genderString;
	}
	
	/**
	 * Decides the action state. A closed system wins over any user state. The available and queued
	 * systems give BOOKABLE and QABLE only for an "available" user; otherwise the user status
	 * alone decides. Example: "booked" on available_system fails the "available" test and falls
	 * through to BOOKED. A null or unknown user status yields UNDEFINED.
	 */
	private UserStatusPolicy getStatus(final String userStatus, final String systemStatus){
		try {
			if(userStatus != null){
				if ( systemStatus != null && systemStatus.equalsIgnoreCase("closed_system"))
					return UserStatusPolicy.EXPIRED;
				else if (systemStatus != null && systemStatus.equalsIgnoreCase("available_system") && userStatus.equalsIgnoreCase("available"))
					return UserStatusPolicy.BOOKABLE;
				else if (systemStatus != null && systemStatus.equalsIgnoreCase("queued_system") && userStatus.equalsIgnoreCase("available"))
					return UserStatusPolicy.QABLE;
				else if (userStatus.equalsIgnoreCase("booked"))
					return UserStatusPolicy.BOOKED;
				else if (userStatus.equalsIgnoreCase("checkable_user"))
					return UserStatusPolicy.CHECKABLE;
				else if (userStatus.equalsIgnoreCase("checked_user"))
					return UserStatusPolicy.CHECKEDIN;
				else if (userStatus.equalsIgnoreCase("enqueued"))
					return UserStatusPolicy.ENQUEUED;
			}
		}catch (Exception e) { e.printStackTrace();}
		return UserStatusPolicy.UNDEFINED;
	}
	
	/**
	 * Builds the title and subtitle for the user's own status. A queued count above 0 picks the
	 * queue texts, otherwise the booked texts. Gender "f" picks the female set and any other value
	 * the male set, and the getGender result is stored back into gender. For booked texts i is
	 * bookedItem - 1: 3 booked gives i = 2 and the multiple-users text formatted with 2, 2 booked
	 * gives the single-user text, and 0 or 1 gives the first-user text.
	 */
	private String[] getStringForStatusView(final int bookedItem, final int qed_item, final int q_position){
		String defualtText = getString(R.string.text_message_of_booking_status1);
		String component = "";
		if(qed_item <= 0)				
			component = "bookitem";
		else if(qed_item > 0)
			component = "enqueueitem";
		gender = getGender();
		int i = bookedItem - 1;
		if (gender.equalsIgnoreCase("f")) {
			String tvText = "";
			String subtvText = "";
			if(component.equalsIgnoreCase("bookitem")){
				tvText = getString(R.string.booked_item_title_female);
				if(i <= 0)
					subtvText = getString(R.string.booked_item_subtitle_first_user_female);
				else if(i == 1)
					subtvText = getString(R.string.booked_item_subtitle_single_user_female);
				else if(i > 1)
					subtvText = mContext.getString(R.string.booked_item_subtitle_multiple_users_female, i);
				return new String[]{tvText, subtvText};
			}
			else if(component.equalsIgnoreCase("enqueueitem")){
				tvText = getString(R.string.enqueued_item_title_female);
				if(q_position==1)
					subtvText = getString(R.string.enqueued_item_subtitle_position_female_singular);
				else if (q_position>1)
					subtvText = mContext.getString(R.string.enqueued_item_subtitle_position_female, q_position);
				else
					subtvText = getString(R.string.enqueued_item_subtitle_first_position_female);
				return new String[]{tvText, subtvText};
			}
		}else {
			String tvText = "";
			String subtvText = "";
			if(component.equalsIgnoreCase("bookitem")){
				tvText = getString(R.string.booked_item_title_male);
				if(i <= 0)
					subtvText = getString(R.string.booked_item_subtitle_first_user_male);
				else if(i == 1)
					subtvText = getString(R.string.booked_item_subtitle_single_user_male);
				else if(i > 1)
					subtvText = mContext.getString(R.string.booked_item_subtitle_multiple_users_male, i);
					return new String[]{tvText, subtvText};
				}
				else if(component.equalsIgnoreCase("enqueueitem")){
					tvText = getString(R.string.enqueued_item_title_male);
					// In this branch the queue position shifts by one: 1 gives the first-position
					// text, 2 the singular text, 4 the formatted text with 3, and 0 or -1 no
					// subtitle.
					if(q_position==1)
						subtvText = getString(R.string.enqueued_item_subtitle_first_position_female);
					else if (q_position==2)
						subtvText = getString(R.string.enqueued_item_subtitle_position_female_singular);
					else if (q_position>2)
						subtvText = mContext.getString(R.string.enqueued_item_subtitle_position_female, q_position-1);
					else
						subtvText = "";
					return new String[]{tvText, subtvText};
				}
			}
		return new String[]{defualtText, "TEST DEFAULT"};
	}
	
	/**
	 * Book or join-queue action, which only opens screens. With InForYou configured, a stored
	 * auth_success token leads to booking and an empty one to the InForYou login. Otherwise a
	 * session map with more than one entry leads to booking and anything else to the app login.
	 * Offline it shows a toast and records haveNet as false.
	 */
	private OnClickListener positiveListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v!=null){
				if(haveNetConnection()){
					haveNet = true;
					HashMap<String, String> loginMap = new HashMap<String, String>(5);
					try {
						loginMap = SessionProvider.sessionManager(getActivity());
						if(hasInForYouLogin()){
							if ( !TextUtils.isEmpty (mAppPreference.getString("auth_success")) )
								startBookNowViewActivity();
							else
								startInforYouLoginViewActivity();
						}else{
							if(loginMap != null && loginMap.size()>1)
								startBookNowViewActivity();
							else
								startLoginViewActivity();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else{
					haveNet = false;
					showOfflineToast3();
					return;
				}
			}
		}
	};
	
	/**
	 * Cancel action for a booking or a queue place. The task name stored on the button decides
	 * which server task the confirmation dialog runs.
	 */
	private OnClickListener negativeListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v!=null && !isButtonClicked){
				isButtonClicked = true;
				if(haveNetConnection()){
					haveNet = true;
					String taskname = (String) v.getTag(R.id.task_name);
					if(!TextUtils.isEmpty(taskname)){
						onCancelAlert("custom", R.string.text_cancel_alert_title1,
								R.string.text_cancel_alert_message1, taskname);
					}
				}else{
					haveNet = false;
					isButtonClicked = false;
					showOfflineToast3();
				}
			}
		}
	};
	
	/**
	 * Check-in action. It cancels a running detail load before posting the checkin task, whose
	 * reply renders the screen again.
	 */
	private OnClickListener checkInListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(!isButtonClicked){
				isButtonClicked = true;
				if(haveNetConnection()){
					haveNet = true;
					try {
						if( mBookDetailTask != null ){
							mBookDetailTask.cancel(true);
						}
						mBookingRelatedTask = new BookingRelatedTask(MainApplication.getResourceDescriptor().getUser_id(),
								course_uniqueId, "checkin", true);
						mBookingRelatedTask.run(mBookingRelatedTask.setupRequest());
					} catch (Exception e){
						e.printStackTrace();
					}
				}else{
					haveNet = false;
					isButtonClicked = false;
					showOfflineToast3();
				}
			}
		}
	};

	/**
	 * Opens the list of booked users for this course; offline it only shows a toast.
	 */
	private OnClickListener showOthesListenter = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v!=null){
				if(haveNetConnection()){
					haveNet = true;
					Intent intent = new Intent(getActivity() , BookedUsersListActivity.class);
					intent.putExtra("instance_id", course_uniqueId);
					startActivity(intent);
				}else{
					haveNet = false;
					showOfflineToast3();
					return;
				}
			}
		}
	};
	
	/**
	 * Passes the keys onCreate reads (uniqueid, defaultLocation, selectedDay, dayOfWeek,
	 * dayPosition and the token) plus the image name, and asks the login screen for the token
	 * only.
	 */
	private void startInforYouLoginViewActivity(){
		Intent intent  = new Intent(mContext , In4YouLoginActivity.class);
		intent.putExtra("fromBookingDetail", true);
		intent.putExtra("needOnlyToken", true);
		intent.putExtra("uniqueid", course_uniqueId);
		intent.putExtra("defaultLocation", default_location);
		intent.putExtra("selectedDay", selectedDay);
		intent.putExtra("dayOfWeek",dayOfWeek);
		intent.putExtra("dayPosition", dayPosition);
		intent.putExtra("image", detailMap.get("image"));
		intent.putExtra(UserData.KEY_TOKEN, tokenId);
		startActivity(intent);
	}
	
	private void startLoginViewActivity(){
		Intent intent  = new Intent(getActivity(),LoginViewActivity.class);
		// Internal-link extras are forwarded only when both Id and isInternalLink are present.
		if(getIntent().hasExtra("Id") && getIntent().hasExtra("isInternalLink")){
			intent.putExtra("Id",   getIntent().getStringExtra("Id"));
			intent.putExtra("isInternalLink", getIntent().getBooleanExtra("isInternalLink", false));
		}
		intent.putExtra("root_activity", "BookingDetailActivity");
		intent.putExtra("fromParent", "NO");
		intent.putExtra("uniqueid", course_uniqueId);
		intent.putExtra("defaultLocation", default_location);
		intent.putExtra("selectedDay", selectedDay);
		intent.putExtra("dayOfWeek",dayOfWeek);
		intent.putExtra("dayPosition", dayPosition);
		intent.putExtra("image", detailMap.get("image"));
		intent.putExtra(UserData.KEY_TOKEN, tokenId);
		isButtonClicked = false;
		startActivity(intent);
	}
	
	/**
	 * Opens the booking screen with the same keys as the login screens. isButtonClicked is cleared
	 * whether or not startActivity throws.
	 */
	private void startBookNowViewActivity(){
		try {
			Intent intent = new Intent(this, BookNowActivityNew.class);
			intent.putExtra("uniqueid", course_uniqueId);
			intent.putExtra("defaultLocation", default_location);
			intent.putExtra("selectedDay", selectedDay);
			intent.putExtra("dayOfWeek",dayOfWeek);
			intent.putExtra("dayPosition", dayPosition);
			intent.putExtra("image", detailMap.get("image"));
			intent.putExtra(UserData.KEY_TOKEN, tokenId);
			isButtonClicked = false;
			startActivity(intent);
		} catch ( Exception e ) {
			isButtonClicked = false;
			e.printStackTrace();
		}
	}
	
	/**
	 * The course counts as bookable for "yes" (any case) or "1", and an empty closed flag counts
	 * as "0". Examples: ("yes", "1", 5, 0) gives closed_system; ("1", "0", 0, 3) gives
	 * queued_system; ("yes", "", 4, 0) gives available_system; ("yes", "0", -1, 0) gives
	 * other_system; ("no", "0", 5, 0) gives free_system.
	 */
	private String getSystemStatus(final String isBookAble, final String isClosed, final int available, final int queue){
		return (Utils.isNotEmpty(isBookAble) && (isBookAble.equalsIgnoreCase("yes") || isBookAble.equals("1"))) ? ((TextUtils.isEmpty(isClosed) ? "0" : isClosed).equals("1") ?
				"closed_system" : (available==0 && queue>=0) ? "queued_system" : (available>0) ? "available_system" : "other_system" ): "free_system";
	}
	
	/**
	 * Binds the availability views to fields and resets them: both status texts hidden, counters
	 * visible. It must run before the status block reads these fields. A failed cast is only
	 * logged and leaves the later fields unset.
	 */
	private View resolveLayoutElements(View detailView) {
		if (detailView != null) {
			try {
				bookingLayout 		= 	(LinearLayout)	detailView.findViewById(R.id.layout_book_now);
				actionBtn 			= 	(CustomButton)	detailView.findViewById(R.id.booking_action_btn);
				tv_booked_number 	= 	(TextView) 		detailView.findViewById(R.id.booked_number);
				tv_booked_status 	= 	(TextView) 		detailView.findViewById(R.id.booked_status);
				tv_queue_number 	= 	(TextView) 		detailView.findViewById(R.id.queue_number);
				tv_queue_status 	= 	(TextView) 		detailView.findViewById(R.id.queue_status);
				tv_available_number = 	(TextView)		detailView.findViewById(R.id.available_number);
				tv_available_status = 	(TextView)		detailView.findViewById(R.id.available_status);
				tv_other_user 		= 	(TextView)		detailView.findViewById(R.id.other_users_text);
				statusLayout 		= 	(LinearLayout)	detailView.findViewById(R.id.status_numbers_layout);
				tv_user_status 	 	=   (TextView)		detailView.findViewById(R.id.tv_booking_status);
				subtv_user_status 	=   (TextView)		detailView.findViewById(R.id.tv_booking_substatus);
				    bar0            =    detailView.findViewById(R.id.bar0);
					bar6            =    detailView.findViewById(R.id.bar6);
					bar7            =    detailView.findViewById(R.id.bar7);
					bar100          =    detailView.findViewById(R.id.bar100);
				tv_user_status.setVisibility(View.GONE);
				subtv_user_status.setVisibility(View.GONE);
				statusLayout.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return detailView;
	}
	
	/**
	 * Sends one booking action, named by mTaskName, as a POST. A reply that parses becomes
	 * responseMap, and onRefreshContentView is posted to the UI thread.
	 */
	private class BookingRelatedTask extends AsyncTask {
		private String courseUniqueId = "";
		private String mTaskName;
		
		BookingRelatedTask(final String userId, final String uniqueID,final String task, final boolean showDialog){
			 		super(BookingDetailActivity.this.getActivity(), showDialog, R.string.data_sending_text);
			 		courseUniqueId = uniqueID;
			 		mTaskName  = task;
	    }
		
		@Override
		protected Void doInBackground(String... urls) {
			final HashMap<String, String> dataMap = new HashMap<String, String>(4);
			dataMap.put("userid", MainApplication.getResourceDescriptor().getUser_id());
			dataMap.put("task", mTaskName);
			// booking_id is filled from course_uniqueId. A check-in also sends the GPS position as
			// text. The token sent is the InForYou one when that login is configured, and tokenId
			// otherwise.
			dataMap.put("booking_id", course_uniqueId);
			if ( mTaskName.equalsIgnoreCase("checkin") ){
				dataMap.put("lat", gps.getLatitude()+"");
				dataMap.put("lng", gps.getLongitude()+"");
			}
			if(hasInForYouLogin())
				dataMap.put("in4u_token", getIn4UToken());
			else
				dataMap.put("token", tokenId);
			if(haveNetConnection()){
				final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data =
						parseResponseJSON(queryRESTurlPost(getActivity(), urls[0], dataMap, offlineBody, pBarLayout));
				// responseMap is replaced with an empty map before the reply is checked, so a
				// failed parse still clears the earlier reply.
				responseMap = new ConcurrentHashMap<String, String>();
				if( data!=null && data.size()>0 ){
					responseMap = data.get(0);
					runOnUiThread(new Runnable(){
			            public void run() {
			            	onRefreshContentView(courseUniqueId);
			            }
					});
				}
			}
			// Clears isButtonClicked on every path that reaches here, including offline, so the
			// cancel and check-in buttons respond again.
			onPrePostExecute(null);
		  return null;
		}
		
		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> unusedresult) {
			isButtonClicked = false;
		}
		
		@Override
		public String setupRequest() {
			return getBaseUrl("bookingprovider.php?");
		}
	}
	
	 @Override
	  public void onBackPressed() 
	  {
		 super.onBackPressed();
		 overridePendingTransition(0, R.anim.fade_out);
		 // After a booking reply, or when launched with actionDone "yes", back also finishes the
		 // open pager screen and starts a new one for the same location. The pager gets
		 // dayPosition as selectedDay.
		 if(actionDone.equalsIgnoreCase("yes")){
			 if (BookingViewPagerActivity.getPagerActivity()!=null)
				 BookingViewPagerActivity.getPagerActivity().finish();
			try {
			Intent viewPager = new Intent(getActivity(), BookingViewPagerActivity.class);
			viewPager.putExtra("default_location", default_location);
			viewPager.putStringArrayListExtra("days", DateUtil.getDayList(mContext));
			viewPager.putExtra("selectedDay", dayPosition);
			viewPager.putExtra(UserData.KEY_TOKEN, tokenId);
			viewPager.putExtra("back", "back");
			startActivity(viewPager);
			}catch (NumberFormatException e) {
				e.printStackTrace();
			}
		 }	
	  }
	 
	/**
	 * Two-level list of weekdays and their time slots. groupItem holds the day names in group
	 * order, and childItem holds at the same index a list of slot maps. Ids are constant and
	 * getGroup/getChild return null; the rows are drawn from these two lists alone.
	 */
	private class BookingExpandableListAdapter extends BaseExpandableListAdapter {
		private ArrayList<Object> childItem = new ArrayList<Object>();
		private LayoutInflater mInflater;
		private ArrayList<String> groupItem;
		private ArrayList<HashMap<String, String>> tempChild;
		
		BookingExpandableListAdapter(final ArrayList<String> grList, final ArrayList<Object> childItem ){
			this.groupItem = grList;
			this.childItem = childItem;
		}
		
		public void setInflater(LayoutInflater mInflater) {
			this.mInflater = mInflater;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public int getGroupCount() {
			return groupItem.size();
		}
		
		@Override
		public void onGroupCollapsed(int groupPosition) {
			super.onGroupCollapsed(groupPosition);
		}

		@Override
		public void onGroupExpanded(int groupPosition) {
			super.onGroupExpanded(groupPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Each childItem entry is the slot list that onCreateContentView built for the same
			// group index.
			return ((ArrayList<?>) childItem.get(groupPosition)).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}
		
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView,ViewGroup parent) {
			// Colors are applied only when a row is inflated, and reused rows keep them. The
			// checked state follows the group's expansion.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.grouprow, null);
				convertView.setBackgroundDrawable(new ColorDrawable(ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_day_internal_button_bg_color"))));
				((CheckedTextView) convertView).setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_day_internal_button_text_color")));
			}
			String str = groupItem.get(groupPosition);
			if(Utils.isNotEmpty(str))
				((CheckedTextView) convertView).setText(Utils.capitalizeFirstLetter(str));
			((CheckedTextView) convertView).setChecked(isExpanded);
			return convertView;
		}

		@Override
		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView,
									ViewGroup parent) {
			tempChild = (ArrayList<HashMap<String, String>>) childItem.get(groupPosition);
			// the click handler keeps the children of this row's own group
			final ArrayList<HashMap<String, String>> groupChildren = tempChild;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.childrow, null);
			}
				TextView title = (TextView) convertView.findViewById(R.id.titleCell);
				title.setText(tempChild.get(childPosition).get("title"));
				ImageView hrIcon =(ImageView) convertView.findViewById(R.id.title_icon);
				AwesomeTextView hrTvIcon =(AwesomeTextView) convertView.findViewById(R.id.title_tvicon);
				if(hasBookingLabelImage){
					hrIcon.setVisibility(View.VISIBLE);
					hrTvIcon.setVisibility(View.GONE);
					hrIcon.setImageDrawable(BitmapLoader.getImage(IPConstants.app_settings.get("app_std_booking_internal_hour_ico"), getActivity()));
				}else{
					hrIcon.setVisibility(View.GONE);
					hrTvIcon.setVisibility(View.VISIBLE);
					hrTvIcon.setIconByKey("icon_timetable");
					hrTvIcon.setIconColorByKey("app_booking_label_color");
					hrTvIcon.setIconSize(18);
				}
				TextView subtitle = (TextView) convertView.findViewById(R.id.subtitleCell);
				String subTitleString = tempChild.get(childPosition).get("subtitle");
				ImageView areaIcon =(ImageView) convertView.findViewById(R.id.subtitle_icon);
				AwesomeTextView areaTvIcon =(AwesomeTextView) convertView.findViewById(R.id.subtitle_tvicon);
				if(Utils.isEmpty(subTitleString)){
					areaIcon.setVisibility(View.GONE);
					subtitle.setVisibility(View.GONE);
					areaTvIcon.setVisibility(View.GONE);
				}else{
					if(hasBookingLabelImage){
						areaIcon.setVisibility(View.VISIBLE);
						areaTvIcon.setVisibility(View.GONE);
						areaIcon.setImageDrawable(BitmapLoader.getImage(IPConstants.app_settings.get("app_std_booking_internal_sala_ico"), getActivity()));
					}else{
						areaIcon.setVisibility(View.GONE);
						areaTvIcon.setVisibility(View.VISIBLE);
						areaTvIcon.setIconByKey("icon_home");
						areaTvIcon.setIconColorByKey("app_booking_label_color");
						areaTvIcon.setIconSize(15);
					}
					subtitle.setVisibility(View.VISIBLE);
					subtitle.setText(Utils.capitalizeFirstLetters(subTitleString));
				}
				ImageView disclosureIcon =(ImageView) convertView.findViewById(R.id.disclosure_icon);
				disclosureIcon.setVisibility(View.VISIBLE);
				disclosureIcon.setImageDrawable(BitmapLoader.getImage(IPConstants.app_settings.get("app_arrow_svc_ico"), getActivity()));
				
				View divider = convertView.findViewById(R.id.dividerCell);
				// The last slot of a day gets a transparent divider; the others use the day-button
				// text color.
				if(isLastChild){
					divider.setBackgroundColor(Color.TRANSPARENT);
				}else{
					divider.setBackgroundColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_day_internal_button_text_color")));
				}
				convertView.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// Tapping a slot opens a new detail screen for it and finishes this one. The
					// new screen gets the slot's weekday, the day name computed as
					// weekdays[weekday + 1], and the current location, position and token.
					// selectedDay is updated here as well.
					selectedDay = String.valueOf(groupChildren.get(childPosition).get("weekday"));
					DateFormatSymbols dfs = new DateFormatSymbols(Locale.getDefault());
					String[] weekdays = dfs.getWeekdays();
					String weekDay = Utils.capitalizeFirstLetters(weekdays[Integer.valueOf(selectedDay) + 1]);
					Intent intent = new Intent(getActivity() , BookingDetailActivity.class);
					intent.putExtra("uniqueid", groupChildren.get(childPosition).get("uniqueid"));
					intent.putExtra("full_detail", true);
					intent.putExtra("dayOfWeek", weekDay);
					intent.putExtra("selectedDay", selectedDay);
					intent.putExtra("defaultLocation", default_location);
					intent.putExtra("dayPosition", dayPosition);
					intent.putExtra(UserData.KEY_TOKEN, tokenId);
					startActivity(intent);	
					finish();
				}
				});
				return convertView;
		}	
	}
	
	/**
	 * Confirmation before a cancel task. Yes cancels a running detail load and posts taskname
	 * through BookingRelatedTask; No clears isButtonClicked so the button can be tapped again.
	 * Nothing is shown when mContext is null.
	 */
	private void onCancelAlert (final String dialogtype,
										final int title, final int message, final String taskname) {
		if(mContext != null){
			CustomDialog.Builder customdialog = new CustomDialog.Builder(mContext);
			customdialog.setTitle(title);
			customdialog.setMessage(message);
			customdialog.setPositiveButton(R.string.yes,
					 new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					 if(mBookDetailTask != null){
			        	 mBookDetailTask.cancel(true);
			         }
					 mBookingRelatedTask = new BookingRelatedTask(MainApplication.getResourceDescriptor().getUser_id(),
							 course_uniqueId,taskname, true);
					 mBookingRelatedTask.run(mBookingRelatedTask.setupRequest());
                }
			});
			customdialog.setNegativeButton(R.string.cancel,
					 new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					 isButtonClicked = false;
					 dialog.cancel();
                }
			});
			customdialog.show();
		}
	}
	
	/**
	 * Result dialog with a single OK button. "+ve" adds the success icon and a default
	 * confirmation text when the message is empty; "-ve" adds the alert icon.
	 */
	private void onBookingAlert(final int title, final String message, final String response) {
		final CustomDialog.Builder customdialog = new CustomDialog.Builder(this);
		customdialog.setTitle(title);
		customdialog.setMessage(message);
		if(response.equalsIgnoreCase("+ve")){
			customdialog.setIcon(R.drawable.icon_success);
			if(Utils.isEmpty(message))
				customdialog.setMessage(R.string.text_message_of_confirmation4);
		}else if(response.equalsIgnoreCase("-ve")){
			customdialog.setIcon(R.drawable.icon_alert);
		}
		customdialog.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
        	 dialog.cancel();
            }
		});
		customdialog.show();
	}	
	
	/**
	 * Returns true, reporting each child click as handled; the row listeners in getChildView do
	 * the navigation.
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
			int childPosition, long id) {
		return true;
	}
      
	@Override
	protected void onDestroy() {
		if( mBookDetailTask != null ){ mBookDetailTask.cancel(true); }
		if( mBookingRelatedTask != null ){ mBookingRelatedTask.cancel(true); }
		if (taskAuthInforYou != null){ taskAuthInforYou.cancel(true); }
		if( downloadImageTask != null ){ 
			downloadImageTask.cancel(true);
        }
		// A schedule row starts a new detail screen, which registers itself in onCreate before
		// this one is destroyed, so the static is cleared only while it still points here.
		if (detailActivity == this) detailActivity = null;
		super.onDestroy();
	}
	
	@Override
	protected void onStop() {
		// The Flurry session ends in onStop and starts again in onStart through
		// Utils.registerFlurryAgent.
		FlurryAgent.onEndSession(this);
		super.onStop();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Utils.registerFlurryAgent(this);
	}
	
	/**
	 * Checks the InForYou token before loading and cancels any earlier check first; it runs only
	 * with a connection.
	 */
	private void executeSessionChecking(){
		if(haveNetConnection()){
			if(taskAuthInforYou != null){ taskAuthInforYou.cancel(true); }
			taskAuthInforYou = new AuthInForYouTask(mContext, false);
			taskAuthInforYou.run(taskAuthInforYou.setupRequest());
		}
	}
	
	private class AuthInForYouTask extends AsyncTask {
		public AuthInForYouTask(final Context context, final boolean genericLoad){
		 		super(context, genericLoad);
		}
		
		@Override
		protected Void doInBackground(String... ulrs) {
			parseJson(queryRESTurl(BookingDetailActivity.activity, ulrs[0], offlineBody, pBarLayout));
			return null;
		}	
		
		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
		}
		
		@Override
		public String setupRequest() {
			return getBaseUrl("authin4u");
		}
		
		/**
		 * Reads code and token from the auth reply. A 404 code while no username or password is
		 * stored clears the InForYou session. A non-empty token is saved as auth_success, which
		 * setupRequest and BookingRelatedTask read. The detail load then starts after a normal
		 * parse and after a JSON error alike.
		 */
		private void parseJson(String json){
			try {
				final JSONObject jObject = new JSONObject(json);
				Iterator<?> keys = jObject.keys();
				while(keys.hasNext()){
					String currentKey = (String)keys.next();
					 if(currentKey.equalsIgnoreCase("code")){
					    if( Integer.parseInt ( jObject.optInt (currentKey) + "" ) == 404 ){
					    	String username = mAppPreference.getString("inforu_username");
							String password = mAppPreference.getString("inforu_passwrod");
					    	Log("USERNAME: "+username );
							if(TextUtils.isEmpty(username) ||
									TextUtils.isEmpty(password)){
								resetSession();
							}
						}
					 }else if(currentKey.equalsIgnoreCase("token")){
						 String token = jObject.optString(currentKey);
						 if(Utils.isNotEmpty(token))
							 mAppPreference.putString("auth_success", token);
					 }
				}
				executeBookingDetailLoadTask();
			} catch (JSONException e) {
				e.printStackTrace();
				executeBookingDetailLoadTask();
			}
		}
		
	}
	
	/**
	 * Clears the stored InForYou token and login status, so hasInforYouSession turns false after
	 * the next setParams.
	 */
	private void resetSession(){
		if( mAppPreference != null ){
			mAppPreference.putString ( "auth_success", "" );
			mAppPreference.putString ( "in4u_login_status", "" );
		}
	}
 
	/**
	 * onCreate clears skipped_from_detail, so this is false on the first resume unless the key is
	 * written again in between.
	 */
	boolean isSkippedInForYouLogin(){
		return Utils.isNotEmpty( mAppPreference.getString("skipped_from_detail") );
	}

	/**
	 * Copies of the InForYou preferences, refreshed by setParams on each onResume and read by
	 * hasInforYouSession.
	 */
	private String username = "", password = "",inforYouToken = "";
	
	private boolean hasInforYouSession(){
		return Utils.isNotEmpty (inforYouToken) && Utils.isNotEmpty (username) && Utils.isNotEmpty (password);
	}
	
	private void setParams () {
		username	 = mAppPreference.getString("inforu_username");
		password 	 = mAppPreference.getString("inforu_passwrod");
		inforYouToken= mAppPreference.getString("auth_success");
	}
	
	/**
	 * Each resume reloads the course, so returning from the login or booking screens shows current
	 * data. An empty token falls back to the stored session token. With InForYou configured the
	 * token check runs first and starts the load itself.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(Utils.isEmpty(tokenId)) tokenId = SessionProvider.getSessionToken(this);
		if(!isSkippedInForYouLogin()){
			setParams ();
			showPBar();
			mScrollView.setVisibility(View.GONE);
			if(hasInForYouLogin())
				executeSessionChecking();
			else 
				executeBookingDetailLoadTask();
		}
	}
}

/*
 * Shows a biography screen with HTML text, an optional picture and contact buttons for phone,
 * email, web and Skype. onCreate styles the detail box from app_settings and starts
 * BiographyRestAsyncTask. That task fetches and parses the biography, stores non-empty results in
 * the app_biography table and applies deletions, then calls onCreateContentView.
 * onCreateContentView prefers the first stored row, falls back to the first entry of mDataSet, and
 * rebuilds the buttons and picture. Ad settings found in the response reach setAd, which switches
 * to the UI thread; the retry link repeats the same fetch.
 */
package com.zentetix.framework;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.adsdk.sdk.AdManager;
import com.flurry.android.FlurryAgent;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BiographyActivity extends ZenteTixActivity {

	/**
	 * Replaced only by a non-empty parse result in doInBackground; onCreateContentView reads its
	 * first entry only when the database cursor has no rows.
	 */
	private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
	private LinearLayout detailContainer;
	private LinearLayout contactsContainer;
	/**
	 * These values are filled by onCreateContentView, and the click listeners read them at click
	 * time, so a later reload changes what an existing button dials or opens.
	 */
	private String mPhone1;
	private String mPhone2;
	private String mEmail;
	private String mWebsite;
	private String mySkypyId;
	private String mTexts;
	private String image_;
	/**
	 * Kept so a retry can cancel the previous request before starting a new one; downLoadImageTask
	 * is handled the same way for the picture.
	 */
	private BiographyRestAsyncTask task;
	private DownloadImagesTask downLoadImageTask;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		detailView = setContentView(R.layout.biography_view_layout, R.id.main_scroll_container);
		setScrollView();
		onCreateUI();
	}

	private void onCreateUI() {
		try {
			// Retry hides the offline view, shows progress and cancels any pending request before
			// deciding again whether to fetch.
			tvRetry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					genericLoad = true;
					if (offlineBody != null) offlineBody.setVisibility(View.GONE);
					if(pBarLayout != null)showPBar();
					if(task!=null)task.cancel(true);
					if(haveNetConnection()) {
						// doInBackground checks haveNet rather than testing connectivity again, so
						// it must be set before the task runs.
						haveNet = true;
						task = new BiographyRestAsyncTask();
						task.run(task.setupRequest());
					} else {
						haveNet = false;
						handleExceptions(mScrollView, offlineBody, pBarLayout,"nonet");
					}
				}
			});

			if (IPConstants.app_settings.containsKey("app_custom_bio_bg")) {
				bgContainer.loadImage(IPConstants.app_settings.get("app_custom_bio_bg"), true, null);
			}

			detailContainer = (LinearLayout) findViewById(R.id.detail_container);
			detailContainer.setVisibility(View.GONE);
			// The value "clear" gives border colour 0 and, below, border alpha 0; any other value
			// is parsed as a colour and drawn fully opaque.
			int boxBorderColor; 
			int boxBgColor = 0;
			//reading border settings
			if(IPConstants.app_settings.get("app_std_box_border_color").equalsIgnoreCase("clear")){
				boxBorderColor = 0;
			}else{
				boxBorderColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_box_border_color"));
			}
			int alphaBorder;
			if(IPConstants.app_settings.get("app_std_box_border_color").equalsIgnoreCase("clear")){
				alphaBorder = 0;
			}else{
				alphaBorder = 255;
			}
			//reading global background box
			if (!IPConstants.app_settings.get("app_std_box_bg_color").equalsIgnoreCase("clear")) {
				boxBgColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_box_bg_color"));
			} 
			// The setting is a fraction scaled to 0–255, e.g. "0.5" gives 127.5, rounded to 128; a
			// non-numeric value throws NumberFormatException, caught below.
			int alphaBg = Math.round(Float.parseFloat(IPConstants.app_settings.get("app_std_box_bg_alpha")) * 255f);
			int margin = 10;
			int alphaBorderWidth = 2;
			int radius = Integer.parseInt(IPConstants.app_settings.get("app_std_border_radius"));;
			// Full-width mode zeroes side margins, border width and corner radius so the box runs
			// edge to edge.
			if(IPConstants.app_settings.get("app_std_box_full_width").equalsIgnoreCase("yes")){
				margin = 0;
				alphaBorderWidth = 0;
				radius = 0;
			}

			//Padding View setting
			detailContainer.setPadding(10, 10, 10, 10);	
			GradientDrawable lvBg = CustomGradientDrawable.getShapedDrawable(radius, 
					boxBgColor, 
					boxBorderColor, 
					alphaBg, 
					alphaBorder, 
					alphaBorderWidth,
					null);
			detailContainer.setBackgroundDrawable(lvBg);

			LinearLayout.LayoutParams detailViewLayout = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, 
					ViewGroup.LayoutParams.FILL_PARENT);
			detailViewLayout.setMargins(margin, 5, margin, 5);
			detailContainer.setLayoutParams(detailViewLayout);
			detailContainer.setVisibility(View.VISIBLE);

			contactsContainer = (LinearLayout) findViewById(R.id.contacts_button);

			genericLoad = true;
			if(haveNetConnection()) {
				if(task!=null)task.cancel(true);
				task = new BiographyRestAsyncTask();
				task.run(task.setupRequest());
			}else {
				handleExceptions(mScrollView, offlineBody, pBarLayout,"nonet");
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
			handleExceptions(mScrollView, offlineBody, pBarLayout,"nodata");
		}
	}

	@Override
	public void onCreateContentView() {
		try {
			// All fields are reset to "" first, so with no stored row and an empty mDataSet every
			// contact button and the picture stay hidden.
			Cursor c = mDatabaseHelper.getBiography();
			mPhone1 = "";
			mPhone2 = "";
			mEmail = "";
			mWebsite = "";
			mySkypyId = "";
			mTexts = "";
			image_ = "";
			if (c.getCount() > 0) {
				c.moveToFirst();
				mPhone1 = c.getString(c.getColumnIndex("phone1"));
				mPhone2 = c.getString(c.getColumnIndex("phone2"));
				mEmail = c.getString(c.getColumnIndex("email"));
				mWebsite = c.getString(c.getColumnIndex("url"));
				mySkypyId = c.getString(c.getColumnIndex("social_contact"));
				mTexts = c.getString(c.getColumnIndex("text"));
				image_ = c.getString(c.getColumnIndex("image"));
			} else if(mDataSet!=null && mDataSet.size()>0){
				ConcurrentHashMap<String, String> concurrentHashMap = mDataSet.get(0);
				mPhone1 = concurrentHashMap.get("phone1");
				mPhone2 = concurrentHashMap.get("phone2");
				mEmail = concurrentHashMap.get("email");
				mWebsite = concurrentHashMap.get("url");
				mySkypyId = concurrentHashMap.get("social_contact");
				mTexts = concurrentHashMap.get("text");
				image_ = concurrentHashMap.get("image");
			}

			c.close();

			mScrollView.setVisibility(View.VISIBLE);
			// Cleared first because this method runs after every fetch, including retries; without
			// it buttons would pile up.
			contactsContainer.removeAllViews();
			if (Utils.isNotEmpty(mPhone1)) {
				ClickableLayout phoneButton=new ClickableLayout(getActivity(), "call");
				phoneButton.setTexts(IPConstants.app_settings.get("icon_phone_call_square"),mPhone1);
				phoneButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						try {
							final Uri number = Uri.parse("tel:" + mPhone1);
							final Intent callIntent = new Intent(Intent.ACTION_CALL, number);
							startActivity(callIntent);
						} catch (Exception e) {

							e.printStackTrace();
						}
					}
				});
				contactsContainer.addView(phoneButton);
			}
			if (Utils.isNotEmpty(mPhone2)) {
				ClickableLayout phoneButton=new ClickableLayout(getActivity(), "call");
				phoneButton.setTexts(IPConstants.app_settings.get("icon_phone_call_square"),mPhone2);
				phoneButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						try {
							final Uri number = Uri.parse("tel:" + mPhone2);
							final Intent callIntent = new Intent(Intent.ACTION_CALL, number);
							startActivity(callIntent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				contactsContainer.addView(phoneButton);
			}
			if (Utils.isNotEmpty(mEmail)) {
				emailBtn =new ClickableLayout(getActivity(),"email");
				emailBtn.setTexts(IPConstants.app_settings.get("icon_envelope"), R.string.std_link_sendmail);
				emailBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						try {
							final Intent email = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse("mailto:" + mEmail));
							startActivity(email);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				contactsContainer.addView(emailBtn);
			}
			if (Utils.isNotEmpty(mWebsite)) {
				webBtn =new ClickableLayout(getActivity(), "web");
				webBtn.setTexts(IPConstants.app_settings.get("icon_globe"), "Risultati");
				webBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						try {
							final Intent breakPageIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.urlBuilder(mWebsite)));
							startActivity(breakPageIntent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				contactsContainer.addView(webBtn);

			}
			if (Utils.isNotEmpty(mySkypyId)) {
				ClickableLayout skypeBtn =new ClickableLayout(getActivity(),"skype");
				skypeBtn.setTexts(IPConstants.app_settings.get("icon_skype"), R.string.std_link_skype);
				skypeBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						SkypeHelper.initiateSkypeUri(getActivity(), mySkypyId);
					}
				});
				contactsContainer.addView(skypeBtn);
			}
			MIAWebView mText = (MIAWebView) detailView.findViewById(R.id.text);
			String html;
			// A null text loads an empty page instead of passing null to the web view.
			if(mTexts == null)html = "";else html  =mTexts;
			mText.loadData(html, "text/html", "UTF-8");
			LinearLayout pLayout = (LinearLayout) findViewById(R.id.id_progressBar);
			mPic = (ImageView) findViewById(R.id.pic);
			// Online, the progress layout shows and the check below hides the picture until the
			// download task handles it; offline, both are hidden.
			if(haveNetConnection()) {
				pLayout.setVisibility(View.VISIBLE);
			} else {
				pLayout.setVisibility(View.GONE);
				mPic.setVisibility(View.GONE);
			}
			if(pLayout.getVisibility()==View.VISIBLE)mPic.setVisibility(View.GONE);

			widthDevice = getDeviceWidth();
			if (image_ != null && image_.length() > 0) {

				// Example: with widthDevice 720 and image "a.jpg", the URL is base_cdn + user id +
				// "/720x0/a.jpg". It is stored only as the view's tag before the view goes to
				// DownloadImagesTask.
				String imageUrl = IPConstants.app_settings.get("base_cdn") + String.valueOf(MainApplication.getResourceDescriptor().getUser_id()) + 
						"/"+widthDevice +"x0/" +image_;
				mPic.setTag(imageUrl);
				// Cancels a download still running from an earlier call before starting a new one.
				if(downLoadImageTask!=null)downLoadImageTask.cancel(true);
				downLoadImageTask = new DownloadImagesTask(widthDevice, getActivity(), pLayout);
				downLoadImageTask.execute(mPic);
			} else {
				pLayout.setVisibility(View.GONE);
				mPic.setVisibility(View.GONE);
			}
		} catch(NumberFormatException e){
			e.printStackTrace();
			handleExceptions(mScrollView, offlineBody, pBarLayout,"nodata");
		}
		// Placed after the try so the progress bar is dismissed and the scroll view shown even
		// after a NumberFormatException.
		dismissPBar();
		mScrollView.setVisibility(View.VISIBLE);
		mScrollView.setPadding(0, 0, 0, 10);
	}

	/**
	 * parseJSON calls this from doInBackground, so view work is posted to the UI thread. The ad
	 * manager is built from adMap values, and an IllegalArgumentException hides the ad area.
	 */
	public void setAd(final View view) {
		if(view!=null){
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						adLayout = (RelativeLayout) view.findViewById(R.id.adsdkContent);
						if(adLayout!=null){
							adLayout.setVisibility(View.VISIBLE);
							mManager = new AdManager(getActivity(), adMap.get("adv_srv_url"),
									adMap.get("interstitial_pub_id"), true);
							onClickShowBanner(view);
						}
					} catch (IllegalArgumentException aE) {
						hideAd();
					}
				}
			});
		}
	}

	@Override
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseJSON(String json) {
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSetJSON = 
				new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		// Replaced on every call; doInBackground reads it only after this method returns, so the
		// order of the two steps matters.
		mDeleteSet = new CopyOnWriteArrayList<String>();
		try {
			if(Utils.isNotEmpty(json))	{
				JSONObject jObject = new JSONObject(json);
				Iterator<?> keys = jObject.keys();
				while (keys.hasNext()) {
					String currentKey = (String) keys.next();
					if (currentKey.equalsIgnoreCase("insert")) {
						JSONArray mJSONData = jObject.getJSONArray(currentKey);
						for (int i = 0; i < mJSONData.length(); i++) {

							JSONObject innerJObject = mJSONData.getJSONObject(i);
							Iterator<?> innerKeys = innerJObject.keys();
							ConcurrentHashMap<String, String> dataMap = new ConcurrentHashMap<String, String>();
							while (innerKeys.hasNext()) {
								String currentInnerKey = (String) innerKeys.next();
								dataMap.put(currentInnerKey, innerJObject.optString(currentInnerKey));
							}
							mDataSetJSON.add(dataMap);
						}
					} else if (currentKey.equalsIgnoreCase("update")) {
						JSONArray mJSONData = jObject.getJSONArray(currentKey);
						for (int i = 0; i < mJSONData.length(); i++) {
							JSONObject innerJObject = mJSONData.getJSONObject(i);
							Iterator<?> innerKeys = innerJObject.keys();
							ConcurrentHashMap<String, String> dataMap = new ConcurrentHashMap<String, String>();
							while (innerKeys.hasNext()) {
								String currentInnerKey = (String) innerKeys.next();
								dataMap.put(currentInnerKey, innerJObject.optString(currentInnerKey));
							}
							mDataSetJSON.add(dataMap);
						}
					} else if (currentKey.equalsIgnoreCase("delete")) {
						JSONArray mJSONDelete = jObject.getJSONArray(currentKey);
						for (int i = 0; i < mJSONDelete.length(); i++) {
							String innerItem = mJSONDelete.optString(i);
							mDeleteSet.add(innerItem);
						}
					}
					// A separate if rather than else-if; it cannot match the keys above, so the
					// result is the same.
					if (currentKey.equalsIgnoreCase("adv_settings")) {
						JSONObject adJsonObj = jObject.getJSONObject(currentKey);
						Iterator<?> adKeys = adJsonObj.keys();
						while (adKeys.hasNext()) {
							String currentInnerKey = (String) adKeys.next();
							String optedString = adJsonObj.optString(currentInnerKey);
							// Empty values are stored as "" so later lookups get a string.
							if(Utils.isEmpty(optedString)) {
								adMap.put(currentInnerKey, "");
							} else {
								adMap.put(currentInnerKey, optedString);
							}
						}
						setAd(detailView);
					}
				}
				// Returned even when no insert or update entries were found, giving an empty list;
				// only empty input reaches the null return below.
				return mDataSetJSON;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			handleExceptions(mScrollView, offlineBody, pBarLayout,"nodata");
		}
		return null;
	}


	private class BiographyRestAsyncTask extends AsyncTask {
		BiographyRestAsyncTask() {
			super(BiographyActivity.this, false);
		}

		@Override
		public String setupRequest() {
			// Sends the last update value read from the app_biography table with the request.
			String url = getOldBaseUrl("getbiography") 
					+ "&lastupdate=" +mDatabaseHelper.getLastUpdate("app_biography")
					+ "&v=1.8";
			return url;
		}

		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
		}


		@Override
		protected Void doInBackground(final String... urls) {
			Log("URL CALLED: " + urls[0]);
			try {
				if(haveNet) {
					// This local list shadows the field of the same name; the field is assigned
					// explicitly below.
					final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = 
							parseJSON(queryRESTurl(getActivity(), urls[0], offlineBody, pBarLayout));
					if (mDataSet != null) {
						if (mDataSet.size() > 0) {
							// Only a non-empty result replaces mDataSet and is written to the
							// table.
							BiographyActivity.this.mDataSet = mDataSet;
							// onPrePostExecute is empty in this class but is still posted to the
							// UI thread before the database write.
							runOnUiThread(new Runnable() {
								public void run() {
									onPrePostExecute(mDataSet);
								}
							});
							mDatabaseHelper.createOrUpdate(mDataSet, null, "app_biography","yes");
						}
						// Runs even for an empty result, so a response holding only deletions is
						// still applied.
						mDatabaseHelper.deleteData(mDeleteSet, "app_biography");
					} else {
						// Null means parseJSON failed or got an empty body.
						handleExceptions(mScrollView, offlineBody, pBarLayout,"nodata");
					}
				} else {
					handleExceptions(mScrollView, offlineBody, pBarLayout,"nonet");
				}
			} catch (Exception e) {
				e.printStackTrace();
				handleExceptions(mScrollView, offlineBody, pBarLayout,"nodata");
			}
			return null;
		}

		/**
		 * Runs whatever the outcome, so the screen is always rebuilt from the table or mDataSet,
		 * which lets stored data show after a failed fetch.
		 */
		@Override
		protected void onPostExecute(final Void result) {
			onCreateContentView();
		}
	}

	/**
	 * Ends the analytics session that onStart registers, keeping the two calls paired with the
	 * activity's visible lifetime.
	 */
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
}

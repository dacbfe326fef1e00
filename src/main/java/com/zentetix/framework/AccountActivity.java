/*
 * Runs the account screen, which shows the app's own login details, a connected Facebook account
 * and a connected InforYou account, each with its own login and logout controls. onCreate binds
 * UIService and sets the layout; onResume sends a Graph "me" request through fetchUserInfo and
 * then onCreateContentView finds the views, styles them from IPConstants.app_settings and starts
 * an InforYou session check. Facebook session changes arrive through setSession,
 * onSessionStateChange and SessionStatusCallback, and each path ends in updateUI or
 * updateFbAccessBtn. InforYou state lives in mAppPreference under "inforu_username",
 * "inforu_passwrod" and "auth_success"; the check, silent-login and logout tasks write those keys,
 * and updateInforYouView redraws from them.
 */
package com.zentetix.framework;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.internal.ImageDownloader;
import com.facebook.internal.ImageRequest;
import com.facebook.internal.ImageResponse;
import com.facebook.model.GraphUser;
import com.flurry.android.FlurryAgent;
import com.melvavel.customdialogs.CustomDialog;
import com.melvavel.customdialogs.CustomProgressDialog;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own ServiceConnection, so bindUIService passes this; uiservice can be used only
 * after onServiceConnected has set bounded.
 */
public final class AccountActivity extends FacebookActivity implements
		ServiceConnection {
	private View mView;
	/**
	 * Session for which a "me" request was last sent; fetchUserInfo compares against it so each
	 * opened session instance is queried once.
	 */
	private Session userInfoSession;
	private TextView tvFacebook;
	private RoundedImageView ivUserPic;
	/**
	 * Last downloaded profile picture, kept with the user id in userProfilePicID so updateUI can
	 * reuse it instead of downloading again for the same user.
	 */
	private BitmapDrawable userProfilePic;
	private String userProfilePicID;
	private GraphUser fbUser;
	/**
	 * Set to 200 by a successful InforYou logout reply and back to 0 by a failed logout, a
	 * successful login or a logged-out redraw; while it is 200 the login button does not start a
	 * silent login.
	 */
	private int logoutCode = 0;
	/**
	 * Running silent-login task; any earlier one is cancelled before a new one starts, and
	 * onDestroy cancels it.
	 */
	private LoginAuthTask mAuthTask;
	protected ImageView ivfbIcon, ivInforYouIcon, ivBookingIcon, ivDevider;
	private TextView tvInforuUsername;
	private RelativeLayout inforyou_acc_layout;
	private CustomButton btnAccessInforYou;
	protected String inforu_password;
	private String inforu_username;
	private UIService uiservice;
	/**
	 * Set only in onServiceConnected; it gates unbindService in onDestroy and the uiservice call
	 * in logoutListener.
	 */
	private boolean bounded;
	/**
	 * Running InforYou logout task, replaced by executeInforyouLogout and cancelled in onDestroy.
	 */
	private LogoutTask taskLogout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The bind starts here, but the binding arrives later in onServiceConnected, so uiservice
		// is still null during onCreate.
		bindUIService();
		mView = setContentView(R.layout.account_view_layout,
				R.id.user_settings_view);

		mSavedInstanceState = savedInstanceState;
		// Created here so that onStart, which runs after onCreate, has a callback to register with
		// the active session.
		statusCallback = new SessionStatusCallback();

		// Called only for its side effect with the context; the returned cache is not kept, and
		// later lookups go through the static CacheManager methods.
		CacheManager.getLruCacheInstance(mContext);

		if (mView != null && mView.getBackground() != null)
			mView.getBackground().setDither(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Sending the "me" request before the views exist is fine, because the reply arrives
		// asynchronously and updateUI returns early until ivUserPic is found.
		fetchUserInfo();
		// Rebuilds and restyles all views on every resume, so preference and session changes made
		// on other screens show up here.
		onCreateContentView();

	}

	/**
	 * A newly set session gets its own "me" request, because fetchUserInfo sees it differ from
	 * userInfoSession.
	 */
	@Override
	public void setSession(Session session) {
		super.setSession(session);
		fetchUserInfo();
		updateUI();
	}

	@Override
	protected void onSessionStateChange(final SessionState state,
			final Exception exception) {
		// Both the redraw and the callback run for every state change, so the page and the
		// Facebook button follow the session together.
		fetchUserInfo();
		updateUI();

		if (statusCallback != null)
			statusCallback.call(getSession(), state, exception);
	}

	/**
	 * Sends an asynchronous Graph "me" request for an opened session and stores the reply in
	 * fbUser, which updateUI reads; a null or unopened session clears fbUser at once.
	 */
	private void fetchUserInfo() {
		final Session currentSession = getSession();
		if (currentSession != null && currentSession.isOpened()) {
			if (currentSession != userInfoSession) {
				Request request = Request.newMeRequest(currentSession,
						new Request.GraphUserCallback() {
							@Override
							public void onCompleted(GraphUser me,
									Response response) {
								// Only update the display if the session
								// hasn't changed meanwhile
								if (currentSession == getSession()) {
									fbUser = me;
									updateUI();
								}
							}
						});

				Bundle parameters = new Bundle();
				// Limits the reply to the fields listed in REQUEST_FIELDS.
				parameters.putString("fields", REQUEST_FIELDS);
				request.setParameters(parameters);
				Request.executeBatchAsync(request);

				// Recorded right after dispatch rather than in the callback, so a second call
				// before the reply arrives does not send a duplicate request.
				userInfoSession = currentSession;
			}
		} else
			fbUser = null;
	}

	/**
	 * Uses the picture view's tag as the cache key; toString makes a URI tag and the String tag
	 * loaded from "picture_url" match the same key that addBitmapToMemoryCache stores. Returns
	 * true only when a cached bitmap was shown.
	 */
	private boolean setCachedBitmap() {
		Object tag = ivUserPic.getTag();
		if (tag != null) {
			Bitmap bitmap = getBitmapFromMemCache(tag.toString());
			if (bitmap != null) {
				ivUserPic.setImageBitmap(bitmap);

				return true;
			}
		}
		return false;
	}

	/**
	 * Draws the Facebook row in one of three states: an open session with a loaded user, an open
	 * session still waiting for the "me" reply, or no open session. Each state then refreshes the
	 * button and the icons.
	 */
	private void updateUI() {
		
		if (ivUserPic == null) // the first sessionInitializer runs before the views are found
			return;
		if (isSessionOpen()) {
			int blue = getApplication().getResources().getColor(
					R.color.com_facebook_blue);
			tvFacebook.setTextColor(blue);
			ivUserPic.setBorderColor(blue);

			if (fbUser != null) {
				String fullName = fbUser.getName();
				tvFacebook.setText(fullName);
				// The main name field takes the Facebook name only when the "fb_login" preference
				// is set; otherwise it keeps the app account name.
				if (mAppPreference.getBoolean("fb_login"))
					tvName.setText(Utils.capitalizeFirstLetters(fullName));
				// Stored so that the next screen build can show the name before any "me" reply
				// arrives.
				mAppPreference.putString("full_name", fullName);
				// Returns null when the profile picture URL cannot be built, and then the picture
				// is left as it is.
				ImageRequest iRequest = getImageRequest();

				if (iRequest != null) {
					URI requestUri = iRequest.getImageUri();
					// The tag may still hold the String restored from "picture_url", and a URI
					// never equals a String, so the picture is reapplied once after each screen
					// build.
					if (!requestUri.equals(ivUserPic.getTag())) {
						// The same user's picture was already downloaded, so it is reused and
						// cached without a network call.
						if (fbUser.getId().equals(userProfilePicID)) {
							ivUserPic.setImageDrawable(userProfilePic);
							ivUserPic.setTag(requestUri);
							addBitmapToMemoryCache(requestUri.toString(),
									userProfilePic.getBitmap());
						} else
							ImageDownloader.downloadAsync(iRequest);
					}
				}

			} else {
				// The session is open but fbUser is not loaded yet, so the stored name or the
				// default dialog title is shown in the meantime.
				String fullName = mAppPreference.getString("full_name");
				if (Utils.isNotEmpty(fullName))
					tvFacebook.setText(fullName);
				else
					tvFacebook
							.setText(getString(R.string.com_facebook_dialog_title));

				if (mAppPreference.getBoolean("fb_login"))
					tvName.setText(Utils.capitalizeFirstLetters(fullName));

				// Falls back to the default profile icon, sized to the profile picture dimensions,
				// only when the cache has no picture for the current tag.
				if (!setCachedBitmap()) {
					Drawable drawable = getApplication()
							.getResources()
							.getDrawable(
									R.drawable.com_facebook_profile_default_icon);
					drawable
							.setBounds(
									0,
									0,
									getApplication()
											.getResources()
											.getDimensionPixelSize(
													R.dimen.com_facebook_usersettingsfragment_profile_picture_width),
									getApplication()
											.getResources()
											.getDimensionPixelSize(
													R.dimen.com_facebook_usersettingsfragment_profile_picture_height));
					ivUserPic.setImageDrawable(drawable);
				}
			}
		} else {
			// A logged-out user still sees the last cached picture, but the row is greyed out.
			setCachedBitmap();

			tvFacebook.setTextColor(Color.GRAY);
			ivUserPic.setBorderColor(Color.GRAY);
			tvFacebook
					.setText(getString(R.string.com_facebook_usersettingsfragment_not_logged_in));
		}

		updateFbAccessBtn();
		updateFbIconView();
		// Every redraw sets the booking icon to its logged-out image; updateInforYouView sets it
		// again whenever it runs.
		updateBookingIconView(false);
	}

	/**
	 * Builds a download request for the current user's profile picture at the profile picture
	 * dimensions. fbUser must be non-null, and a URISyntaxException yields null.
	 */
	private ImageRequest getImageRequest() {
		ImageRequest request = null;
		try {
			ImageRequest.Builder requestBuilder = new ImageRequest.Builder(
					getActivity(),
					ImageRequest
							.getProfilePictureUrl(
									fbUser.getId(),
									getApplication()
											.getResources()
											.getDimensionPixelSize(
													R.dimen.com_facebook_usersettingsfragment_profile_picture_width),
									getApplication()
											.getResources()
											.getDimensionPixelSize(
													R.dimen.com_facebook_usersettingsfragment_profile_picture_height)));
			request = requestBuilder.setCallerTag(this)
					.setCallback(new ImageRequest.Callback() {
						@Override
						public void onCompleted(ImageResponse response) {
							// fbUser may be cleared by fetchUserInfo while the download runs; in
							// that case the finished picture is dropped.
							if (fbUser != null)
								processImageResponse(fbUser.getId(), response);
						}
					}).build();
		} catch (URISyntaxException e) {
		}

		return request;
	}

	/**
	 * Handles a finished picture download: it keeps the drawable and id for reuse by updateUI,
	 * shows the picture, tags the view with the request URI and caches the bitmap under that URI's
	 * string. A null response or bitmap changes nothing.
	 */
	private void processImageResponse(String id, ImageResponse response) {
		if (response != null) {
			Bitmap bitmap = response.getBitmap();

			if (bitmap != null) {
				BitmapDrawable drawable = new BitmapDrawable(getApplication()
						.getResources(), bitmap);
				if (drawable != null) {
					drawable
							.setBounds(
									0,
									0,
									getApplication()
											.getResources()
											.getDimensionPixelSize(
													R.dimen.com_facebook_usersettingsfragment_profile_picture_width),
									getApplication()
											.getResources()
											.getDimensionPixelSize(
													R.dimen.com_facebook_usersettingsfragment_profile_picture_height));

					userProfilePic = drawable;
					userProfilePicID = id;

					ivUserPic.setImageDrawable(drawable);
					URI requestUri = response.getRequest().getImageUri();
					ivUserPic.setTag(requestUri);
					addBitmapToMemoryCache(requestUri.toString(), bitmap);
				}
			}
		}
	}

	@Override
	public void onCreateContentView() {
		// Runs before any view below is found, which is why updateUI returns early when ivUserPic
		// is still null.
		sessionInitializer();
		initializeInforYouChecking();

		if (IPConstants.app_settings.containsKey("login_bg")) {
			bgContainer.loadImage(IPConstants.app_settings.get("login_bg"),
					true, null);
			bgContainer.setScaleType(SCALE_CENTER_CROP);
		}

		
		int borderWidth = 2;
		// the configured radius is parsed, but a fixed radius is used
		Integer.parseInt(IPConstants.app_settings
				.get("app_std_booking_border_radius"));
		int radius = 10;

		int header_bg, header_text, cform_bg, box_border;
		// Each of these app_settings keys must be present, because the value is dereferenced
		// directly; "clear" in any letter case means transparent, and any other value goes to
		// ColorParser.
		if (IPConstants.app_settings.get("app_std_booking_header_bg_color")
				.equalsIgnoreCase("clear"))
			header_bg = Color.TRANSPARENT;
		else
			header_bg = ColorParser.parseColor(IPConstants.app_settings
					.get("app_std_booking_header_bg_color"));

		if (IPConstants.app_settings.get(
				"app_std_booking_section_header_text_color").equalsIgnoreCase(
				"clear"))
			header_text = Color.TRANSPARENT;
		else
			header_text = ColorParser
					.parseColor(IPConstants.app_settings
							.get("app_std_booking_section_header_text_color"));

		box_border = Color.GRAY;
		int box_border_alpha = 0xFF;
		if (IPConstants.app_settings.get("app_std_box_bg_color")
				.equalsIgnoreCase("clear"))
			cform_bg = Color.TRANSPARENT;
		else
			cform_bg = ColorParser.parseColor(IPConstants.app_settings
					.get("app_std_box_bg_color"));

		// The setting is a fraction from 0 to 1 scaled to an 8-bit alpha; for example "0.5" gives
		// Math.round(127.5) = 128.
		float alpha = Float.parseFloat(IPConstants.app_settings
				.get("app_std_box_bg_alpha"));
		int bg_alpha = Math.round(alpha * 0xFF);

		connected_accounts = (LinearLayout) findViewById(R.id.connected_accounts_layout);
		hideableLayout = (LinearLayout) findViewById(R.id.hideable_layout);
		tvEmail = (TextView) findViewById(R.id.tvEmail);
		btnLogout = (CustomButton) findViewById(R.id.logout_btn);
		ivDevider = (ImageView) findViewById(R.id.ivDevider);
		tvGreetings = (TextView) findViewById(R.id.welcome);
		tvGreetings.setTextColor(Color.BLACK);
		btnLogout.setOnClickListener(logoutListener);
		btnLogout.setText(getString(R.string.text_logout_btn));
		btnLogout.setTextColor(Color.WHITE);
		btnLogout.setBackgroundStateColors("cancelbooking", true, true);
		
		// A session map with more than one entry is treated as a logged-in app user, whose details
		// fill the fields below; otherwise the details area is hidden and the connected accounts
		// box is shown.
		loginMap = SessionProvider.sessionManager(this);
		if (loginMap.size() > 1) {
			email = loginMap.get(UserData.KEY_USERNAME);
			name = loginMap.get(UserData.KEY_USER_FIRST_NAME);
			surname = loginMap.get(UserData.KEY_USER_SURNAME);
			// This runs without animation, so it does not need slowSlide, which is loaded further
			// down.
			toggleVisibility(View.VISIBLE, false);
		} else
			toggleVisibility(View.GONE, false);
		tvName = (TextView) findViewById(R.id.username);
		tvName.setTextColor(Color.BLACK);
		// name and surname start as empty strings, so a logged-out map yields only the separating
		// space here.
		tvName.setText(Utils.capitalizeFirstLetters(name + " " + surname));
		email = Utils.isEmpty(email) ? "" : email;
		tvEmail.setText(getString(R.string.email) + " " + email);
		tvEmail.setVisibility(View.VISIBLE);
		tvEmail.setTextColor(getApplication().getResources().getColor(
				R.color.grey));
		TextView tvPhone = (TextView) findViewById(R.id.tvPhone);
		tvPhone.setTextColor(getApplication().getResources().getColor(
				R.color.grey));
		String phone = loginMap.get(UserData.KEY_PHONE);
		tvPhone.setText(getString(R.string.phone) + " " + (Utils.isEmpty(phone) ? "" : phone));

		// The box background combines the configured fill colour and alpha with an opaque grey
		// border, using the fixed radius.
		GradientDrawable bgShape = CustomGradientDrawable.getShapedDrawable(
				radius, cform_bg, box_border, bg_alpha, box_border_alpha,
				borderWidth, null);
		connected_accounts.setBackgroundDrawable(bgShape);

		TableRow table_header = (TableRow) findViewById(R.id.connected_accounts_title_tablerow_layout);
		// Only the top corners of the header row are rounded, so it sits flush on the box below.
		GradientDrawable border_header_top = CustomGradientDrawable
				.getShapedDrawable(radius, header_bg, Color.TRANSPARENT,
						borderWidth, "round_top");
		table_header.setBackgroundDrawable(border_header_top);

		ImageView cdHeaderIcon = (ImageView) findViewById(R.id.connected_accounts_header_icon);

		AwesomeTextView cdHeaderTvIcon = (AwesomeTextView) findViewById(R.id.connected_accounts_header_tvicon);
		// Both header icons are hidden, although the text icon is still configured below.
		cdHeaderIcon.setVisibility(View.GONE);
		cdHeaderTvIcon.setVisibility(View.GONE);

		cdHeaderTvIcon.setIconByKey("icon_headline");
		cdHeaderTvIcon.setIconColorByKey("app_booking_headline_label_color");
		cdHeaderTvIcon.setIconSize(20);

		TextView cdHeaderTv = (TextView) findViewById(R.id.connected_accounts_header_text);
		cdHeaderTv.setTextColor(header_text);

		
		ivfbIcon = (ImageView) findViewById(R.id.facebook_icon);
		
		ivBookingIcon = (ImageView) findViewById(R.id.inforyou_icon);
		tvFacebook = (TextView) findViewById(R.id.fb_user_name);
		// Shows the stored Facebook name at once, before updateUI runs and a "me" reply arrives.
		String fullName = mAppPreference.getString("full_name");
		if (Utils.isNotEmpty(fullName))
			tvFacebook.setText(fullName);
		else
			tvFacebook.setText(getString(R.string.com_facebook_dialog_title));
		int blue = getApplication().getResources().getColor(
				R.color.com_facebook_blue);
		tvFacebook.setTextColor(blue);
		ivUserPic = (RoundedImageView) findViewById(R.id.userPic);
		ivUserPic.setBorderColor(Color.GRAY);

		// "picture_url" holds the cache key written by addBitmapToMemoryCache, so tagging the view
		// with it lets setCachedBitmap show the last picture immediately.
		String picUrl = mAppPreference.getString("picture_url");
		if (Utils.isNotEmpty(picUrl)) {
			ivUserPic.setTag(picUrl);
			setCachedBitmap();
		}

		// Used by toggleVisibility when the logout button hides the user details.
		slowSlide = AnimationUtils.loadAnimation(getActivity(),
				R.anim.slow_slide_out_to_top);

		btnFbAccess = (FbAccessButton) findViewById(R.id.fb_access_btn);
		if (btnFbAccess.getBackground() != null)
			btnFbAccess.getBackground().setDither(true);

		// This is the first updateUI call after both ivUserPic and btnFbAccess are found, so
		// updateFbAccessBtn can use the button.
		updateUI();
		dismissPBar();
	}

	/**
	 * Finds the InforYou views and loads the stored credentials and token, then redraws the row.
	 * With an InforYou login it asks the server to check the session; otherwise it hides the row
	 * and its divider bar.
	 */
	private void initializeInforYouChecking() {

		inforyou_acc_layout = (RelativeLayout) findViewById(R.id.inforyou_acc_layout);
		ivInforYouIcon = (ImageView) findViewById(R.id.inforyou_icon);
		tvInforuUsername = (TextView) findViewById(R.id.inforyou_user_name);
		btnAccessInforYou = (CustomButton) findViewById(R.id.inforyou_access_btn);

		inforu_username = mAppPreference.getString("inforu_username");
		inforu_password = mAppPreference.getString("inforu_passwrod");
		this.inforu_token = getIn4UToken(mContext);
		updateInforYouView();

		if (hasInForYouLogin()) {
			executeSessionChecking();
		} else {
			findViewById(R.id.bar).setVisibility(View.GONE);
			inforyou_acc_layout.setVisibility(View.GONE);

		}
	}

	/**
	 * Without a network connection this does nothing. Otherwise it cancels a pending silent login
	 * and starts a server check whose reply AuthInForYouTask.parseJson handles; the progress
	 * dialog is created only when mContext is set and is handed to the task, possibly as null.
	 */
	private void executeSessionChecking() {
		if (haveNetConnection()) {
			if (mAuthTask != null)
				mAuthTask.cancel(true);
			CustomProgressDialog pd = null;
			if (mContext != null) {
				pd = new CustomProgressDialog(mContext,
						R.style.Theme_Transparent);
				pd.setTitle(R.string.inforyou_login);
				pd.setMessage(R.string.data_sending_text);
				pd.setIndeterminate(true);
				pd.setCancelable(false);
				pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pd.setProgress(0);
				pd.show();
			}
			taskAuthInforYou = new AuthInForYouTask(mContext, pd);
			taskAuthInforYou.run(taskAuthInforYou.setupRequest());
		}

	}

	/**
	 * Posts the username, password and app id to the login endpoint through LoginAuthTask; if
	 * either credential is empty it opens the InforYou login screen instead.
	 */
	private void executeSilentLogin(String username, String password) {
		if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
			startInforUActivity();
			return;
		}

		HashMap<String, String> data = new HashMap<String, String>();
		data.put("usr", username);
		data.put("pwd", password);
		data.put("appid", MainApplication.getResourceDescriptor().getUser_id());

		try {
			if (haveNetConnection()) {
				if (mAuthTask != null)
					mAuthTask.cancel(true);

				mAuthTask = new LoginAuthTask(data);
				try {
					
					// From Honeycomb on, execute runs tasks one at a time, so the thread pool is
					// used to keep this request from queueing behind other AsyncTasks.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
						mAuthTask.executeOnExecutor(
								android.os.AsyncTask.THREAD_POOL_EXECUTOR,
								new String[] { "https://api.backend.example/auth/doin4ulogin.php?" });
					else
						mAuthTask
								.execute("https://api.backend.example/auth/doin4ulogin.php?");

				} catch (RejectedExecutionException e) {
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void startInforUActivity() {
		// Without a context no login screen can be opened, and the call does nothing.
		if (mContext != null) {
			Intent login = new Intent(mContext, In4YouLoginActivity.class);
			login.putExtra("fromAccountView", true);
			login.putExtra("needOnlyToken", true);
			startActivity(login);
		}
	}

	private void bindUIService() {
		Intent i = new Intent(this, UIService.class);
		// BIND_AUTO_CREATE starts the service if needed, and the binding is kept until onDestroy
		// unbinds it.
		bindService(i, this, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Stores a new InforYou token under "auth_success" and, when the posted data holds both "usr"
	 * and "pwd", the credentials too; null or empty data skips both. It then redraws the row from
	 * the preferences.
	 */
	private void saveInforUCredentials(String token, HashMap<String, String> mData) {
	
		if (mData == null || mData.size() <= 0)
			return;
		Log("TOKEN IS SAVING");
		mAppPreference.putString("auth_success", token);

		if (mData.containsKey("usr") && mData.containsKey("pwd")) {
			mAppPreference.putString("inforu_username", mData.get("usr"));
			mAppPreference.putString("inforu_passwrod", mData.get("pwd"));
		}
		updateInforYouView();

	}

	private void handleResult(final String result,
			final CustomProgressDialog dialog) {
		// Posts the dialog dismissal and reset to the UI thread; a result of "noGo" in any letter
		// case clears the local session, and any other result only dismisses the dialog, which may
		// be null.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (dialog != null && dialog.isShowing())
					dialog.dismiss();
			if(result.equalsIgnoreCase("noGo"))
				resetLocalSession();
			}

		});

	}

	@Override
	public void onDestroy() {
		// unbindService is called only after a binding was made, which bounded records.
		if (bounded)
			unbindService(this);
		// All three tasks are cancelled before the activity goes away, so none of them finishes
		// against a destroyed screen.
		if (taskAuthInforYou != null)
			taskAuthInforYou.cancel(true);
		if (mAuthTask != null)
			mAuthTask.cancel(true);
		if (taskLogout != null)
			taskLogout.cancel(true);
		super.onDestroy();
	}

	/**
	 * Re-reads credentials and token from the preferences each time, so it reflects every save and
	 * reset. An empty token, username or password shows the logged-out look with the login
	 * handler; otherwise it shows the username with the logout handler.
	 */
	private void updateInforYouView() {
		inforu_username = mAppPreference.getString("inforu_username");
		inforu_password = mAppPreference.getString("inforu_passwrod");
		this.inforu_token = getIn4UToken(mContext);
		// resetLocalSession clears only the token, so stored credentials survive, and the login
		// button then retries them silently.
		if (TextUtils.isEmpty(inforu_token)
				|| TextUtils.isEmpty(inforu_username)
				|| TextUtils.isEmpty(inforu_password)) {
			inforyou_acc_layout.setVisibility(View.VISIBLE);
			tvInforuUsername
					.setText(getString(R.string.com_facebook_usersettingsfragment_not_logged_in));
			tvInforuUsername.setTextColor(Color.GRAY);

			btnAccessInforYou
					.setBackgroundStateColors("inforyou_login", true, false);
			btnAccessInforYou.setText(getString(R.string.facebook_login));
			btnAccessInforYou.setTextColor(Color.WHITE);
			btnAccessInforYou.setOnClickListener(inforULoginListener);
			updateBookingIconView(false);
			// Resetting here lets the login button start a silent login again after a logout.
			logoutCode = 0;
		} else {
			btnAccessInforYou
					.setBackgroundStateColors("inforyou_login", true, false);
			btnAccessInforYou.setText(getString(R.string.facebook_logout));
			btnAccessInforYou.setTextColor(Color.WHITE);
			inforyou_acc_layout.setVisibility(View.VISIBLE);
			tvInforuUsername.setText(inforu_username);
			tvInforuUsername.setTextColor(ColorParser
					.parseColor(IPConstants.app_settings
							.get("app_std_btn_color_inforyou_login")));
			btnAccessInforYou.setOnClickListener(inforULogoutListener);
			updateBookingIconView(true);
		}

	}

	/**
	 * Starts a silent login with the credentials last read by updateInforYouView, unless a logout
	 * just succeeded.
	 */
	private OnClickListener inforULoginListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v != null)
				executeSilentLogin();
		}
	};

	// no silent login right after a successful logout
	private void executeSilentLogin() {
		if (logoutCode != 200)
			executeSilentLogin(inforu_username, inforu_password);
	}

	/**
	 * Cancels pending check and login tasks first, so a login reply arriving later does not write
	 * a token back; it then clears the local session and asks the server to log out.
	 */
	private OnClickListener inforULogoutListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v != null) {
				if (taskAuthInforYou != null)
					taskAuthInforYou.cancel(true);
				if (mAuthTask != null)
					mAuthTask.cancel(true);
				resetLocalSession();
				executeInforyouLogout();
			}
		}
	};

	/**
	 * Clears the stored InforYou credentials and token, then redraws the row in its logged-out
	 * state. It runs after a 200 logout reply or from the error dialog's positive button.
	 */
	private void logoutFromInforYou() {
		if (mAppPreference != null) {
			mAppPreference.putString("inforu_username", "");
			mAppPreference.putString("inforu_passwrod", "");
			resetLocalSession();
		}
		updateInforYouView();

	}

	/**
	 * Clears the in-memory credentials and the stored token and login status, while the stored
	 * username and password stay in the preferences.
	 */
	private void resetLocalSession() {
		if (mAppPreference != null) {
			inforu_username = "";
			inforu_password = "";
			mAppPreference.putString("auth_success", "");
			mAppPreference.putString("in4u_login_status", "");
		}
	}

	/**
	 * Replaces any running logout task with a new one; without a network connection it shows the
	 * Wi-Fi alert instead.
	 */
	private void executeInforyouLogout() {
		if (haveNetConnection()) {
			if (taskLogout != null)
				taskLogout.cancel(true);
			taskLogout = new LogoutTask(mContext, true);
			taskLogout
					.run("http://api.backend.example/auth/doin4ulogout.php?");
		} else
			showAlertBoxForWIFI();
	}

	/**
	 * Sends the InforYou logout request in the background and applies the reply on the UI thread,
	 * showing a progress dialog while the request runs.
	 */
	private class LogoutTask extends AsyncTask {

		private CustomProgressDialog dialog;

		public LogoutTask(Context context, boolean showWIFIAlert) {
			super(context, true);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (AccountActivity.this.mContext != null) {
				dialog = new CustomProgressDialog(AccountActivity.this.mContext,
						R.style.Theme_Transparent);
				dialog.setTitle(R.string.inforyou_login);
				dialog.setMessage(R.string.data_sending_text);
				dialog.setIndeterminate(true);
				dialog.setCancelable(false);
				dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				dialog.setProgress(0);
				dialog.show();
			}
		}

		@Override
		protected Void doInBackground(String... ulrs) {
			// The server reply goes straight to parseJson on the background thread, so parseJson
			// posts any UI work with runOnUiThread.
			parseJson(queryRESTurl(AccountActivity.activity, ulrs[0],
					AccountActivity.this.offlineBody,
					AccountActivity.this.pBarLayout));
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The dialog is null when mContext was null in onPreExecute, so no dialog was shown.
			if (dialog != null)
				dialog.dismiss();
		}

		@Override
		public String setupRequest() {
			return getBaseUrl("authin4u");
		}

		@Override
		public void onPrePostExecute(
				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
		}

		/**
		 * Scans the reply's keys in any letter case for "code" and "message"; a missing code stays
		 * 0 and counts as a failure. A code of 200 logs out locally, and any other code shows its
		 * code and message, for example code 500 with "x" as the title "error_code 500" and the
		 * message "x".
		 */
		private void parseJson(String result) {
			try {
				JSONObject jObject = new JSONObject(result);
				Iterator<?> keys = jObject.keys();
				int code = 0;
				String message = "";
				while (keys.hasNext()) {
					String currentKey = (String) keys.next();
					if (currentKey.equalsIgnoreCase("code"))
						code = jObject.optInt(currentKey);
					else if (currentKey.equalsIgnoreCase("message")) {
						message = jObject.optString(currentKey);
					}
				}
				Log("CODE: " + code);
				if (code == 200) {
					// Recording 200 before the local logout stops the login button from logging in
					// again with the old credentials.
					logoutCode = code;
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							logoutFromInforYou();

						}
					});

				} else {
					logoutCode = 0;
					final int errCode = code;
					final String errMessage = message;
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							onLogoutErrorAlert(errCode, errMessage);
						}
					});
				}
			} catch (Exception e) {
				// a failed request gives null, which JSONObject refuses with a NullPointerException
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shows nothing when the message is empty. The positive button performs the local logout
	 * anyway, and the negative one only closes the dialog.
	 */
	private void onLogoutErrorAlert(int code, String message) {
		try {
			if (!TextUtils.isEmpty(message)) {
				CustomDialog.Builder customdialog = new CustomDialog.Builder(
						this);
				customdialog.setTitle(getString(R.string.error_code) + " "
						+ code);
				customdialog.setMessage(message);
				customdialog.setIcon(R.drawable.icon_alert);
				customdialog.setPositiveButton(R.string.offline_refresh,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								logoutFromInforYou();
							}
						});
				customdialog.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
				customdialog.show();
			}
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Server session check started by executeSessionChecking and cancelled by the logout listener
	 * and onDestroy.
	 */
	private AuthInForYouTask taskAuthInforYou;
	private FbAccessButton btnFbAccess;
	/**
	 * Default to empty strings so the name and email lines still build when no app user is logged
	 * in.
	 */
	private String email = "", name = "", surname = "";
	private CustomButton btnLogout;

	/**
	 * Checks the stored InforYou token with the server and applies the reply: a 404 code leads to
	 * a silent login or a reset, and a returned token replaces the stored one.
	 */
	private class AuthInForYouTask extends AsyncTask {

		public AuthInForYouTask(Context context, CustomProgressDialog pd) {
			super(context, pd);
		}

		@Override
		protected Void doInBackground(String... ulrs) {
			parseJson(queryRESTurl(AccountActivity.activity, ulrs[0],
					AccountActivity.this.offlineBody,
					AccountActivity.this.pBarLayout));
			return null;
		}

		@Override
		public void onPrePostExecute(
				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
		}

		@Override
		public String setupRequest() {
			return getBaseUrl("authin4u");
		}

		private void parseJson(String result) {
			try {
				JSONObject jObject = new JSONObject(result);
				Iterator<?> keys = jObject.keys();
				while (keys.hasNext()) {
					String currentKey = (String) keys.next();
					if (currentKey.equalsIgnoreCase("code")) {
						int value = jObject.optInt(currentKey);
						// A 404 code starts a silent login with the stored credentials, or, if
						// none are stored, resets and redraws the row on the UI thread.
						if (value == 404) {
							String username = mAppPreference
									.getString("inforu_username");
							String password = mAppPreference
									.getString("inforu_passwrod");
							// Copied to the fields so the login button later uses the same
							// credentials.
							inforu_username = username;
							inforu_password = password;
							Log("USERNAME: " + username);
							if (!TextUtils.isEmpty(username)
									&& !TextUtils.isEmpty(password)) {
								executeSilentLogin(username, password);
							} else {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										resetLocalSession();
										updateInforYouView();
									}
								});
							}

						}
					} else if (currentKey.equalsIgnoreCase("token")) {
						String value = jObject.optString(currentKey);
						// A non-empty token replaces the stored one, and an empty token leaves it
						// as it is.
						if (!Utils.isEmpty(value)) {
							mAppPreference.putString("auth_success", value);
						}

					}
				}
			} catch (Exception e) {
				// a failed request gives null, which JSONObject refuses with a NullPointerException
				e.printStackTrace();
			}
		}
	}

	/**
	 * Token read through getIn4UToken; updateInforYouView treats an empty value as logged out.
	 */
	private String inforu_token;

	/**
	 * Logs out the app account and Facebook through removeSession. If that throws, it reloads the
	 * session map and tries once more when a user still looks logged in. On success it opens the
	 * login screen only when the startup-login setting is "yes" and the service is bound. In every
	 * case it hides the user details with the slide animation.
	 */
	private OnClickListener logoutListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v != null) {
				boolean removeSession = removeSession();
				if (!removeSession) {
					loginMap = SessionProvider.sessionManager(getActivity());
					if (loginMap.size() > 1)
						removeSession();
				} else {
					if (IPConstants.app_settings
							.containsKey("app_std_require_login_at_startup")
							&& IPConstants.app_settings
									.get("app_std_require_login_at_startup")
									.equalsIgnoreCase("yes") && bounded) {
						uiservice.launchLoginActivity(false);
					}

				}
				toggleVisibility(View.GONE, true);

			}
		}
	};

	private LinearLayout hideableLayout;

	private LinearLayout connected_accounts;

	private Animation slowSlide;

	private TextView tvGreetings;

	private TextView tvName;

	private TextView tvEmail;

	/**
	 * Replaced in onCreateContentView and the logout listener by the map from
	 * SessionProvider.sessionManager.
	 */
	private HashMap<String, String> loginMap = new HashMap<String, String>(5);

	/**
	 * Posts the silent-login form and turns the reply into "go" or "noGo" through handleResult,
	 * saving the credentials when a token comes back.
	 */
	private class LoginAuthTask extends android.os.AsyncTask<String, String, String> {

		private final HashMap<String, String> mData;
		private CustomProgressDialog dialog;

		public LoginAuthTask(HashMap<String, String> data) {
			super();
			this.mData = data;
		}

		/**
		 * Returns the response body, or "" when the data is empty or any step fails; the
		 * connection manager is shut down in finally on every path.
		 */
		@Override
		protected String doInBackground(String... params) {

			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(params[0]);

			String body = "";
			try {
				// Add your data
				if (mData != null && mData.size() > 0) {
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					for (Map.Entry<String, String> val : mData.entrySet()) {
						nameValuePairs.add(new BasicNameValuePair(val.getKey(),
								val.getValue()));
					}

					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					// Execute HTTP Post Request

					HttpResponse response;
					try {
						response = httpclient.execute(httppost);
						body = EntityUtils.toString(response.getEntity());
					} catch (UnknownHostException e) {
						e.printStackTrace();
					}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				httpclient.getConnectionManager().shutdown();
			}
			return body;
		}

		/**
		 * Runs on the UI thread. An empty body, unparsable JSON, a code of 104 or an empty token
		 * gives "noGo", which resets the local session; a non-empty token gives "go" and saves the
		 * token and credentials. Keys are handled in JSON iteration order, so a reply holding both
		 * code 104 and a token triggers both branches.
		 */
		@Override
		protected void onPostExecute(String result) {

			boolean error = false;

			if (Utils.isNotEmpty(result)) {
				try {
					JSONObject jObject = new JSONObject(result);
					Iterator<?> keys = jObject.keys();

					while (keys.hasNext()) {
						String currentKey = (String) keys.next();
						if (currentKey.equalsIgnoreCase("code")) {
							int value = jObject.optInt(currentKey);
							if (value == 104) {
								handleResult("noGo", dialog);
							}
						} else if (currentKey.equalsIgnoreCase("message")) {
						} else if (currentKey.equalsIgnoreCase("token")) {
							if (!error) {

								String value = jObject.optString("token");
								if (Utils.isNotEmpty(value)) {
									handleResult("go", dialog);
									logoutCode = 0;
									saveInforUCredentials(value, mData);
								} else
									handleResult("noGo", dialog);
							} else
								handleResult("noGo", dialog);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					handleResult("noGo", dialog);
				}
			} else
				handleResult("noGo", dialog);

		}

	}

	/**
	 * Only refreshes the Facebook button; onStart registers it with the active session, onStop
	 * removes it, and onSessionStateChange also calls it directly.
	 */
	private class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			updateFbAccessBtn();
		}
	}

	/**
	 * Without an active session the button is left as it is; otherwise its text and handler follow
	 * whether the session is open.
	 */
	private void updateFbAccessBtn() {
		Session session = Session.getActiveSession();
		if (session != null) {
			Session.insideTabGroup = false;
			if (session.isOpened()) {
				btnFbAccess.setText(R.string.facebook_logout);
				btnFbAccess.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onClickLogout();
					}
				});
			} else {
				btnFbAccess.setText(R.string.facebook_login);
				btnFbAccess.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onClickLogin();
					}
				});
			}
		}
	}

	/**
	 * A session that is neither opened nor closed is opened for read in place; a closed one cannot
	 * be reopened, so openActiveSession creates a new one and may show the login UI.
	 */
	private void onClickLogin() {
		Session session = Session.getActiveSession();
		if (session != null) {
			Session.insideTabGroup = false;
			if (!session.isOpened() && !session.isClosed()) {
				session.openForRead(new Session.OpenRequest(this)
						.setCallback(statusCallback));
			} else {
				Session.openActiveSession(this, true, statusCallback);
			}
		}
	}

	@Override
	protected void onStop() {
		// The callback is removed so a stopped activity is not redrawn; the Flurry session also
		// ends here, paired with the registration in onStart.
		super.onStop();
		if (statusCallback != null) {
			Session session = Session.getActiveSession();
			if (session != null) {
				Session.insideTabGroup = false;
				session.removeCallback(statusCallback);
			}
		}
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (statusCallback != null) {
			Session session = Session.getActiveSession();
			if (session != null) {
				Session.insideTabGroup = false;
				session.addCallback(statusCallback);
			}
		}

		Utils.registerFlurryAgent(this);
		Utils.registerFlurryAgent(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Session session = Session.getActiveSession();
		if (session != null) {
			Session.insideTabGroup = false;
			session.onActivityResult(this, requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Closes an open session and clears its cached token, which leads through the status callbacks
	 * to a logged-out redraw; a closed session is left alone.
	 */
	private void onClickLogout() {
		Session session = Session.getActiveSession();
		if (session != null) {
			Session.insideTabGroup = false;
			if (!session.isClosed()) {
				session.closeAndClearTokenInformation();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the active session into the bundle so that it can be restored from it later.
		super.onSaveInstanceState(outState);
		Session session = Session.getActiveSession();
		if (session != null) {
			Session.insideTabGroup = false;
			Session.saveSession(session, outState);
		}
	}

	/**
	 * Besides caching the bitmap in memory, it stores the key as "picture_url" so that the next
	 * screen build can tag the view and look the picture up again.
	 */
	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		mAppPreference.putString("picture_url", key);
		CacheManager.addBitmapToMemoryCache(key, bitmap);
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return CacheManager.getBitmapFromMemCache(key);
	}

	/**
	 * Shows the configured logged-in or logged-out booking icon; a missing setting or an image
	 * that fails to load keeps the current image.
	 */
	private void updateBookingIconView(boolean loggedIn) {
		if (ivBookingIcon != null) {
			if (loggedIn) {
				if (IPConstants.app_settings.containsKey("booking_icon")) {
					Drawable icon_on = BitmapLoader.getImage(
							IPConstants.app_settings.get("booking_icon"),
							getActivity());
					if (icon_on != null) {
						ivBookingIcon.setImageDrawable(icon_on);
					}
				}
			} else {
				if (IPConstants.app_settings
						.containsKey("booking_loggedout_icon")) {
					Drawable icon_off = BitmapLoader.getImage(
							IPConstants.app_settings
									.get("booking_loggedout_icon"),
							getActivity());
					if (icon_off != null) {
						ivBookingIcon.setImageDrawable(icon_off);
					}
				}
			}
		}
	}

	/**
	 * Chooses the Facebook icon from whether the session is open, and keeps the current image when
	 * the setting is missing or the image does not load.
	 */
	private void updateFbIconView() {

		if (ivfbIcon != null) {
			Session session = getSession();
			if (session != null && session.isOpened()) {
				if (IPConstants.app_settings.containsKey("facebook_icon")) {
					Drawable icon_on = BitmapLoader.getImage(
							IPConstants.app_settings.get("facebook_icon"),
							getActivity());
					if (icon_on != null) {
						ivfbIcon.setImageDrawable(icon_on);
					}
				}
			} else {
				if (IPConstants.app_settings.containsKey("facebook_loggedout_icon")) {
					Drawable icon_off = BitmapLoader.getImage(
							IPConstants.app_settings.get("facebook_loggedout_icon"),
							getActivity());
					if (icon_off != null) {
						ivfbIcon.setImageDrawable(icon_off);
					}
				}
			}
		}
	}

	/**
	 * Only View.GONE is handled specially: it hides the user details and shows the connected
	 * accounts box, sliding it in when animate is true. Any other value shows the details and
	 * leaves the box as it is.
	 */
	private void toggleVisibility(int visibility, boolean animate) {
		if (visibility == View.GONE) {
			hideableLayout.setVisibility(View.GONE);
			connected_accounts.setVisibility(View.VISIBLE);
			if (animate)
				connected_accounts.startAnimation(slowSlide);
		} else
			hideableLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Returns true only when the app logout, the Facebook close and the redraw all finish without
	 * a RuntimeException.
	 */
	private boolean removeSession() {
		boolean logout = false;
		try {
			SessionProvider.logout(this);
			onClickLogout();
			updateUI();
			if (btnFbAccess != null)
				btnFbAccess.setText(R.string.facebook_login);
			mAppPreference.putBoolean("loginview", false);
			logout = true;
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		return logout;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		UIService.LocalUIServiceBinder ubinder = (UIService.LocalUIServiceBinder) service;
		uiservice = ubinder.getService();
		bounded = true;
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
	}

}

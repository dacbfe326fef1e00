/*
 * Lets a user whose Facebook profile values arrive in an intent bundle finish signing up by
 * choosing a password, then logs them in and closes. onCreateContentView builds the header and
 * form and calls updateUI, which shows the name and picture from the active Facebook session, from
 * stored preferences, or from placeholders. On submit, onClick validates the form and starts
 * FacebookRegTask, which posts to the registration endpoint. A "200" reply in handleFbRegResult
 * starts FbLoginAuthTask, which saves the returned user fields through UserData and calls finish.
 * Both tasks share mProgressDialog and read the same bundle.
 */
package com.zentetix.framework;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.HttpEntity;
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
 * The lint suppression covers the navbar inflated with a null parent in onCreateContentView.
 */
@SuppressLint("InflateParams")
public final class FacebookRegistrationActivity extends FacebookActivity implements View.OnClickListener {

    /**
     * Shared by both tasks: each onPreExecute creates a new dialog, and every handler dismisses it
     * and sets it to null, so the null and isShowing checks make repeated dismiss calls harmless.
     */
    private CustomProgressDialog mProgressDialog;
    private RoundedImageView ivUserPic;
    /**
     * updateUI reuses this picture without downloading again only when userProfilePicID equals the
     * current fbUser's id.
     */
    private BitmapDrawable userProfilePic;
    private String userProfilePicID;
    private GraphUser fbUser;
    private TextView tvName;
    private TextView tvGreetings;
    private View mView;
    private ClearableEditText user;
    private ClearableEditText pwd;
    private ClearableEditText confirmPwd;
    private CustomButton submitBtn;
    private CustomButton cancelBtn;
    /**
     * Kept so that a second submit cancels the running registration and onDestroy can cancel it.
     */
    private FacebookRegTask fbRegTask;
    /**
     * Starts empty, so every bundle.getString returns null rather than throwing when the intent
     * carries no profile extra.
     */
    private Bundle bundle = new Bundle();
    /**
     * The session for which a /me request was last sent; fetchUserInfo compares against it to send
     * at most one request per session.
     */
    private Session userInfoSession;
    private FbLoginAuthTask fbAuthTask;
    /**
     * These eight fields are filled from the login reply with optString, so a key missing from the
     * reply leaves an empty string.
     */
    private String token               = "";
    private String uniqid              = "";
    private String nickname            = "";
    private String firstName           = "";
    private String surname             = "";
    private String emailAddress        = "";
    private String gender              = "";
    private String bdate               = "";

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fb_reg_layout_inline);
        // statusCallback is assigned here so it is non-null when onStart registers it with the
        // active session.
        mSavedInstanceState = savedInstanceState;
        statusCallback = new SessionStatusCallback();
        // Location is read later in onClick and handleFbRegResult, which add coordinates only when
        // gps is non-null.
        gps = new GPSTracker(mContext);
        gps.canGetLocation();
        mView = findViewById(R.id.inline_fbreg_layout);
        dismissPBar();
        // The bundle supplies usr, name, the Facebook token and id and the profile keys posted by
        // both tasks; without the extra, the registration post sends those values as empty
        // strings.
        if (getIntent().hasExtra(UserData.KEY_PROFILE))
            bundle = getIntent().getBundleExtra(UserData.KEY_PROFILE);
        onCreateContentView();
    }
    
    @Override
    public void onRestart() {
    	super.onRestart();
    	// After a restart, onStart and then onResume run too, so this pair also runs twice; the
    	// session check in fetchUserInfo keeps the second call from sending another request.
    	fetchUserInfo();
    	onCreateContentView();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        fetchUserInfo();
        // Also runs right after onCreate, so the content is built twice on first launch;
        // onCreateContentView clears the header container before adding, so headers do not stack.
        onCreateContentView();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removes the callback that onStart added, so the session holds no reference to a stopped
        // activity.
        if (statusCallback != null) {
            final Session session = Session.getActiveSession();
            if (session != null) {
				// Session.insideTabGroup is cleared before every session call in this class, here
				// and in onStart, onActivityResult and onSaveInstanceState.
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
            final Session session = Session.getActiveSession();
            if (session != null) {
				Session.insideTabGroup = false;
                session.addCallback(statusCallback);
            }
        }
        Utils.registerFlurryAgent(this);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The result goes to the Facebook session first, so a login dialog started by the session
        // can finish before the superclass handles the result.
        final Session session = Session.getActiveSession();
        if (session != null) {
			Session.insideTabGroup = false;
            session.onActivityResult(this, requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        final Session session = Session.getActiveSession();
        if (session != null) {
			Session.insideTabGroup = false;
            // Writes the session state into outState so it can be restored with the saved instance
            // state.
            Session.saveSession(session, outState);
        }
    }

    @Override
    public void onCreateContentView() {
        // Only NumberFormatException is caught. A missing app_navbar_height makes parseInt throw
        // it too, because parseInt(null) throws that exception. Any such failure skips the rest of
        // setup, including the button listeners.
        try {
            sessionInitializer();
            final LinearLayout headerContainer = (LinearLayout) findViewById(R.id.generic_header_container);
            // dynamically changes height of navbar
            if ((Integer.parseInt(IPConstants.app_settings.get("app_navbar_height"))) > 44) {
                RelativeLayout.LayoutParams headerParams = (RelativeLayout.LayoutParams) headerContainer.getLayoutParams();
                // The height is scaled by 1.5 times the density; for example, a setting of 50 at
                // density 2 gives round(50 * 3) = 150 pixels. Values of 44 or below keep the
                // layout height.
                headerParams.height = (Math.round((Integer.parseInt(IPConstants.app_settings.get("app_navbar_height"))) * (density + (density / 2))));
                headerContainer.setLayoutParams(headerParams);
            }
            View header = getLayoutInflater().inflate(R.layout.main_navbar, null);
            BitmapDrawable navbarBg = (BitmapDrawable) BitmapLoader.getImage(IPConstants.app_settings.get("app_std_navbar_image_bg"), getActivity());
            header.setBackgroundDrawable(navbarBg);
            // Clearing first matters because this method runs again from onResume and onRestart.
            headerContainer.removeAllViews();
            headerContainer.addView(header);

            //Navbar logo initialization
            final ImageView logoContainer = (ImageView) header.findViewById(R.id.logo_container);
            final Drawable logoImg = (BitmapDrawable) BitmapLoader.getImage(IPConstants.app_settings.get("app_logo"), getActivity());
            // On screens with a density below 1, the logo gets a fixed width of 119 pixels and a
            // wrapped height.
            if (density < 1) {
                RelativeLayout.LayoutParams logoViewLayout = (RelativeLayout.LayoutParams) logoContainer.getLayoutParams();
                logoViewLayout.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                logoViewLayout.width = Math.round(119);
                logoContainer.setLayoutParams(logoViewLayout);
            }
            // Scale the logo only if scale_navbarlogo is yes, otherwise set it as is
            if ((IPConstants.app_settings.containsKey("scale_navbarlogo"))) {
                if (((IPConstants.app_settings.get("scale_navbarlogo")).equalsIgnoreCase("yes"))) {
                    scaleLogo(logoContainer, logoImg);
                } else {
                    logoContainer.setImageDrawable(logoImg);
                }
            } else {
                logoContainer.setImageDrawable(logoImg);
            }

            MemCacheableImageView ivBg = (MemCacheableImageView) mView.findViewById(R.id.login_bg);
            if (IPConstants.app_settings.containsKey("login_bg")) {
                ivBg.loadImage(IPConstants.app_settings.get("login_bg"), true, null);
                ivBg.setScaleType(SCALE_CENTER_CROP);
            }
            tvGreetings = (TextView)findViewById(R.id.welcome);
            tvGreetings.setTextColor(Color.BLACK);
            tvName = (TextView)findViewById(R.id.username);
            tvName.setTextColor(Color.BLACK);
            // The bundle's name is a first value; updateUI, called at the end of this method, may
            // replace it.
            tvName.setText(bundle.getString("name"));

            ivUserPic = (RoundedImageView) findViewById(R.id.userPic);
            ivUserPic.setBorderColor(Color.GRAY);
            // picture_url is written by addBitmapToMemoryCache. Setting it as the tag lets
            // setCachedBitmap use it as the cache key.
            String picUrl = mAppPreference.getString("picture_url");
            if(Utils.isNotEmpty(picUrl)) {
                ivUserPic.setTag(picUrl);
                setCachedBitmap();
            }
            submitBtn = (CustomButton) mView.findViewById(R.id.btnSubmit);
            submitBtn.setBackgroundStateColors("reserve", true, true);
            submitBtn.setTextColor(Color.WHITE);
            submitBtn.setOnClickListener(this);

            user = (ClearableEditText) mView.findViewById(R.id.etAccount);
            pwd = (ClearableEditText) mView.findViewById(R.id.etPwd);
            confirmPwd = (ClearableEditText) mView.findViewById(R.id.etConfirmPwd);
            // The account field only displays the bundle's usr as a hint; onClick sends
            // bundle.getString("usr"), not the field's text.
            user.setHint(bundle.getString("usr"));
            user.makeItTextView();

            cancelBtn               =    (CustomButton) mView.findViewById(R.id.btnCancel);
            cancelBtn.setVisibility(View.VISIBLE);
            cancelBtn.setBackgroundStateColors("cancelRegistration", true, true);
            cancelBtn.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_btn_text_color_cancelRegistration")));
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            // updateUI must run after the lookups above because it writes to tvName and ivUserPic.
            updateUI();
        }  catch(NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the image view's tag as the cache key. The tag is a String when set from preferences
     * and a URI when set after a download; toString yields the same key form used when adding.
     * Returns true only on a cache hit.
     */
    private boolean setCachedBitmap() {
        Object uri = ivUserPic.getTag();
        if(uri != null) {
            Bitmap bitmap = getBitmapFromMemCache(uri.toString());
            if (bitmap != null) {
                ivUserPic.setImageBitmap(bitmap);
                return true;
            }
        }
        return false;
    }

    /**
     * The key goes to preferences and the bitmap to CacheManager; a later build of the view can
     * then set the tag from the stored key and look the bitmap up again.
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        mAppPreference.putString("picture_url", key);
        CacheManager.addBitmapToMemoryCache(key, bitmap);
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return CacheManager.getBitmapFromMemCache(key);
    }

    /**
     * Handles three cases: an open session with a loaded user, an open session whose user has not
     * arrived yet, and no open session.
     */
    private void updateUI() {
        boolean enableButtons = isSessionOpen();
        if (enableButtons) {
            int facebookColor = getApplication().getResources().getColor(R.color.com_facebook_blue);
            tvName.setTextColor(Color.BLACK);
            ivUserPic.setBorderColor(facebookColor);
            if (fbUser != null) {
                String fullName = fbUser.getName();
                tvName.setText(fullName);
                // fb_login is set to true only after a successful login in FbLoginAuthTask; once
                // it is set, the name is shown with capitalised first letters.
                if(mAppPreference.getBoolean("fb_login"))
                    tvName.setText(Utils.capitalizeFirstLetters(fullName));
                mAppPreference.putString("full_name", fullName);
                final ImageRequest request = getImageRequest();
                if (request != null) {
                    final URI requestUrl = request.getImageUri();
                    // The tag set in onCreateContentView is a String, and a URI never equals a
                    // String, so in that case the picture is applied or downloaded again and the
                    // tag becomes a URI.
                    if (!requestUrl.equals(ivUserPic.getTag())) {
                        // The picture kept from the last download is reused only if it belongs to
                        // this user; otherwise the download runs asynchronously and ends in
                        // processImageResponse.
                        if (fbUser.getId().equals(userProfilePicID)) {
                            ivUserPic.setImageDrawable(userProfilePic);
                            ivUserPic.setTag(requestUrl);
                            addBitmapToMemoryCache(requestUrl.toString(), userProfilePic.getBitmap());
                        } else {
                            ImageDownloader.downloadAsync(request);
                        }
                    }
                }
            } else {
                String fullName = mAppPreference.getString("full_name");
                if(Utils.isNotEmpty(fullName))
                    tvName.setText(fullName);
                else
                tvName.setText(getString(R.string.com_facebook_dialog_title));
                if(Utils.isNotEmpty(fullName) && mAppPreference.getBoolean("fb_login"))
                    tvName.setText(Utils.capitalizeFirstLetters(fullName));
                // The default icon is used only when the cache has no picture for the current tag;
                // its bounds match the profile picture size used for downloads.
                if(!setCachedBitmap()) {
                    final Drawable noProfilePic = getApplication().getResources().getDrawable(
                            R.drawable.com_facebook_profile_default_icon
                            );
                    noProfilePic.setBounds(0, 0,
                            getApplication().getResources().getDimensionPixelSize(
                                    R.dimen.com_facebook_usersettingsfragment_profile_picture_width
                                    ),
                                    getApplication().getResources().getDimensionPixelSize(
                                            R.dimen.com_facebook_usersettingsfragment_profile_picture_height
                                            )
                            );
                    ivUserPic.setImageDrawable(noProfilePic);
                }
            }
        } else {
            // Without an open session, a cached picture is still shown, but the name reads "not
            // logged in" and the colours turn gray.
            setCachedBitmap();
            tvName.setTextColor(Color.GRAY);
            ivUserPic.setBorderColor(Color.GRAY);
            tvName.setText(getString(R.string.com_facebook_usersettingsfragment_not_logged_in));
        }
    }

    /*
     * Validate entered information and submits its
     * Calls facebook registration task.
     */
    @Override
    public void onClick(View v) {
        // Checks run in order and stop at the first failure: empty password, empty confirmation,
        // mismatch, then network. Only one error is shown per tap.
        try {
            String password = pwd.getText().toString();
            String confirmed_password = confirmPwd.getText().toString();

            if (pwd.checkEmpty()) {
                pwd.setError(R.string.lg_input_pwd_empty);
            } else if (confirmPwd.checkEmpty()) {
                confirmPwd.setError(R.string.confirm_password_field_empty);
            } else if (!password.equals(confirmed_password)) {
                confirmPwd.setError(R.string.lg_input_pwd_not_match);
            } else if(haveNetConnection()){        // Send the data to server if the data is all right.
            	HashMap<String, String> data = new HashMap<String, String>();
                data.put("usr", bundle.getString("usr"));
                // Only the Md5Encoder result of the password is posted; the typed text is read
                // again later, when the login reply is stored.
                data.put("pwd", Md5Encoder.encode(password));
                data.put("appid", MainApplication.getResourceDescriptor().getUser_id());
                data.put("device_token", Utils.getDeviceTocken(mContext));
                if(gps != null) {
                    data.put("last_access_lat", gps.getLatitude() + "");
                    data.put("last_access_lng", gps.getLongitude() + "");
                }
                data.put("fb_access_token", bundle.getString("fb_access_token"));
                data.put("fb_user_id", bundle.getString("fb_user_id"));
                data.put(UserData.KEY_CCODE, bundle.getString(UserData.KEY_CCODE));
                data.put(UserData.KEY_BDATE, bundle.getString(UserData.KEY_BDATE));
                data.put(UserData.KEY_SEX, bundle.getString(UserData.KEY_SEX));
                data.put(UserData.KEY_USER_FIRST_NAME, bundle.getString(UserData.KEY_USER_FIRST_NAME));
                data.put(UserData.KEY_USER_SURNAME, bundle.getString(UserData.KEY_USER_SURNAME));
                data.put(UserData.KEY_CITY, bundle.getString(UserData.KEY_CITY));
                data.put(UserData.REG_WITH_FB, "1");
                // The Facebook token and id go to preferences before the request is sent, so they
                // are stored even if registration fails.
                mAppPreference.putString("fb_access_token", bundle.getString("fb_access_token"));
                mAppPreference.putString("fb_user_id", bundle.getString("fb_user_id"));
                
                // A running registration is cancelled, so at most one result reaches
                // onPostExecute.
                if(fbRegTask != null)
                	fbRegTask.cancel(true);
                fbRegTask = new FacebookRegTask(data);
                try{
                    // From Honeycomb on, execute would run tasks one after another, so the thread
                    // pool executor is requested explicitly; older versions use execute.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    	fbRegTask.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"https://api.portal.example/auth/doregister.php?"});
                    else
                    	fbRegTask.execute(new String[]{"https://api.portal.example/auth/doregister.php?"});
                } catch(RejectedExecutionException e) {
                    // too many task were queued, executed and we couldn't queue a new one. 
                }
            } else {
                showAlertBoxForWIFI();
            }
        } catch (Exception e) {
            // Any other exception from the steps above is only printed, and the screen stays as it
            // is.
            e.printStackTrace();
        }
    }

    /**
     * Does nothing without a context; the OK button just closes the dialog.
     */
    private void fbRegFailDialog(int title, int message) {
        if(mContext != null) {
            CustomDialog.Builder alertbox = new CustomDialog.Builder(mContext);
            alertbox.setTitle(title);
            alertbox.setMessage(message);
            alertbox.setIcon(R.drawable.icon_alert);
            alertbox.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            alertbox.show();
        }
    }

    /**
     * Only a result of 8 is handled. An alertType of "tvtoast" shows a short toast; any other
     * value, including the empty string passed by FacebookRegTask, shows the failure dialog.
     */
    private void handleFbRegResult(int result, String alertType) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        if(result == 8) {
            if (alertType != null && alertType.equalsIgnoreCase("tvtoast")) {

                Toast.makeText(getActivity(), getString(R.string.login_failure_toast), Toast.LENGTH_SHORT).show();
            } else {

                fbRegFailDialog(R.string.login_failure_title, R.string.login_failure_text);
            }
        }
    }

    @Override
    public Activity getActivity() {
    	// Returns the activity field when it is set, otherwise this instance.
    	if(activity != null)
    		return activity;
        return this;
    }

    @Override
    public void onBackPressed() {
        // Sets the slide-out animation before the superclass finishes the activity; the cancel
        // button also comes through here.
        overridePendingTransition(0, R.anim.slide_out_right);
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // cancel(true) keeps onPostExecute from running, so neither task touches views or starts
        // dialogs after destruction.
        if (fbAuthTask != null) {
            fbAuthTask.cancel(true);
        }
        if (fbRegTask != null) {
            fbRegTask.cancel(true);
        }
        super.onDestroy();
    }

    /*
     * On failue
     */
    private void unKnownError() {
        // Closes the progress dialog first, so the error alert is not shown behind a dialog that
        // cannot be cancelled.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        if(mContext != null) {
            CustomDialog.Builder alertbox = new CustomDialog.Builder(mContext);
            alertbox.setTitle(R.string.unknown_error_title);
            alertbox.setMessage(R.string.unknown_error_message);
            alertbox.setIcon(R.drawable.icon_alert);
            alertbox.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            alertbox.show();
        }
    }

    /*
     * Handles the registration result; on success starts the facebook login
     */
    private void handleFbRegResult(String code, String message, String alertType) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        // code comes from JSONObject.getString, so it is never null here. "200" goes on to the
        // Facebook login, "404" means the account already exists, and any other code is reported
        // as an unknown error.
        if (code.equals("200")) {
            if (haveNetConnection()) {
                HashMap<String, String> data = new HashMap<String, String>();
                // The login posts the Md5Encoder result of the bundle's usr as email, together
                // with the same Facebook token and id sent at registration.
                data.put("email", Md5Encoder.encode(bundle.getString("usr")));
                data.put("fb_access_token", bundle.getString("fb_access_token"));
                data.put("fb_user_id", bundle.getString("fb_user_id"));
                data.put("appid", MainApplication.getResourceDescriptor().getUser_id());
                data.put("device_token", Utils.getDeviceTocken(mContext));
                if(gps != null) {
                    data.put("last_access_lat", gps.getLatitude() + "");
                    data.put("last_access_lng", gps.getLongitude() + "");
                }
                // As with registration, a running login task is cancelled before a new one starts.
                if(fbAuthTask != null)
                	fbAuthTask.cancel(true);
                fbAuthTask = new FbLoginAuthTask(data);
                try{
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    	fbAuthTask.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"https://api.portal.example/auth/dofblogin.php?"});
                    else
                    	fbAuthTask.execute(new String[]{"https://api.portal.example/auth/dofblogin.php?"});
                } catch(RejectedExecutionException e) {
                    // too many task were queued, executed and we couldn't queue a new one. 
                }
            } else {
                showAlertBoxForWIFI();
            }
        } else if (code.equals("404")) {
            userExistedAlert(R.string.user_existed_title, R.string.user_existed_message);
        } else {
            unKnownError();
        }
    }

    /**
     * Same dialog shape as fbRegFailDialog, used for the "404" reply; OK only closes it.
     */
    private void userExistedAlert(int title, int message) {
        if(mContext != null) {
            CustomDialog.Builder alertbox = new CustomDialog.Builder(mContext);
            alertbox.setTitle(title);
            alertbox.setMessage(message);
            alertbox.setIcon(R.drawable.icon_alert);
            alertbox.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    dialog.cancel();
                }
            });
            alertbox.show();
        }
    }

    /**
     * Posts mData as a URL-encoded form to the URL in params[0] and hands the response body, or an
     * empty string on any failure, to onPostExecute.
     */
    private class FacebookRegTask extends android.os.AsyncTask<String, String, String> {

        private HashMap<String, String> mData = null;

        public FacebookRegTask(final HashMap<String, String> data) {
            mData = data;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mProgressDialog = new CustomProgressDialog(mContext, R.style.Theme_Transparent);
            mProgressDialog.setTitle(R.string.facebook_registration_title);
            mProgressDialog.setMessage(R.string.data_sending_text);
            mProgressDialog.setIndeterminate(true);
            // The dialog cannot be cancelled, so the screen stays blocked until a result handler
            // or unKnownError dismisses it.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setProgress(0);
            mProgressDialog.show();
        }

        @Override
        protected String doInBackground(final String... params) {
            final HttpClient httpclient = new DefaultHttpClient();
            final HttpPost httppost = new HttpPost(params[0]);
            String responseString = "";

            try {
                if (mData != null) {
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                    for (Map.Entry<String, String> entry : mData.entrySet()) {
                        // Null values, such as profile keys absent from the bundle, are sent as
                        // empty strings; all other values are trimmed.
                        nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue() == null ? "" : entry.getValue().trim()));
                    }
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    try {
                        final HttpResponse response = httpclient.execute(httppost);
                        final HttpEntity entity = response.getEntity();
                        // An unknown host leaves responseString empty, which onPostExecute reports
                        // through unKnownError.
                        responseString = EntityUtils.toString(entity);
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                    }
                } else {
                    unKnownError();
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(final String result) {
            // A reply is accepted only if its keys are exactly code and message. For example,
            // {"code":"200","message":"ok"} leads to handleFbRegResult("200", ...).
            // {"code":"500","message":"x","error":"y"} sets apiError and shows the failure dialog
            // through handleFbRegResult(8, "").
            boolean apiError = false;
            if (result != null && !result.trim().equals("")) {
                try {
                    final JSONObject jObject = new JSONObject(result);
                    final Iterator<?> keys = jObject.keys();

                    // any key other than code and message means an error response
                    while (keys.hasNext()) {
                        final String currentKey = (String) keys.next();
                        if (!currentKey.equals("code") && !currentKey.equals("message")) {
                            apiError = true;
                        }
                        if (apiError) {
                            // One unexpected key is enough, so the scan stops there.
                            break;
                        }
                    }

                    // A reply without code or message throws JSONException here, even when
                    // apiError is set, and ends in unKnownError.
                    final String code = jObject.getString("code");
                    final String message = jObject.getString("message");
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                    if (!apiError) {
                        handleFbRegResult(code, message, "");
                    } else {
                        handleFbRegResult(8, "");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    unKnownError();
                }
            } else {
                unKnownError();
            }
        }
    }

    /**
     * Same posting steps as FacebookRegTask, but it reads the reply the other way round: a reply
     * holding code or message is a failure, and any other reply is the logged-in user's data.
     */
    private class FbLoginAuthTask extends android.os.AsyncTask<String, String, String> {
        private HashMap<String, String> mData = null;

        public FbLoginAuthTask(final HashMap<String, String> data) {
            mData = data;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mProgressDialog = new CustomProgressDialog(mContext, R.style.Theme_Transparent);
            mProgressDialog.setTitle(R.string.facebook_login_title);
            mProgressDialog.setMessage(R.string.login_progress_text);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setProgress(0);
            mProgressDialog.show();
        }

        @Override
        protected String doInBackground(final String... params) {
            final HttpClient httpclient = new DefaultHttpClient();
            final HttpPost httppost = new HttpPost(params[0]);
            String responseString = "";

            try {
                if (mData != null) {
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    for (Map.Entry<String, String> entry : mData.entrySet()) {
                        // Each value is trimmed. A null value would throw inside the try, be
                        // caught below, and leave responseString empty, which onPostExecute
                        // reports as an unknown error.
                        nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue().trim()));
                    }
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    try {
                        final HttpResponse response = httpclient.execute(httppost);
                        final HttpEntity entity = response.getEntity();
                        responseString = EntityUtils.toString(entity);
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The client's connection manager is shut down in every case, after success or
                // after any caught exception.
                httpclient.getConnectionManager().shutdown();
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(final String result) {
            // For example, {"code":"401","message":"denied"} sets authError and shows the
            // unknown-error alert. A reply like {"uniqid":"...","token":"..."} with neither key is
            // stored as the user.
            boolean authError = false;
            if (Utils.isNotEmpty(result)) {
                try {
                    final JSONObject jObject = new JSONObject(result);
                    final Iterator<?> keys = jObject.keys();
                    // a code or message key means the login failed
                    while (keys.hasNext()) {
                        final String currentKey = (String) keys.next();
                        if (currentKey.equals("code") || currentKey.equals("message")) {
                            authError = true;
                        }
                        if (authError) {
                            break;
                        }
                    }
                    if (!authError) {
                        uniqid = jObject.optString(UserData.KEY_UNIQUEID);
                        nickname = jObject.optString(UserData.KEY_USER_NICK_NAME);
                        firstName = jObject.optString(UserData.KEY_USER_FIRST_NAME);
                        surname = jObject.optString(UserData.KEY_USER_SURNAME);
                        emailAddress = jObject.optString(UserData.KEY_EMAIL);
                        token = jObject.optString(UserData.KEY_TOKEN);
                        gender = jObject.optString(UserData.KEY_GENDER);
                        bdate = jObject.optString(UserData.KEY_BDATE);
                        final HashMap<String, String> sessionMap = new HashMap<String, String>();
                        sessionMap.put(UserData.KEY_UNIQUEID, uniqid);
                        sessionMap.put(UserData.KEY_USER_NICK_NAME, nickname);
                        sessionMap.put(UserData.KEY_USER_FIRST_NAME, firstName);
                        sessionMap.put(UserData.KEY_USER_SURNAME, surname);
                        sessionMap.put(UserData.KEY_EMAIL, emailAddress);
                        sessionMap.put(UserData.KEY_TOKEN, token);
                        sessionMap.put(UserData.KEY_GENDER, gender);
                        sessionMap.put(UserData.KEY_BDATE, bdate);
                        // The login reply's email doubles as the username, and the password saved
                        // is the password field's text, not the hash that was posted.
                        sessionMap.put(UserData.KEY_USERNAME, emailAddress);
                        sessionMap.put(UserData.KEY_PASSWORD, pwd.getText().toString());
                        // Existing user data is deleted before saving, so no fields from an
                        // earlier account remain.
                        UserData.getInstance(mContext).deleteUserData();
                        UserData.getInstance(mContext).saveUserData(sessionMap);
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                            mProgressDialog = null;
                        }
                        // Setting fb_login changes how updateUI formats the name from now on;
                        // finish then closes the registration screen.
                        mAppPreference.putBoolean("fb_login", true);
                        finish();
                    } else {
                        unKnownError();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    unKnownError();
                }
            } else {
                unKnownError();
            }
        }
    }

    private void fetchUserInfo() {
        // getSession comes from the superclass. A /me request is sent only for an open session
        // that differs from userInfoSession.
        final Session currentSession = getSession();
    	if (currentSession != null && currentSession.isOpened()) {
			if (currentSession != userInfoSession) {
                final Request request = Request.newMeRequest(currentSession, new Request.GraphUserCallback() {
                    @Override
                    public void onCompleted(final GraphUser me, final Response response) {
                        // The reply is dropped if the session changed while the request was
                        // running, so fbUser always belongs to the current session.
                        if (currentSession == getSession()) {
							fbUser = me;
                            updateUI();
                        }
                    }
                });
                final Bundle parameters = new Bundle();
                parameters.putString("fields", REQUEST_FIELDS);
                request.setParameters(parameters);
                Request.executeBatchAsync(request);
                // Recorded right after sending, not on reply, so lifecycle calls made before the
                // reply arrives do not send duplicates.
                userInfoSession = currentSession;
            }
        } else {
			// A missing or closed session clears the user, so updateUI falls back to stored values
			// and the cached picture.
			fbUser = null;
        }
    }

    @Override
    protected void onSessionStateChange(final SessionState state, final Exception exception) {
        // updateUI runs at once with the current fbUser, before any new /me reply arrives; the
        // reply calls updateUI again.
        fetchUserInfo();
        updateUI();
        if (statusCallback != null) {
            statusCallback.call(getSession(), state, exception);
        }
    }

    /**
     * call has an empty body; the instance exists so that onStart and onStop have a callback to
     * add to and remove from the session.
     */
    private class SessionStatusCallback implements Session.StatusCallback {
        @Override
        public void call(final Session session, final SessionState state, final Exception exception) {
        }
    }

    /**
     * Must only be called while fbUser is non-null, as updateUI does, because the URL is built
     * from fbUser's id. A URISyntaxException yields null, and updateUI then skips the picture.
     */
    private ImageRequest getImageRequest() {
        ImageRequest request = null;
        try {
            final ImageRequest.Builder requestBuilder = new ImageRequest.Builder(
                    getActivity(),
                    ImageRequest.getProfilePictureUrl(
                    		fbUser.getId(),
                            getApplication().getResources().getDimensionPixelSize(
                                    R.dimen.com_facebook_usersettingsfragment_profile_picture_width
                                    ),
                            getApplication().getResources().getDimensionPixelSize(
                                    R.dimen.com_facebook_usersettingsfragment_profile_picture_height
                                    )
                    )
                    );
            request = requestBuilder.setCallerTag(this)
                    .setCallback(
                            new ImageRequest.Callback() {
                                @Override
                                public void onCompleted(final ImageResponse response) {
                                	// fbUser can be cleared by fetchUserInfo while the download
                                	// runs, so the id is read only if a user is still set.
                                	if(fbUser != null) {
                                		processImageResponse(
                                				fbUser.getId(),
                                				response
                                				);
									}
                                }
                            }
                            ).build();
        } catch (URISyntaxException e) {
        }
        return request;
    }

    /**
     * Keeps the drawable and its user id for reuse by updateUI. Setting the tag to the request URI
     * makes updateUI skip another download for the same URL, and the bitmap is cached under that
     * URI's string with the key stored in preferences.
     */
    private void processImageResponse(final String id, final ImageResponse response) {
        if (response != null) {
            final Bitmap bitmap = response.getBitmap();
            if (bitmap != null) {
                final BitmapDrawable drawable = new BitmapDrawable(getApplication().getResources(), bitmap);
                if (drawable != null) {
                    drawable.setBounds(
                            0,
                            0,
                            getApplication().getResources().getDimensionPixelSize(
                                    R.dimen.com_facebook_usersettingsfragment_profile_picture_width
                                    ),
                            getApplication().getResources().getDimensionPixelSize(
                                    R.dimen.com_facebook_usersettingsfragment_profile_picture_height
                                    )
                            );
                    userProfilePic = drawable;
                    userProfilePicID = id;
                    ivUserPic.setImageDrawable(drawable);
                    final URI imageUri = response.getRequest().getImageUri();
                    ivUserPic.setTag(imageUri);
                    addBitmapToMemoryCache(imageUri.toString(), bitmap);
                }
            }
        }
    }

}

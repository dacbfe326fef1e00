/*
 * Abstract base activity that assembles the shared screen layout from app_settings. onCreate
 * registers the activity on UIService's level stack and runs setAppView. setAppView sets the
 * layout, finds the root, shows the progress bar and reads ad settings from the intent. It then
 * builds the navbar and, when enabled, the navigation buttons, followed by the error view, the
 * breadcrumb container and the background. The title-or-logo choice must come last, because
 * ableNavText and disableNavText use the header that setMainNavigationBar inflates. onDestroy
 * removes the entry from the level stack.
 */
package com.zentetix.framework;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;

public abstract class ZenteTixActivity extends BaseAppActivity {

	/**
	 * setAppView reads this inside onCreate, so a subclass must call setSetNavigation before
	 * super.onCreate for it to take effect.
	 */
	private boolean setNavigation = true;
	/**
	 * Filled from the intent's tutorial_key extra and passed to TutorialActivity when the tutorial
	 * button is tapped.
	 */
	private String tutorial_json_name;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UIService.addActivityToLevelStack(this);

		setAppView();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Removal goes by the class's simple name, while onCreate registers the activity instance
		// itself.
		UIService.removeActivityToLevelStack(getClass().getSimpleName());
	}

	/**
	 * The tab container starts hidden; a DynamicTabView is added inside it.
	 */
	public void setBreadCrumb() {
		tabIndicatorLayout = (LinearLayout) findViewById(tabId);
		tabIndicatorLayout.setVisibility(View.GONE);

		dynamicTab = new DynamicTabView(getActivity());
		tabIndicatorLayout.addView(dynamicTab);
	}

	/**
	 * <p>
	 * The error layout is called when device is offline
	 * </p>
	 */
	public void setErrorView() {
		offlineBody = (ErrorView) findViewById(R.id.eView);
		offlineBody.setVisibility(View.GONE);
		tvRetry = (Button) offlineBody.findViewById(R.id.tvButtonRetry);
	}

	public void setContentView() {
		setContentView(getResId(0));
	}

	/**
	 * Ends by showing the bar, so every screen starts in a loading state until a subclass
	 * dismisses it.
	 */
	public void setProgressBar() {
		pBarLayout = (LinearLayout) findViewById(R.id.pBar_layout);
		pBarLayout.setGravity(Gravity.CENTER_HORIZONTAL
				| Gravity.CENTER_VERTICAL);
		mPBarTextView = (TextView) pBarLayout.findViewById(R.id.pBar_text);
		mPBarTextView = CustomProgressBar.setCustomCentertedPBarText(
				mPBarTextView, getActivity());
		pBarLayout = (LinearLayout) CustomProgressBar.setBg(pBarLayout);
		showPBar();
	}

	/**
	 * Reuses in if it is already set. When an adMap extra exists, setAd runs only if the first two
	 * flags from getAdBooleans are true; any failure while reading it is swallowed and no ad is
	 * set.
	 */
	public void setMovFox() {
		if (in == null)
			in = getIntent();

		if (in.hasExtra("adMap")) {
			try {
				adMap = (HashMap<String, String>) in.getSerializableExtra("adMap");
				adBools = getAdBooleans(adMap);
				if (adBools[0] && adBools[1])
					setAd();
			} catch (Exception e) {
			}
		}
	}

	public boolean isSetNavigation() {
		return setNavigation;
	}

	public void setSetNavigation(boolean setNavigation) {
		this.setNavigation = setNavigation;
	}

	/**
	 * It configures common parameters
	 */
	public void setCommonParams() {
		mRootLayout = (RelativeLayout) findViewById(R.id.parent_layout);
	}

	/**
	 * It gets the configured app background image and displays it in app
	 */
	public void setAppBackgroung() {
		try {
			bgContainer = null;

			// suggerisce al GC di liberare immediatamente la memoria
			System.gc();

			// The view is looked up again on each call; if the main_bg setting or the view is
			// missing, the exception is swallowed and the layout's default stays.
			bgContainer = (MemCacheableImageView) findViewById(R.id.background_container);

			bgContainer.loadImage(IPConstants.app_settings.get("main_bg"),
					true, null);

			bgContainer.setScaleType(ImageView.ScaleType.CENTER_CROP);
		} catch (Exception e) {

		}

	}

	public void setAppView() {

		// setting varie componenti
		setContentView();
		setCommonParams();
		setProgressBar();
		setMovFox();
		setMainNavigationBar(headerId);

		if (setNavigation) {
			setNavigationButtons();
		}

		setErrorView();
		setBreadCrumb();
		setAppBackgroung();

		// The title_key extra is itself a settings key, and the title is the settings value under
		// that key. Without extras the lookup throws, and the title stays empty.
		String title = "";
		try {
			title = IPConstants.app_settings.get(getIntent().getExtras()
					.getString("title_key"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		int color = ColorParser
				.parseColor(IPConstants.app_settings
						.get("app_std_android_menu_tint_color"));

		// Only a present app_navbar_uses_logo equal to NO, ignoring case, shows the text title; a
		// missing key or any other value shows the logo.
		if (IPConstants.app_settings.containsKey("app_navbar_uses_logo")
				&& IPConstants.app_settings.get("app_navbar_uses_logo")
						.compareToIgnoreCase("NO") == 0)
			ableNavText(title, color);
		else
			disableNavText();

	}

	public void ableNavText(String text, int resColor) {
		TextView name = (TextView) header.findViewById(R.id.text_center);
		ImageView logoContainer = (ImageView) header
				.findViewById(R.id.logo_container);
		logoContainer.setVisibility(View.GONE);

		name.setVisibility(View.VISIBLE);
		name.setText(text);
		name.setTypeface(FontManager.getInstance(mContext).getFont(IPConstants.app_settings.get("app_std_navbar_title_font")));
		name.setTextColor(resColor);
	}

	/**
	 * Same as ableNavText but keeps the current typeface.
	 */
	public void ableNavTextColor(String text, int resColor) {
		TextView name = (TextView) header.findViewById(R.id.text_center);
		ImageView logoContainer = (ImageView) header
				.findViewById(R.id.logo_container);
		logoContainer.setVisibility(View.GONE);

		name.setVisibility(View.VISIBLE);
		name.setText(text);
		name.setTextColor(resColor);
	}

	public void disableNavText() {
		TextView name = (TextView) header.findViewById(R.id.text_center);
		ImageView logoContainer = (ImageView) header
				.findViewById(R.id.logo_container);
		logoContainer.setVisibility(View.VISIBLE);

		name.setVisibility(View.GONE);
	}

	/**
	 * A headerId of -1 skips the whole navbar setup, leaving header unset. Only
	 * NumberFormatException from parsing app_navbar_height is caught; it aborts the remaining
	 * steps, including inflating the header.
	 */
	public void setMainNavigationBar(int headerId) {
		try {

			if (headerId != -1) {

				// Content is placed below the header and above the ad area.
				params.addRule(RelativeLayout.BELOW, headerId);
				params.addRule(RelativeLayout.ABOVE, R.id.adsdkContent);

				// setting header container
				headerContainer = (LinearLayout) findViewById(headerId);

				// setto dimensioni avanzate navbar
				if (Integer.parseInt(IPConstants.app_settings.get("app_navbar_height")) > 44) {
					RelativeLayout.LayoutParams headerParams = (RelativeLayout.LayoutParams) headerContainer
							.getLayoutParams();
					headerParams.height = Math.round(Integer
							.parseInt(IPConstants.app_settings
									.get("app_navbar_height")) * (density + density / 2));
					headerContainer.setLayoutParams(headerParams);
				}

				// settings header view
				header = mLayoutInflater.inflate(R.layout.main_navbar, null);
				headerContainer.addView(header);

				final Drawable navbarBg;
				navbarBg = BitmapLoader.getImage(IPConstants.app_settings.get("app_std_navbar_image_bg"), getActivity());

				headerContainer.setBackgroundDrawable(navbarBg);

				tintColor = ColorParser
						.parseColor(IPConstants.app_settings
								.get("app_std_android_menu_tint_color"));

				// mappa config
				mappa = (AwesomeTextView) headerContainer
						.findViewById(R.id.tvbtn_mappa);
				mappa.setVisibility(View.INVISIBLE);

				// settings navbar logo image
				logoContainer = (ImageView) headerContainer
						.findViewById(R.id.logo_container);
				density = getDensity();
				Drawable logoImg = BitmapLoader.getImage(
						IPConstants.app_settings.get("app_logo"), getActivity());
				// On screens with density below 1, the logo width is fixed at round(90 + 90 ×
				// 0.321) = round(118.89) = 119 px, and its height wraps its content.
				if (density < 1) {
					RelativeLayout.LayoutParams logoViewLayout = (RelativeLayout.LayoutParams) logoContainer
							.getLayoutParams();
					logoViewLayout.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
					logoViewLayout.width = Math.round(90 + (90 * 0.321f));
					logoContainer.setLayoutParams(logoViewLayout);
				}
				// Only a value of yes, ignoring case, routes the logo through scaleLogo; a missing
				// key or any other value sets the drawable unchanged.
				if (IPConstants.app_settings.containsKey("scale_navbarlogo")) {
					if (IPConstants.app_settings.get("scale_navbarlogo")
							.equalsIgnoreCase("yes")) {
						scaleLogo(logoContainer, logoImg);
					} else {
						logoContainer.setImageDrawable(logoImg);
					}
				} else {
					logoContainer.setImageDrawable(logoImg);
				}

				sepColor = ColorParser
						.parseColor(IPConstants.app_settings
								.get("app_std_android_menu_separator_color"));

				// setting spinner view
				spinner = (AwesomeTextView) headerContainer
						.findViewById(R.id.tvspinner_filter);
				spinner.setVisibility(View.INVISIBLE);
				
				tutorial = (AwesomeTextView) headerContainer.findViewById(R.id.tutorialButton);
				tutorial.setIconColor(tintColor);

				tutorial.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent inte = new Intent(
								ZenteTixActivity.this.mContext,
								TutorialActivity.class);
						inte.putExtra(TutorialActivity.JSON_CONF_NAME,
								tutorial_json_name);
						startActivity(inte);
					}
				});
				// Reset first so a stale value is never reused. Missing extras throw and leave it
				// empty, while a missing key yields null; either way the button keeps its layout
				// visibility.
				tutorial_json_name = "";
				try {
					tutorial_json_name = getIntent().getExtras().getString(
							"tutorial_key");
				} catch (Exception e) {
				}
				
				if(tutorial_json_name != null && tutorial_json_name.length() > 0){
					setTutorialButtonVisibility(true);
				}

			}

		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	/**
	 * When online, it creates the GPSTracker once and reuses it, then opens the map with the
	 * current and destination coordinates. The single-top and clear-top flags bring back an
	 * existing map activity from the stack instead of stacking a new one. When offline, it records
	 * haveNet as false and shows a toast.
	 */
	public void onMapClicked(String mLat, String mLng) {
		if (haveNetConnection()) {
			haveNet = true;
			try {

				if (gps == null) {
					gps = new GPSTracker(getActivity());
				}
				// carica activity mappa con coordinate correnti e di destinazione
				Intent mapIntent = new Intent(getActivity(),
						LocationsOnMapActivity.class);
				mapIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				mapIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mapIntent.putExtra("CurLat", gps.getLatitude());
				mapIntent.putExtra("CurLng", gps.getLongitude());
				mapIntent.putExtra("det_lat", mLat);
				mapIntent.putExtra("det_lng", mLng);
				startActivity(mapIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			haveNet = false;
			showOfflineToast3();
		}
	}
	
	public void setTutorialButtonVisibility(boolean visible){
		int vis = visible?View.VISIBLE:View.GONE;
		tutorial.setVisibility(vis);
	}

}

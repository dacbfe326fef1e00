/*
 * Builds a left-side sliding menu, attaches it to an activity and keeps it in step with the user's
 * login state. One shared instance comes from getInstance. init inflates the menu layout, wires
 * the login, logout and row handlers, attaches the SlidingMenu and applies colors and images from
 * IPConstants.app_settings. showMenu refreshes the login-dependent views and the highlighted row
 * before opening. A row tap records its position, builds an intent through NavigationFactory and
 * hands both to the registered OnMenuListener, which decides how to navigate.
 */
package com.zentetix.framework;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.Session;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MIASlidingMenu {

	/**
	 * One instance is shared across every caller; views, handlers and session reads act on
	 * whichever activity last called getInstance.
	 */
	private static MIASlidingMenu instance = null;

	/**
	 * Creates the instance lazily on the first call and rebinds its activity on every call;
	 * menuHelper, adapter and the views are not reset, so a new activity still needs init.
	 */
	public static MIASlidingMenu getInstance(Activity activity) {
		if (instance == null) {
			instance = new MIASlidingMenu(activity);
		}
		instance.activity = activity;
		return instance;
	}

	private SlidingMenu menuHelper;
	private ListView menuLv;
	private SlidingMenuArrayAdapter adapter;
	/**
	 * Starts empty and is replaced on each init by the list NavigationFactory returns for the
	 * current activity.
	 */
	private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> controllers = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

	private RoundedImageView userImage;
	private LinearLayout logout_container;
	private MemCacheableImageView background;
	private LinearLayout infoWrapper;
	private LinearLayout loginWrapper;
	private Button login;
	private TextView name;
	private TextView surname;
	private RelativeLayout userProfile;
	private TextView logout;
	private String name_s;
	private String surname_s;
	private ImageManager imageManager = null;

	/**
	 * The callback receives the row view's tag, the row position and the intent built for that
	 * position; the menu closes only after it returns.
	 */
	public interface OnMenuListener {
		public void onMenuClickListener(String queryElement,
				int selectionPosition, Intent intent);
	}

	private OnMenuListener onMenuListener;
	private Activity activity;

	private MIASlidingMenu(Activity activity) {
		this.activity = activity;
	}

	private MIASlidingMenu(Activity activity, OnMenuListener onMenuListener) {
		this.activity = activity;
		this.onMenuListener = onMenuListener;
	}

	/**
	 * Must run after init has looked up the views, since it dereferences userProfile, menuLv,
	 * background and logout_container.
	 */
	private void setSettings() {
		userProfile.setBackgroundColor(ColorParser
				.parseColor(IPConstants.app_settings
						.get("app_std_side_menu_top_container_bg_color")));

		String alpha_s = IPConstants.app_settings
				.get("app_std_side_menu_left_color_alpha");
		float alpha = 0;
		// A missing or non-numeric alpha setting makes parseFloat throw; the exception is
		// swallowed and alpha stays 0.
		try {
			alpha = Float.parseFloat(alpha_s);
		} catch (Exception e) {

		}

		String menu_bg_color_s = IPConstants.app_settings
				.get("app_std_side_menu_left_bg_color");
		// The same alpha is later applied to the logout container, so both backgrounds share one
		// transparency.
		int menu_bg_color = ColorParser.parseColor(menu_bg_color_s, alpha);
		menuLv.setBackgroundColor(menu_bg_color);

		String divider_color_s = IPConstants.app_settings
				.get("app_std_android_menu_separator_color");
		int divider_color = ColorParser.parseColor(divider_color_s);
		menuLv.setDivider(new ColorDrawable(divider_color));

		background.loadImage(IPConstants.app_settings
				.get("app_std_side_menu_bg_image"), true, null);

		logout_container.setBackgroundColor(ColorParser
				.parseColor(IPConstants.app_settings
						.get("app_std_side_menu_bottom_container_bg_color"),
						alpha));
	}

	/**
	 * The whole body is guarded: on any exception it logs and stops partway, possibly before
	 * menuHelper is created, in which case showMenu and closeMenu throw. imageManager and adapter
	 * are built only on the first successful pass; each later call inflates a new layout and
	 * attaches a new SlidingMenu.
	 */
	public void init() {

		try {

			if (imageManager == null) {
				imageManager = new ImageManager(activity);
			}

			controllers = NavigationFactory.getControllers(activity);

			// menuHelper is passed only as the parent for layout parameters, with attachToRoot
			// false; on the first init it is still null here.
			View layout = activity.getLayoutInflater().inflate(
					R.layout.menu_layout, menuHelper, false);

			logout_container = (LinearLayout) layout
					.findViewById(R.id.logout_container);

			background = (MemCacheableImageView) layout
					.findViewById(R.id.background);

			infoWrapper = (LinearLayout) layout.findViewById(R.id.infoWrapper);
			loginWrapper = (LinearLayout) layout
					.findViewById(R.id.loginWrapper);

			userImage = (RoundedImageView) layout.findViewById(R.id.userImage);

			login = (Button) layout.findViewById(R.id.login);
			login.setBackgroundDrawable(StyleJSONParser
					.getButtonStyle(IPConstants.app_settings
							.get("app_std_side_menu_custom_login_button")));
			login.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent inte = new Intent(activity, LoginViewActivity.class);
					activity.startActivity(inte);
					closeMenu();
				}
			});
			name = (TextView) layout.findViewById(R.id.name);
			surname = (TextView) layout.findViewById(R.id.surname);
			userProfile = (RelativeLayout) layout
					.findViewById(R.id.userProfile);

			logout = (TextView) layout.findViewById(R.id.logout);
			logout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					doLogout();
				}
			});

			menuLv = (ListView) layout.findViewById(R.id.menuItems);

			// The adapter is built once, with the controllers list and selection of that call;
			// later init calls attach the same adapter to the new ListView.
			if (adapter == null) {
				adapter = new SlidingMenuArrayAdapter(activity,
						R.layout.sliding_menu_row, controllers, "adv_settings",
						selected_position);
			}

			menuLv.setAdapter(adapter);
			menuLv.setDividerHeight(1);
			menuLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					String activityName = (String) view
							.getTag(R.id.uniqueid);
					// Stored even when no listener is registered, so the next showMenu highlights
					// this row.
					selected_position = position;
					/**
					 * Adding listener to allow activity to change to selected
					 * activity
					 */
					if (onMenuListener != null) {

						Intent intent = NavigationFactory.getIntent(activity,
								position);
						onMenuListener.onMenuClickListener(activityName,
								position, intent);
						closeMenu();
					}

				}
			});

			/**
			 * 
			 * Menu configuration
			 */
			menuHelper = new SlidingMenu(activity);
			// The menu slides in from the left, opens only by dragging from the screen margin, and
			// leaves 100 px of content visible when open.
			menuHelper.setMode(SlidingMenu.LEFT);
			menuHelper
					.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
			menuHelper.setShadowDrawable(android.R.color.black);
			menuHelper.setBehindOffset(100);
			menuHelper.setFadeDegree(0.4f);
			menuHelper.setMenu(layout);
			menuHelper.attachToActivity(activity, SlidingMenu.SLIDING_CONTENT);

			// Settings are applied only after the menu is attached, because they style views found
			// above.
			setSettings();

			if (isUserLogged()) {
				updateLoginUI();
			} else {
				updateLogoutUI();
			}

		} catch (Exception e) {
			Logger.logD(MIASlidingMenu.class.getSimpleName(), e);
		}
	}

	/**
	 * Reads the names from the session on the calling thread, then updates the views on the UI
	 * thread. The avatar shows the placeholder image first and is replaced only when a non-empty
	 * image URL is stored.
	 */
	private void setUserInfo() {

		name_s = SessionProvider.sessionManager(activity).get(
				UserData.KEY_USER_FIRST_NAME);
		surname_s = SessionProvider.sessionManager(activity).get(
				UserData.KEY_USER_SURNAME);
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				ImageManager im = new ImageManager(activity);
				Bitmap placeholder = im.getImageFromLocal(IPConstants.app_settings.get("app_std_side_menu_placeholder_image_user_login"));
				userImage.setImageBitmap(placeholder);

				String img_url = UserData.getInstance(activity).getUserData(
						UserData.KEY_USER_FB_IMG_URL);

				Logger.logD(MIASlidingMenu.class.getSimpleName(),
						"img_url : " + img_url);
				if (img_url != null && img_url.length() > 0) {
					userImage.loadImage(img_url, true);
				}

				// Text is written only when the field is empty, so a name already shown is kept
				// until init inflates fresh views.
				if ((name != null && name.getText() == null)
						|| name.getText().toString() == null
						|| name.getText().toString().length() == 0) {
					name.setText(name_s);
				}
				if ((surname != null && surname.getText() == null)
						|| surname.getText().toString() == null
						|| surname.getText().toString().length() == 0) {
					surname.setText(surname_s);
				}
			}
		});

	}

	/**
	 * Closes an open active Facebook session and clears its token, resets insideTabGroup, logs out
	 * through SessionProvider, then sets the same view state as updateLogoutUI. The menu stays
	 * open.
	 */
	private void doLogout() {

		Session session = Session.getActiveSession();
		if (session != null) {
			Session.insideTabGroup = false;
			if (!session.isClosed()) {
				session.closeAndClearTokenInformation();
			}
		}
		SessionProvider.logout(activity);

		infoWrapper.setVisibility(View.GONE);
		loginWrapper.setVisibility(View.VISIBLE);
		userImage.setVisibility(View.GONE);
		logout.setVisibility(View.INVISIBLE);
	}

	private boolean isUserLogged() {
		return SessionProvider.haveLoginToken(activity);
	}

	/**
	 * Last tapped row. It starts at 0 and is pushed into the adapter both when the adapter is
	 * built and on every showMenu.
	 */
	private int selected_position = 0;

	/**
	 * The order matters: login state and user info are refreshed, then the adapter learns the
	 * selection and redraws, and only then does the menu open.
	 */
	public void showMenu() {

		if (menuHelper == null) {
			throw new RuntimeException("init() method must be called for first");
		}
		if (isUserLogged()) {
			setUserInfo();
			updateLoginUI();
		} else {
			updateLogoutUI();
		}
		adapter.setSelected_position(selected_position);
		adapter.notifyDataSetChanged();
		menuHelper.showMenu();
	}

	/**
	 * Mirrors updateLogoutUI. The logout label switches between VISIBLE and INVISIBLE rather than
	 * GONE, so it keeps its space in the layout.
	 */
	private void updateLoginUI() {
		infoWrapper.setVisibility(View.VISIBLE);
		loginWrapper.setVisibility(View.GONE);
		userImage.setVisibility(View.VISIBLE);
		logout.setVisibility(View.VISIBLE);
	}

	private void updateLogoutUI() {
		infoWrapper.setVisibility(View.GONE);
		loginWrapper.setVisibility(View.VISIBLE);
		userImage.setVisibility(View.GONE);
		logout.setVisibility(View.INVISIBLE);
	}

	public void closeMenu() {
		if (menuHelper == null) {
			throw new RuntimeException("init() method must be called for first");
		}
		menuHelper.showContent();
	}

	/**
	 * Returns false before init instead of throwing like showMenu and closeMenu.
	 */
	public boolean isVisible() {
		return menuHelper != null ? menuHelper.isMenuShowing() : false;
	}

	public void setOnMenuListener(OnMenuListener onMenuListener) {
		this.onMenuListener = onMenuListener;
	}

}

/*
 * Keeps process-wide navigation state in static collections and starts activities from a service
 * context. history holds the registered activities in order, and its last element is taken as the
 * visible one, which showActionDialog and launchExternalUrlFromService use as their host. push
 * queues intents built from controller names until showPushFromStack starts them. levelStack maps
 * simple class names to activities so they can be finished by name or all at once. Several launch
 * methods then check the has_login extra and open LoginViewActivity when no login token is stored.
 */
package com.zentetix.framework;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;

import com.google.gson.internal.LinkedTreeMap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

public class UIService extends Service
{

	/**
	 * The field is static, so the whole process shares it, not each service instance.
	 */
	private static Stack<Activity> history = new Stack<Activity>();

	// **** stack of intents to launch later ****//
	private static Stack<Intent> push = new Stack<Intent>();

	// **** activities keyed by their simple class name ****//
	private static HashMap<String, Activity> levelStack = new HashMap<String, Activity>();

	/**
	 * getService hands same-process clients this very instance, so they call its methods directly.
	 */
	public class LocalUIServiceBinder extends Binder
	{
		UIService getService()
		{
			return UIService.this;
		}
	}

	// This is the object that receives interactions from clients.
	private final IBinder mBinder = new LocalUIServiceBinder();

	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}

	public void launchExternalUrl(String url)
	{
		Intent inte = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NEW_TASK is needed to start an activity from a service context.
		inte.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(inte);
	}

	public static boolean showActionDialog(final String message, final String value, final String animation_tmpl, final String ui_tmpl)
	{
		// Uses the most recently registered activity; when none is registered, nothing is shown
		// and false is returned.
		final Activity lastActivity = getVisibleActivity();

		if (lastActivity == null)
		{
			return false;
		}

		// The dialog is built on that activity's UI thread, and true is returned as soon as the
		// work is posted, before the dialog shows.
		lastActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				AchievementDialog achievementDialog = new AchievementDialog(lastActivity, R.style.Theme_CustomDialog);
				achievementDialog.setAnimation_tmpl(animation_tmpl);
				achievementDialog.setMsg(message);
				achievementDialog.setUi_tmpl(ui_tmpl);
				achievementDialog.setVal(value);
				achievementDialog.show();
			}
		});
		return true;
	}

	public static void clearLevelStack()
	{
		if (levelStack == null || levelStack.size() <= 0)
			return;

		Iterator<Map.Entry<String, Activity>> iterator = levelStack.entrySet().iterator();

		while (iterator.hasNext())
		{
			Map.Entry<String, Activity> item = iterator.next();

			item.getValue().finish();
		}

		levelStack.clear();
	}

	public static void finishAndRemoveFromLevelStack(String class_name)
	{
		if (levelStack == null || levelStack.size() <= 0)
			return;

		Iterator<Map.Entry<String, Activity>> iterator = levelStack.entrySet().iterator();

		while (iterator.hasNext())
		{
			Map.Entry<String, Activity> item = iterator.next();

			// Keys are matched ignoring case, and removal goes through the iterator so the map can
			// change during the loop.
			if (item.getKey().compareToIgnoreCase(class_name) == 0)
			{
				item.getValue().finish();
				iterator.remove();
			}

		}

	}

	public static boolean launchExternalUrlFromService(HashMap<String, Object> action)
	{
		String url = "";

		try
		{
			// Expects action's args entry to be a Gson LinkedTreeMap holding target_url. A missing
			// args entry or a wrong type throws and leaves url empty, a missing key makes url
			// null, and both cases return false below.
			url = (String) ((LinkedTreeMap<String, Object>) action.get("args")).get("target_url");
		}
		catch (Exception e)
		{
		}

		Logger.logD(UIService.class.getSimpleName(), "ExternalUrl : " + url);
		if (url == null || url.length() == 0)
			return false;

		Activity visibleActivity = getVisibleActivity();
		if (visibleActivity == null)
			return false;

		Intent inte = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		inte.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		visibleActivity.startActivity(inte);
		return true;
	}

	public void launchActivity(Intent inte)
	{
		// setFlags replaces the caller's flags with NEW_TASK alone. The login screen is started
		// after the target when the intent asks for login and no token is stored.
		inte.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(inte);
		if (isLoginNeeded(inte))
			launchLoginActivity(false);
	}

	public void launchActivityClearTop(Intent inte)
	{
		// The size is read before starting, so only the activities registered up to now are
		// finished, oldest first, before history is emptied.
		int lastSize = history.size();

		inte.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		inte.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		inte.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		startActivity(inte);

		if (isLoginNeeded(inte))
			launchLoginActivity(false);

		for (int i = 0; i < lastSize; i++)
		{
			Activity activity = history.get(i);
			activity.finish();

		}
		history.clear();
	}

	public static Activity getVisibleActivity()
	{
		if (history == null || history.size() <= 0)
			return null;

		Activity lastActivity = history.get(history.size() - 1);
		return lastActivity;
	}

	public void checkStartLogin()
	{
		// Login at startup applies only when this setting equals yes in any letter case, and then
		// it opens login with back disabled if the session has no token.
		String login_at_startup = IPConstants.app_settings.get("app_std_require_login_at_startup");
		if (login_at_startup == null || login_at_startup.compareToIgnoreCase("yes") != 0)
			return;

		String token = SessionProvider.sessionManager(this).get(UserData.KEY_TOKEN);
		if (token == null || token.length() == 0)
			launchLoginActivity(true);
	}

	public static void addPushToStack(Context context, String controller, HashMap<String, String> intentValues)
	{
		Class controllerClass = null;
		// **** activity controller ****//
		try
		{
			String activityPath = ClassUtils.getActivityPath(controller);
			// On a lookup failure the error is logged and controllerClass stays null, but the
			// intent is still built and queued.
			controllerClass = Class.forName(activityPath);
		}
		catch (ClassNotFoundException e1)
		{
			Logger.logD(UIService.class.getSimpleName(), e1);
		}
		// **** end activity controller ****//

		Intent detail = new Intent(context, controllerClass);

		if (intentValues != null && intentValues.size() > 0)
		{
			Iterator<Map.Entry<String, String>> iterator = intentValues.entrySet().iterator();
			while (iterator.hasNext())
			{
				Map.Entry<String, String> next = iterator.next();
				String key = next.getKey();
				String value = next.getValue();

				detail.putExtra(key, value);

			}
		}

		addPushIntent(detail);
	}

	public void showPushFromStack()
	{
		// Index 0 is the oldest pushed intent, so queued intents start in the order they were
		// added, each through launchActivity with its login check, and the queue is cleared
		// afterwards.
		for (int i = 0; i < push.size(); i++)
		{
			Intent intent = push.get(i);

			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// **** check if login is needed ****//
			launchActivity(intent);
		}

		push.clear();
	}

	public void launchLoginIfNeeded(Intent intent)
	{
		if (isLoginNeeded(intent))
			launchLoginActivity(false);
	}

	public void launchLoginActivity(boolean backDisabled)
	{
		if (!SessionProvider.haveLoginToken(this))
		{
			Intent loginIntent = new Intent(this.getApplicationContext(), LoginViewActivity.class);
			// The backDisabled extra is added only when true. Nothing starts at all when a login
			// token already exists.
			if (backDisabled)
				loginIntent.putExtra("backDisabled", backDisabled);

			loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			this.startActivity(loginIntent);
		}
	}

	private boolean isLoginNeeded(Intent inte)
	{
		if (inte != null && inte.getExtras() != null)
		{
			// Login is needed only when has_login equals YES, ignoring case, and SessionProvider
			// reports no token; intents without extras never need it.
			String string = inte.getExtras().getString("has_login");

			if (string != null && string.compareToIgnoreCase("YES") == 0)
			{
				if (!SessionProvider.haveLoginToken(this))
				{
					return true;
				}
			}
		}

		return false;
	}

	public void launchNavigationActivity(String nav_type)
	{
		Intent intent = null;
		String packagename = NavigationHelper.getNavActivity(this);
		if (packagename.length() > 0)
		{
			try
			{
				intent = new Intent(this.getApplicationContext(), Class.forName(packagename));
			}
			catch (ClassNotFoundException e)
			{
				e.printStackTrace();
			}
		}

		if (intent != null)
		{
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.startActivity(intent);
		}
		else
		{
			try
			{
				// The exception is thrown and caught here only to print a stack trace, so callers
				// get no error and no activity starts.
				throw new Exception("Check navigation controller name. Controller name " + nav_type + " unknown");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	// ************************************************
	// FUNCTIONS FOR HISTORY AND REGISTER ACTIVITY
	// ************************************************
	public static void registerActivity(Activity activity)
	{
		// Splash and sliding-navigation activities, compared by simple class name, never enter
		// history and so never count as the visible activity.
		if (activity != null && activity.getClass().getSimpleName().compareTo(AppSplashActivity.class.getSimpleName()) != 0
				&& activity.getClass().getSimpleName().compareTo(SlidingNavigationActivity.class.getSimpleName()) != 0)
			history.push(activity);
	}

	public static void addPushIntent(Intent intent)
	{
		push.push(intent);
	}

	public static void unregisterActivity(Activity activity)
	{
		history.removeElement(activity);
	}

	public static int getHistoryStackSize()
	{
		return history.size();
	}

	public static void addActivityToLevelStack(Activity activityName)
	{
		try
		{
			// A second activity of the same class replaces the first entry without finishing it,
			// and a null argument throws here and is ignored.
			levelStack.put(activityName.getClass().getSimpleName(), activityName);
		}
		catch (Exception e)
		{
		}
	}

	public static void removeActivityToLevelStack(String activityName)
	{
		// The key must be the simple class name, matched case-sensitively here, unlike in
		// finishAndRemoveFromLevelStack.
		levelStack.remove(activityName);
	}

	public static int getActivityToLevelStackSize()
	{
		return levelStack.size();
	}
	// ************************************************
	// END FUNCTIONS FOR HISTORY AND REGISTER ACTIVITY
	// ************************************************

}

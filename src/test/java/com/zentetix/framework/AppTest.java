package com.zentetix.framework;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.util.ReflectionHelpers;

import stubs.host.ContentServer;
import stubs.host.Host;

/**
 * Runs the app as a user does: the content server's stand-in answers, the host launches the
 * manifest's launcher activity and the test taps through.
 */
@RunWith(AppTest.Runner.class)
public abstract class AppTest {

	/**
	 * Loads the HTTP client's classes as they are: the few legacy org.apache.http classes of
	 * android-all would hide the client's own (HTTPS through DefaultHttpClient then fails).
	 */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
					.doNotAcquirePackage("org.apache.http.").build();
		}
	}

	protected ContentServer server;
	protected Host host;

	@Before
	public void serve() throws Exception {
		// each test starts on a new install: no file or singleton keeps the last test's database or preferences
		for (Class<?> type : new Class<?>[] { SQLiteHelper.class, SettingsManager.class, AppPreference.class, UserData.class,
				MIAUserSessionManager.class, PathManager.class, DbManager.class })
			for (java.lang.reflect.Field field : type.getDeclaredFields())
				if (field.getType() == type && java.lang.reflect.Modifier.isStatic(field.getModifiers()))
					ReflectionHelpers.setStaticField(field, null);
		org.apache.commons.io.FileUtils.deleteDirectory(RuntimeEnvironment.getApplication().getFilesDir());
		server = ContentServer.start();
		host = new Host();
	}

	@After
	public void stopServing() {
		server.stop();
	}

	/** Launches the app and waits out the splash; returns the navigation root. */
	protected Activity startApp() {
		host.launch();
		host.settle();
		host.advance(2000);
		return host.current();
	}

	/** Launches the app that asks for a login at startup and logs in as that user; returns the navigation root. */
	protected Activity startAppAs(String username, String password) {
		server.setSetting("app_std_require_login_at_startup", "yes");
		startApp();
		login(username, password);
		return host.current();
	}

	/** Taps the tab with that title on the tab bar; returns its section. */
	protected Activity tab(Activity tabBar, String title) {
		TabHost tabs = (TabHost) tabBar.findViewById(android.R.id.tabhost);
		for (int i = 0; i < tabs.getTabWidget().getTabCount(); i++) {
			if (Host.texts(tabs.getTabWidget().getChildTabViewAt(i)).contains(title)) {
				click(tabs.getTabWidget().getChildTabViewAt(i));
				return ((ActivityGroup) tabBar).getLocalActivityManager().getCurrentActivity();
			}
		}
		throw new AssertionError("no tab " + title);
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Fills the login form in front (LoginViewActivity or In4YouLoginActivity) and taps Login. */
	protected void login(String username, String password) {
		Activity form = host.current();
		type(form, R.id.login_username, username);
		type(form, R.id.login_password, password);
		click(form.findViewById(R.id.login_button));
	}

	protected void click(View view) {
		view.performClick();
		host.settle();
	}

	protected void clickRow(ListView list, String text) {
		shadowOf(list).clickFirstItemContainingText(text);
		host.settle();
	}

	/** The first shown view under root whose text is the given one, or null. */
	protected static TextView withText(View root, String text) {
		if (root.isShown() && root instanceof TextView && text.equals(String.valueOf(((TextView) root).getText())))
			return (TextView) root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView found = withText(((ViewGroup) root).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** How many of the stored controllers are visible and active: the sections a root shows. */
	protected static int shownSections() {
		Cursor controllers = SQLiteHelper.getInstance(RuntimeEnvironment.getApplication()).getControllers(true, true);
		int count = controllers.getCount();
		controllers.close();
		return count;
	}

	protected static View decor(Activity activity) {
		return activity.getWindow().getDecorView();
	}
}

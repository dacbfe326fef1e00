package com.zentetix.framework;

import static stubs.host.Host.texts;


import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowDialog;

/**
 * Helpers of the account, login, Facebook registration and share tests. Each test is a
 * class of its own: the app keeps its session and settings in statics, as in one process.
 */
@RunWith(AccountTestBase.Runner.class)
public abstract class AccountTestBase extends AppTest {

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

	protected static String dialogTexts() {
		return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString();
	}

	protected String pref(String key) {
		return AppPreference.getInstance(host.app).getString(key);
	}
}

package com.zentetix.framework;

import static stubs.host.Host.texts;

import org.robolectric.shadows.ShadowDialog;

/**
 * Helpers of the account, login, Facebook registration and share tests. Each test is a
 * class of its own: the app keeps its session and settings in statics, as in one process.
 */
public abstract class AccountTestBase extends AppTest {

	protected static String dialogTexts() {
		return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString();
	}

	protected String pref(String key) {
		return AppPreference.getInstance(host.app).getString(key);
	}
}

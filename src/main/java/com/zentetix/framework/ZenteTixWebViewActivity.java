/*
 * Shows the app_std_credits_page_url page in a WebView with JavaScript on and wide-viewport
 * scaling. The inherited retry button reloads the page. WebClient hides the progress bar and,
 * using haveNet, passes "nonet" or "nodata" to handleExceptions. onStart and onStop open and close
 * an analytics session.
 */
package com.zentetix.framework;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.flurry.android.FlurryAgent;

public class ZenteTixWebViewActivity extends ZenteTixActivity {

	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view_layout, R.id.web_view_layout);
		// Runs after super.onCreate, so tvRetry, offlineBody and pBarLayout already exist from
		// setAppView.
		onCreateContentView();
	}

	@Override
	public void onCreateContentView() {
		tvRetry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateUI();
			}
		});

		webView = (WebView) findViewById(R.id.web_view);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webView.setWebViewClient(new WebClient());

		// Without this setting nothing loads, and the progress bar shown by setProgressBar stays
		// up.
		if (IPConstants.app_settings.containsKey("app_std_credits_page_url")) {
			webView.loadUrl(IPConstants.app_settings
					.get("app_std_credits_page_url"));
		}

	}

	/**
	 * Shows the progress bar again before reloading; the WebClient callbacks hide it.
	 */
	private void updateUI() {
		showDialog();
		if (webView != null && IPConstants.app_settings.containsKey("app_std_credits_page_url")) {
			webView.loadUrl(IPConstants.app_settings.get("app_std_credits_page_url"));
		}
	}

	private void showDialog() {
		showPBar();
	}

	private void dissmissDialog() {
		dismissPBar();
	}

	private class WebClient extends WebViewClient {

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			dissmissDialog();
			if (!haveNet) {
				handleExceptions(webView, offlineBody, pBarLayout, "nonet");
			} else {
				handleExceptions(webView, offlineBody, pBarLayout, "nodata");
			}
		}

		@Override
		public void onPageFinished(WebView webview, String url) {
			super.onPageFinished(webview, url);
			Log("WEB VIEW LOADED");
			// Even after a load finishes, a false haveNet still switches to the offline view.
			if (!haveNet)
				handleExceptions(webView, offlineBody, pBarLayout, "nonet");
			dissmissDialog();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String urlConection) {
			Log("URL CON: " + urlConection);
			// Returning false lets the WebView follow every link itself, so navigation stays
			// inside this screen.
			return false;
		}

	}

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

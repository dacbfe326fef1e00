package com.zentetix.framework;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Web view for the HTML "text" of the detail screens: transparent over the box, the HTML is shown
 * in the app's text colour (app_std_text_color) and size (app_std_text_box_size), and a tapped
 * link opens in the browser instead of inside the box.
 */
public class MIAWebView extends WebView {

	public MIAWebView(Context context) {
		super(context);
		init();
	}

	public MIAWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setBackgroundColor(Color.TRANSPARENT);
		setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				try {
					Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.urlBuilder(url)));
					browser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getContext().startActivity(browser);
				} catch (Exception e) {
					Logger.logD(MIAWebView.class.getSimpleName(), e);
				}
				return true;
			}
		});
	}

	/**
	 * Loads the HTML fragment inside a page whose body has the app's text style.
	 */
	@Override
	public void loadData(String data, String mimeType, String encoding) {
		super.loadData(wrap(data == null ? "" : data), mimeType, encoding);
	}

	private String wrap(String html) {
		StringBuilder style = new StringBuilder("margin:0;padding:0;");
		String color = IPConstants.app_settings == null ? null : IPConstants.app_settings.get("app_std_text_color");
		if (Utils.isNotEmpty(color) && !color.equalsIgnoreCase("clear")) {
			int c = ColorParser.parseColor(color);
			style.append("color:rgb(").append(Color.red(c)).append(',').append(Color.green(c)).append(',').append(Color.blue(c)).append(");");
		}
		String size = IPConstants.app_settings == null ? null : IPConstants.app_settings.get("app_std_text_box_size");
		if (Utils.isNotEmpty(size))
			style.append("font-size:").append(size.trim()).append("px;");
		return "<html><head><meta charset=\"utf-8\"></head><body style=\"" + style + "\">" + html + "</body></html>";
	}
}

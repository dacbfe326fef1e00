/*
 * Builds its layout in code: a web view takes all spare height above a row of two equal-width
 * buttons. The page is loaded only when show runs, so setUrl has to be called before show; a null
 * or empty url leaves the view blank. Each button dismisses the dialog before calling the
 * listener, which may be absent.
 */
package com.zentetix.framework;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Dialog showing the terms page at the given url, with a close and an accept button. Either button
 * dismisses the dialog and tells the listener which one was pressed.
 */
public class MIATermsAndConditionsDialog extends Dialog {

	private String url;
	private OnStateListener onStateListener;
	private WebView webView;

	public interface OnStateListener {
		void onClose();
		void onAccept();
	}

	public MIATermsAndConditionsDialog(Context context) {
		super(context);
		setTitle(R.string.terms_title);

		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);

		webView = new WebView(context);
		// A plain WebViewClient keeps tapped links loading inside this view instead of handing
		// them to a browser.
		webView.setWebViewClient(new WebViewClient());
		// Height 0 with weight 1 lets the page fill whatever the button row leaves, so the buttons
		// stay on screen.
		content.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		LinearLayout buttons = new LinearLayout(context);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		Button close = new Button(context);
		close.setText(R.string.close);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				// The listener is optional; without one the button only closes the dialog.
				if (onStateListener != null)
					onStateListener.onClose();
			}
		});
		Button accept = new Button(context);
		accept.setText(R.string.terms_accept);
		accept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (onStateListener != null)
					onStateListener.onAccept();
			}
		});
		// Zero width with equal weights splits the row evenly between the two buttons.
		buttons.addView(close, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(accept, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		content.addView(buttons);

		setContentView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setOnStateListener(OnStateListener onStateListener) {
		this.onStateListener = onStateListener;
	}

	/** Loads the terms page and shows the dialog. */
	@Override
	public void show() {
		if (url != null && url.length() > 0)
			webView.loadUrl(url);
		super.show();
	}
}

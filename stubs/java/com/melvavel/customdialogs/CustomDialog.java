/*
 * Stand-in for the customdialogs library's CustomDialog: the app's alert dialog, with a Builder
 * for title, message, icon and positive/negative buttons. Its views are built in code; the
 * library's R (frozen ids no resource backs) is not used. The views carry the framework ids
 * android.R.id.icon, title, message, button1 (positive) and button2 (negative).
 */
package com.melvavel.customdialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The Builder only stores what it is given, and create() turns that into one vertical layout: an
 * icon-and-title row if either was set, then the message, then a row of equal-width buttons with
 * the negative one before the positive one, all sized in dp rounded to whole pixels. Each button
 * passes the dialog and its DialogInterface constant to its listener, then dismisses the dialog.
 * The window has no title bar, so the title appears only inside this layout.
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	public static class Builder {

		private final Context mContext;
		private CharSequence mTitle;
		private CharSequence mMessage;
		private int mIconId;
		private CharSequence mPositiveText;
		private CharSequence mNegativeText;
		private DialogInterface.OnClickListener mPositiveListener;
		private DialogInterface.OnClickListener mNegativeListener;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder setTitle(int titleId) {
			mTitle = mContext.getText(titleId);
			return this;
		}

		public Builder setTitle(String title) {
			mTitle = title;
			return this;
		}

		public Builder setMessage(int messageId) {
			mMessage = mContext.getText(messageId);
			return this;
		}

		public Builder setMessage(String message) {
			mMessage = message;
			return this;
		}

		public Builder setIcon(int iconId) {
			mIconId = iconId;
			return this;
		}

		public Builder setPositiveButton(int textId,
				DialogInterface.OnClickListener listener) {
			mPositiveText = mContext.getText(textId);
			mPositiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(int textId,
				DialogInterface.OnClickListener listener) {
			mNegativeText = mContext.getText(textId);
			mNegativeListener = listener;
			return this;
		}

		/** Builds the dialog from what was set; parts that were not set are left out. */
		public CustomDialog create() {
			final CustomDialog dialog = new CustomDialog(mContext);
			int pad = dp(16);

			LinearLayout root = new LinearLayout(mContext);
			root.setOrientation(LinearLayout.VERTICAL);
			root.setPadding(pad, pad, pad, pad);

			if (mTitle != null || mIconId != 0) {
				LinearLayout top = new LinearLayout(mContext);
				top.setOrientation(LinearLayout.HORIZONTAL);
				top.setGravity(Gravity.CENTER_VERTICAL);
				if (mIconId != 0) {
					ImageView icon = new ImageView(mContext);
					icon.setId(android.R.id.icon);
					icon.setImageResource(mIconId);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							dp(32), dp(32));
					lp.rightMargin = dp(8);
					top.addView(icon, lp);
				}
				if (mTitle != null) {
					TextView title = new TextView(mContext);
					title.setId(android.R.id.title);
					title.setText(mTitle);
					title.setTextSize(20);
					top.addView(title);
				}
				root.addView(top);
			}

			if (mMessage != null) {
				TextView message = new TextView(mContext);
				message.setId(android.R.id.message);
				message.setText(mMessage);
				message.setTextSize(16);
				message.setPadding(0, pad, 0, pad);
				root.addView(message);
			}

			LinearLayout buttons = new LinearLayout(mContext);
			buttons.setOrientation(LinearLayout.HORIZONTAL);
			if (mNegativeText != null) {
				buttons.addView(makeButton(dialog, android.R.id.button2,
						mNegativeText, mNegativeListener,
						DialogInterface.BUTTON_NEGATIVE), buttonParams());
			}
			if (mPositiveText != null) {
				buttons.addView(makeButton(dialog, android.R.id.button1,
						mPositiveText, mPositiveListener,
						DialogInterface.BUTTON_POSITIVE), buttonParams());
			}
			if (buttons.getChildCount() > 0) {
				root.addView(buttons);
			}

			dialog.setContentView(root, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			return dialog;
		}

		/** Creates the dialog and shows it. */
		public CustomDialog show() {
			CustomDialog dialog = create();
			dialog.show();
			return dialog;
		}

		/** A button that hands the dialog to the listener (if any), then dismisses it. */
		private Button makeButton(final CustomDialog dialog, int id,
				CharSequence text, final DialogInterface.OnClickListener listener,
				final int which) {
			Button button = new Button(mContext);
			button.setId(id);
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onClick(dialog, which);
					}
					dialog.dismiss();
				}
			});
			return button;
		}

		private LinearLayout.LayoutParams buttonParams() {
			return new LinearLayout.LayoutParams(0,
					ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
		}

		private int dp(int value) {
			return (int) (value * mContext.getResources().getDisplayMetrics().density + 0.5f);
		}
	}
}

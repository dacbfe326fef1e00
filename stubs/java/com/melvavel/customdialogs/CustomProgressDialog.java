/*
 * Stand-in for the customdialogs library's CustomProgressDialog: the app's progress dialog (a
 * platform ProgressDialog in the theme given) that also takes its message as a string resource.
 */
package com.melvavel.customdialogs;

import android.app.ProgressDialog;
import android.content.Context;

public class CustomProgressDialog extends ProgressDialog {

	public CustomProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	/** Sets the message from a string resource. */
	public void setMessage(int messageId) {
		setMessage(getContext().getText(messageId));
	}
}

package com.zentetix.framework;

import android.app.Activity;
import android.content.Context;
import android.view.View;

/**
 * A screen whose form is built from a definition the server sends.
 */
public interface IDynamicForm {

	/** Makes a touch outside the form's text fields under view hide the soft keyboard. */
	void setupUI(View view, Activity activity);

	/** Tells the user the form was accepted, with the server's message. */
	void showSuccessMessage(Context context, String feedbackMessage);

	/** Tells the user the form was refused, with the server's message. */
	void showFailureAlert(Context context, String feedbackMessage);
}

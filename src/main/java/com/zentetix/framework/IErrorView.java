package com.zentetix.framework;

import android.view.View;

/**
 * A screen that shows an error view in place of its content.
 */
public interface IErrorView {

	/** Shows eView with the image of errorType and hides the progress bar pBar. */
	void handleExceptions(View eView, View pBar, String errorType);
}

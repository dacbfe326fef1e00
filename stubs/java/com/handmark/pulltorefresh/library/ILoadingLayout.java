/*
 * Stand-in for Android-PullToRefresh's ILoadingLayout: the pull header's labels as callers set
 * them.
 */
package com.handmark.pulltorefresh.library;

public interface ILoadingLayout {

	/** Shows the given text under the header's label (e.g. the time of the last update). */
	public void setLastUpdatedLabel(CharSequence label);
}

package com.zentetix.framework;

import android.view.View;

/**
 * A list whose rows are grouped under section headers.
 */
public interface ISectionedList {

	/** The header view shown above the rows of a section. */
	View getSectionHeaderView(String title);

	/** The layout of a section header row. */
	int getHeaderRowLayout();
}

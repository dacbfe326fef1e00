package com.zentetix.framework;

/**
 * A custom widget that builds its views (inflates, finds and styles them) in init(), called from
 * its constructors.
 */
public interface IWidget {

	void init();
}

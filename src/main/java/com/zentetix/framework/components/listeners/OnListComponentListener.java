package com.zentetix.framework.components.listeners;

/**
 * Pull gestures of a list: past its start (up) or past its end (down).
 */
public interface OnListComponentListener {

	void onPtrActionUp();
	void onPtrActionDown();
}

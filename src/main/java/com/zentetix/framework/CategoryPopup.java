package com.zentetix.framework;

import android.widget.PopupWindow;

/**
 * Category filter popup of the list screens. So far only its type is used
 * (ZenteTixListActivity.window).
 */
public class CategoryPopup extends PopupWindow {
}

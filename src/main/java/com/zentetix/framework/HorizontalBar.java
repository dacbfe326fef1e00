package com.zentetix.framework;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A 1 dp horizontal line across its LinearLayout parent, separating link rows (CreditsActivity).
 * Its colour is app_std_box_border_color, light grey when that is absent; "clear" leaves it
 * transparent.
 */
public class HorizontalBar extends View {

	public HorizontalBar(Context context) {
		super(context);
		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				Math.max(1, Math.round(context.getResources().getDisplayMetrics().density))));
		String color = IPConstants.app_settings.get("app_std_box_border_color");
		if (Utils.isEmpty(color))
			setBackgroundColor(Color.LTGRAY);
		else if (color.equalsIgnoreCase("clear"))
			setBackgroundColor(Color.TRANSPARENT);
		else
			setBackgroundColor(ColorParser.parseColor(color));
	}
}

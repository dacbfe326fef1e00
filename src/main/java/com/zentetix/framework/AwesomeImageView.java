package com.zentetix.framework;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

/**
 * Icon of a link row (ClickableLayout): either an Iconify FontAwesome icon or the app image of a
 * settings key.
 */
public class AwesomeImageView extends ImageView {

	public AwesomeImageView(Context context) {
		super(context);
	}

	public AwesomeImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAwesomeFontIcon(Iconify.IconValue icon) {
		setImageDrawable(new IconDrawable(getContext(), icon));
	}

	/**
	 * Shows the locally stored image of the image setting settingKey; none (null) clears the view.
	 */
	public void setImageByKey(String settingKey) {
		setImageBitmap(new ImageManager(getContext()).getImageF(settingKey));
	}
}

package com.zentetix.framework;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/**
 * Text field with a clear icon at its right end, shown while the field has focus and text; a tap
 * on the icon empties the field. It can also be turned into a read-only display of its hint
 * ({@link #makeItTextView()}).
 */
public class ClearableEditText extends EditText {

	private Drawable mClearIcon;
	private boolean mEditable = true;

	public ClearableEditText(Context context) {
		super(context);
		init();
	}

	public ClearableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mClearIcon = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
		int size = Math.round(24 * getResources().getDisplayMetrics().density);
		mClearIcon.setBounds(0, 0, size, size);
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateClearIcon();
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				updateClearIcon();
			}
		});
		updateClearIcon();
	}

	private void updateClearIcon() {
		boolean show = mEditable && hasFocus() && getText().length() > 0;
		Drawable[] current = getCompoundDrawables();
		setCompoundDrawables(current[0], current[1], show ? mClearIcon : null, current[3]);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
				&& event.getX() >= getWidth() - getPaddingRight() - mClearIcon.getBounds().width()) {
			setText("");
			return true;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Makes the field a read-only display: no focus, cursor, keyboard, clear icon or field
	 * background; it keeps showing its hint (e.g. the account's e-mail).
	 */
	public void makeItTextView() {
		mEditable = false;
		setFocusable(false);
		setFocusableInTouchMode(false);
		setCursorVisible(false);
		setKeyListener(null);
		setBackgroundDrawable(null);
		updateClearIcon();
	}

	/** @return true when the field holds nothing but blanks */
	public boolean checkEmpty() {
		return getText().toString().trim().length() == 0;
	}

	/** Shows the error message given as a string resource on the field, and focuses it. */
	public void setError(int messageId) {
		if (mEditable)
			requestFocus();
		setError(getContext().getString(messageId));
	}
}

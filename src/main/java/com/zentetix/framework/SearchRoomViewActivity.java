package com.zentetix.framework;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

/**
 * City field of the room search (SearchRoomActivity, request 100): the city typed and confirmed
 * on the keyboard is returned with result code 100 as the extra "title".
 */
public class SearchRoomViewActivity extends Activity {

	/** Result code SearchRoomActivity reads the city from. */
	public static final int RESULT_CITY = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_room_view_layout);
		final EditText city = (EditText) findViewById(R.id.city_filter);
		city.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId != EditorInfo.IME_ACTION_DONE)
					return false;
				String title = city.getText().toString().trim();
				if (title.length() > 0) {
					setResult(RESULT_CITY, new Intent().putExtra("title", title));
					finish();
				}
				return true;
			}
		});
	}
}

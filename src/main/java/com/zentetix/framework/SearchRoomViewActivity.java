package com.zentetix.framework;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * City picker of the room search (SearchRoomActivity, request 100). It lists the cities of the
 * rooms service (POST method getCities, answer {"data": [{"title": city}, ...]}), narrowed to
 * those containing the typed text. A tapped city, or the typed text confirmed on the keyboard, is
 * returned with result code 100 as the extra "title".
 */
public class SearchRoomViewActivity extends Activity {

	/** Result code SearchRoomActivity reads the city from. */
	public static final int RESULT_CITY = 100;

	private EditText mFilter;
	private ArrayAdapter<String> mAdapter;
	private CitiesTask mCitiesTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_room_view_layout);
		mFilter = (EditText) findViewById(R.id.city_filter);
		ListView list = (ListView) findViewById(R.id.city_list);
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				returnCity(mAdapter.getItem(position));
			}
		});
		mFilter.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				mAdapter.getFilter().filter(s);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		mFilter.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId != EditorInfo.IME_ACTION_DONE)
					return false;
				String city = mFilter.getText().toString().trim();
				if (city.length() > 0)
					returnCity(city);
				return true;
			}
		});
		mCitiesTask = new CitiesTask();
		mCitiesTask.run(mCitiesTask.setupRequest());
	}

	private void returnCity(String city) {
		Intent data = new Intent();
		data.putExtra("title", city);
		setResult(RESULT_CITY, data);
		finish();
	}

	@Override
	protected void onDestroy() {
		if (mCitiesTask != null)
			mCitiesTask.cancel(true);
		super.onDestroy();
	}

	/** Reads the cities' titles from the rooms service. */
	private class CitiesTask extends AsyncTask<String, Void, Void> {

		private final ArrayList<String> mCities = new ArrayList<String>();

		CitiesTask() {
			super(SearchRoomViewActivity.this, false);
		}

		@Override
		public String setupRequest() {
			return UrlsFactory.getRoomBaseUrl();
		}

		@Override
		protected Void doInBackground(String... urls) {
			HashMap<String, String> form = new HashMap<String, String>();
			form.put("method", "getCities");
			form.put("userid", MainApplication.getResourceDescriptor().getUser_id());
			String body = queryRESTurlPost(SearchRoomViewActivity.this, urls[0], form, null, null);
			if (Utils.isEmpty(body))
				return null;
			try {
				JSONArray data = new JSONObject(body).optJSONArray("data");
				for (int i = 0; data != null && i < data.length(); i++) {
					JSONObject city = data.optJSONObject(i);
					String title = city == null ? "" : city.optString("title");
					if (Utils.isNotEmpty(title))
						mCities.add(title);
				}
			} catch (Exception e) {
				Logger.logD(SearchRoomViewActivity.class.getSimpleName(), e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mAdapter.addAll(mCities);
			mAdapter.getFilter().filter(mFilter.getText());
		}

		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
		}
	}
}

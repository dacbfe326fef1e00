/*
 * Lists the users booked on one course instance. onCreate reads the instance id and the session
 * token, then onCreateContentView starts BookedUsersTask when online or shows the "nonet" error.
 * The task requests page after page in the background, collecting every row. It then hands the
 * whole list to the UI thread, where showUsers formats the names and fills the list.
 */
package com.zentetix.framework;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The users booked on a course (BookingDetailActivity's "other users" link, extra "instance_id" =
 * the course's uniqueid): GET getbookedusers, every page, one row per user with "name" and
 * "surname", upper-cased when app_std_booked_user_name_uppercase is "yes", else capitalised.
 * Needs the network; offline the error view shows.
 */
public class BookedUsersListActivity extends ZenteTixActivity {

	private String instanceId = "";
	private String tokenId = "";
	private ListView lvUsers;
	private View emptyView;
	private BookedUsersTask mLoadTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instanceId = in.getStringExtra("instance_id");
		HashMap<String, String> loginMap = SessionProvider.sessionManager(this);
		// With no session, or a session map of at most one entry, tokenId stays "" and the request
		// is sent with an empty token parameter.
		if (loginMap != null && loginMap.size() > 1)
			tokenId = loginMap.get(UserData.KEY_TOKEN);
		onCreateContentView();
	}

	@Override
	public void onCreateContentView() {
		setContentView(R.layout.booked_users_layout, R.id.booked_users_view);
		lvUsers = (ListView) findViewById(R.id.booked_users_list);
		emptyView = findViewById(R.id.booked_users_empty);
		// A task from an earlier call is cancelled first, so only the newest load can post rows
		// into the list.
		if (mLoadTask != null)
			mLoadTask.cancel(true);
		if (haveNetConnection()) {
			showPBar();
			mLoadTask = new BookedUsersTask();
			mLoadTask.run(mLoadTask.setupRequest());
		} else {
			handleExceptions(offlineBody, pBarLayout, "nonet");
		}
	}

	@Override
	protected void onDestroy() {
		if (mLoadTask != null)
			mLoadTask.cancel(true);
		super.onDestroy();
	}

	/** "name surname" of each user, as the settings want it written. */
	private void showUsers(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> rows) {
		boolean upperCase = "yes".equalsIgnoreCase(IPConstants.app_settings.get("app_std_booked_user_name_uppercase"));
		ArrayList<String> names = new ArrayList<String>();
		for (ConcurrentHashMap<String, String> row : rows) {
			// Trimming drops the space when one part is missing, so name "" and surname "rossi"
			// gives "rossi". A row with neither part is skipped.
			String name = (valueOf(row, "name") + " " + valueOf(row, "surname")).trim();
			if (Utils.isEmpty(name))
				continue;
			names.add(upperCase ? name.toUpperCase() : Utils.capitalizeFirstLetters(name));
		}
		lvUsers.setAdapter(new ArrayAdapter<String>(this, R.layout.booked_user_row, R.id.booked_user_name, names) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView row = (TextView) super.getView(position, convertView, parent);
				// The colour is set on every getView because rows are recycled and the row
				// layout's own colour would otherwise remain.
				if (IPConstants.app_settings.containsKey("app_std_booked_user_name_text_color"))
					row.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_booked_user_name_text_color")));
				return row;
			}
		});
		// The empty view also shows when rows arrived but every one was skipped for having no
		// name.
		emptyView.setVisibility(names.isEmpty() ? View.VISIBLE : View.GONE);
		dismissPBar();
	}

	private static String valueOf(ConcurrentHashMap<String, String> row, String key) {
		return row.containsKey(key) ? row.get(key) : "";
	}

	/** Fetches every page of the booked users and shows them. */
	private class BookedUsersTask extends AsyncTask {

		BookedUsersTask() {
			super(getActivity(), false);
		}

		@Override
		public String setupRequest() {
			return getBaseUrl("getbookedusers") + "&instance_id=" + instanceId + "&token=" + tokenId;
		}

		@Override
		protected Void doInBackground(String... urls) {
			final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> rows = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
			String url = urls[0];
			// Each page is appended, and the loop follows nextDataUrl while loadMore holds. It
			// stops early when the task is cancelled.
			while (url != null && !isCancelled()) {
				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> page = parseJSON(queryRESTurl(getActivity(), url, offlineBody, pBarLayout));
				// A failed or unparsable page drops every row gathered so far and shows the
				// "nodata" error instead of a partial list.
				if (page == null) {
					handleExceptions(offlineBody, pBarLayout, "nodata");
					return null;
				}
				rows.addAll(page);
				url = loadMore ? nextDataUrl : null;
			}
			// Cancellation is checked here and again in onPrePostExecute, because the activity may
			// be destroyed between posting the runnable and its run.
			if (!isCancelled()) {
				runOnUiThread(new Runnable() {
					public void run() {
						onPrePostExecute(rows);
					}
				});
			}
			return null;
		}

		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
			if (!isCancelled())
				showUsers(result);
		}
	}
}

package com.zentetix.framework;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Comment thread of a content item (extras SECTION_ID and CONTENT_ID, or THREAD_ID). The comments
 * come from the comments service as a list answer, {"data":[{"name":..,"comment":..}]}.
 */
public class UserCommentsActivity extends ZenteTixActivity {

	/** Extra keys. */
	public static String THREAD_ID = "thread_id";
	public static String CONTENT_ID = "content_id";
	public static String SECTION_ID = "section_id";

	private static final String INSTANCE = "0";

	private String mSection;
	private String mContentId;
	private ArrayList<String> mComments = new ArrayList<String>();
	private ArrayAdapter<String> mAdapter;
	private CommentsTask mCommentsTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onCreateContentView();
	}

	@Override
	public void onCreateContentView() {
		setContentView(R.layout.user_comments_layout, R.id.user_comments_view);

		mSection = getIntent().getStringExtra(SECTION_ID);
		mContentId = getIntent().getStringExtra(CONTENT_ID);
		if (Utils.isEmpty(mContentId))
			mContentId = getIntent().getStringExtra(THREAD_ID);

		ListView list = (ListView) findViewById(R.id.comments_list);
		list.setEmptyView(findViewById(R.id.comments_empty));
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mComments);
		list.setAdapter(mAdapter);

		mCommentsTask = new CommentsTask();
		mCommentsTask.run(mCommentsTask.setupRequest());
	}

	@Override
	protected void onDestroy() {
		if (mCommentsTask != null)
			mCommentsTask.cancel(true);
		super.onDestroy();
	}

	private String getToken() {
		return UserData.getInstance(this).getUserData(UserData.KEY_TOKEN);
	}

	private void showComments(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> rows) {
		mComments.clear();
		if (rows != null) {
			for (ConcurrentHashMap<String, String> row : rows) {
				String name = row.get("name");
				String comment = row.get("comment");
				mComments.add(Utils.isNotEmpty(name) ? name + ": " + comment : comment);
			}
		}
		mAdapter.notifyDataSetChanged();
		dismissPBar();
	}

	/** GETs the thread. */
	private class CommentsTask extends AsyncTask {

		private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mRows;

		CommentsTask() {
			super(UserCommentsActivity.this, false);
		}

		@Override
		protected Void doInBackground(String... params) {
			String json = queryRESTurl(UserCommentsActivity.this, params[0], offlineBody, pBarLayout);
			if (json != null)
				mRows = parseJSON(json);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			onPrePostExecute(mRows);
		}

		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
			showComments(result);
		}

		@Override
		public String setupRequest() {
			return UrlsFactory.getUserComments(MainApplication.getResourceDescriptor().getUser_id(), mSection, INSTANCE,
					mContentId, getToken(), "");
		}
	}
}

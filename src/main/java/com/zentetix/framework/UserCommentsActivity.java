/*
 * Shows the comment thread of one content item and lets a signed-in user add to it.
 * onCreateContentView reads the item id from CONTENT_ID, falling back to THREAD_ID, and starts a
 * CommentsTask whose rows reach the list through showComments. Send runs a PostTask. When that
 * gets an answer, it clears the field and starts a fresh CommentsTask, so the list is reloaded
 * from the server rather than patched locally. onDestroy cancels both tasks.
 */
package com.zentetix.framework;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Comment thread of a content item (extras SECTION_ID and CONTENT_ID, or THREAD_ID; THREAD_NAME is
 * the title). The comments come from the comments service as a list answer,
 * {"data":[{"name":..,"comment":..}]}; a new comment is posted to it (with the session token).
 */
public class UserCommentsActivity extends ZenteTixActivity {

	/** Extra keys. */
	public static String THREAD_ID = "thread_id";
	public static String CONTENT_ID = "content_id";
	public static String SECTION_ID = "section_id";
	/** Title of the thread (the item's name). */
	public static String THREAD_NAME = "thread_name";
	/** "true": open with the keyboard on the comment field. */
	public static String SHOW_KEYBOARD = "show_keyboard";

	/**
	 * Sent as "instance" in both the GET and the POST, so reading and posting name the same
	 * thread.
	 */
	private static final String INSTANCE = "0";

	private String mSection;
	private String mContentId;
	private ArrayList<String> mComments = new ArrayList<String>();
	private ArrayAdapter<String> mAdapter;
	private CommentsTask mCommentsTask;
	private PostTask mPostTask;
	private EditText mInput;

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
		// When CONTENT_ID is missing or empty, THREAD_ID is used instead; mSection may stay null,
		// in which case PostTask sends "" for it.
		if (Utils.isEmpty(mContentId))
			mContentId = getIntent().getStringExtra(THREAD_ID);

		String threadName = getIntent().getStringExtra(THREAD_NAME);
		if (Utils.isNotEmpty(threadName))
			((TextView) findViewById(R.id.comments_title)).setText(threadName);

		mInput = (EditText) findViewById(R.id.comment_input);
		findViewById(R.id.comment_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				postComment();
			}
		});
		// Only the exact string "true" opens the keyboard; a boolean extra under this key reads as
		// null here and is ignored.
		if ("true".equals(getIntent().getStringExtra(SHOW_KEYBOARD))) {
			mInput.requestFocus();
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}

		ListView list = (ListView) findViewById(R.id.comments_list);
		// The empty view shows whenever mComments is empty, including before the first load
		// finishes.
		list.setEmptyView(findViewById(R.id.comments_empty));
		// The adapter wraps mComments itself, so showComments must clear and refill this same list
		// before notifying; assigning a new list would leave the adapter showing the old one.
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mComments);
		list.setAdapter(mAdapter);

		mCommentsTask = new CommentsTask();
		mCommentsTask.run(mCommentsTask.setupRequest());
	}

	/**
	 * Sends the typed comment (a session is needed: otherwise the login screen opens), then
	 * reloads the thread.
	 */
	private void postComment() {
		String comment = mInput.getText().toString().trim();
		if (comment.length() == 0)
			return;
		String token = getToken();
		// Without a token the login screen opens and nothing is sent; the typed text stays in the
		// field because only a sent post clears it.
		if (Utils.isEmpty(token)) {
			Intent login = new Intent(this, LoginViewActivity.class);
			login.putExtra("fromParent", "NO");
			login.putExtra("root_activity", UserCommentsActivity.class.getSimpleName());
			startActivity(login);
			return;
		}
		// A post still running is cancelled, so only the latest PostTask can clear the input and
		// reload the thread.
		if (mPostTask != null)
			mPostTask.cancel(true);
		mPostTask = new PostTask(comment, token);
		mPostTask.run(mPostTask.setupRequest());
	}

	@Override
	protected void onDestroy() {
		if (mPostTask != null)
			mPostTask.cancel(true);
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
				// A row {"name":"Ana","comment":"Hi"} becomes "Ana: Hi"; with an empty name only
				// the comment text is shown.
				mComments.add(Utils.isNotEmpty(name) ? name + ": " + comment : comment);
			}
		}
		mAdapter.notifyDataSetChanged();
		// Runs after every load, including a failed one, where rows is null and the list ends up
		// empty.
		dismissPBar();
	}

	/**
	 * POSTs a comment to the comments service (userid, section, instance, contentid, token,
	 * comment); a 200 answer means it was taken.
	 */
	private class PostTask extends AsyncTask {

		private final String mComment;
		private final String mToken;
		private String mAnswer;

		PostTask(String comment, String token) {
			super(UserCommentsActivity.this, false);
			mComment = comment;
			mToken = token;
		}

		@Override
		protected Void doInBackground(String... params) {
			HashMap<String, String> form = new HashMap<String, String>();
			form.put("userid", MainApplication.getResourceDescriptor().getUser_id());
			form.put("section", mSection == null ? "" : mSection);
			form.put("instance", INSTANCE);
			form.put("contentid", mContentId == null ? "" : mContentId);
			form.put("token", mToken);
			form.put("comment", mComment);
			// The answer is kept in mAnswer; onPrePostExecute treats any non-null answer as sent
			// and null as a failure.
			mAnswer = queryRESTurlPost(UserCommentsActivity.this, params[0], form, offlineBody, pBarLayout);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// PostTask keeps its outcome in mAnswer, so it passes null rows on to
			// onPrePostExecute.
			onPrePostExecute(null);
		}

		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
			// A closing activity skips the toast and the reload, so no views are touched after
			// finish.
			if (isFinishing())
				return;
			if (mAnswer == null) {
				Toast.makeText(UserCommentsActivity.this, R.string.comments_not_sent, Toast.LENGTH_SHORT).show();
				return;
			}
			mInput.setText("");
			mCommentsTask = new CommentsTask();
			mCommentsTask.run(mCommentsTask.setupRequest());
		}

		@Override
		public String setupRequest() {
			return UrlsFactory.getPostUserComments();
		}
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
			// On a null answer mRows stays null, and showComments then empties the list.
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
			// The token is read when the request is built, so a login made after opening the
			// screen is used on the next reload.
			return UrlsFactory.getUserComments(MainApplication.getResourceDescriptor().getUser_id(), mSection, INSTANCE,
					mContentId, getToken(), "");
		}
	}
}

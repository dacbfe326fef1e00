package com.zentetix.framework;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Comments block of a detail screen (R.id.comments): a link row "Comments (n)" with a "Comment"
 * button, and below it a preview of the latest comments of the item. The preview comes from the
 * detail answer's "comments" (setComments); when that holds none, the latest ones are asked from the
 * comments service. A tap on the block runs the view listener (the whole thread), a tap on the
 * button the comment listener (write one).
 * <p>
 * Set the activity and the ids, then call init(), then setComments.
 * </p>
 */
public class UserCommentsView extends LinearLayout {

	/** How many comments the preview shows. */
	private static final int PREVIEW_SIZE = 3;
	/** Font Awesome "comments" glyph, used when the settings name no icon_comments. */
	private static final String DEFAULT_ICON = "f086";

	private Activity activity;
	private String content_id = "";
	private String section_id = "";
	private String instance = "0";
	private String user_id = "";
	private ClickableLayout header;
	private LinearLayout preview;
	private PreviewTask previewTask;

	public UserCommentsView(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public UserCommentsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void setContent_id(String content_id) {
		this.content_id = content_id;
	}

	public void setSection_id(String section_id) {
		this.section_id = section_id;
	}

	public void setInstance(String instance) {
		this.instance = instance;
	}

	/** The app owner's id at the content server (the API "userid"). */
	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	/**
	 * Builds the block (again, if it was built before).
	 */
	public void init() {
		removeAllViews();
		Context context = activity != null ? activity : getContext();

		header = new ClickableLayout(context, "comments");
		String icon = IPConstants.app_settings.get("icon_comments");
		header.setTexts(Utils.isNotEmpty(icon) ? icon : DEFAULT_ICON, R.string.comments_title);
		header.setTriggerText(context.getString(R.string.comments_write));
		header.setTriggerVisible(true);
		addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		preview = new LinearLayout(context);
		preview.setOrientation(VERTICAL);
		preview.setPadding(15, 5, 15, 10);
		addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/** The whole thread: a tap on the block. */
	public void setOnViewClickListener(View.OnClickListener listener) {
		setOnClickListener(listener);
		if (header != null)
			header.setOnClickListener(listener);
		if (preview != null)
			preview.setOnClickListener(listener);
	}

	/** Write a comment: a tap on the "Comment" button. */
	public void setOnCommentClickListener(View.OnClickListener listener) {
		if (header != null)
			header.setOnTriggerClickListener(listener);
	}

	/**
	 * Shows the given comments; with none given (no "comments" in the detail answer) it asks the
	 * comments service for the latest ones.
	 */
	public void setComments(UserCommentWrapper comments) {
		if (comments != null && comments.data != null) {
			showComments(comments);
		} else {
			showComments(null);
			loadLatest();
		}
	}

	private void showComments(UserCommentWrapper comments) {
		if (header == null)
			init();
		preview.removeAllViews();
		int count = comments == null || comments.data == null ? 0 : comments.data.size();
		String title = getContext().getString(R.string.comments_title);
		header.setTexts(null, count > 0 ? title + " (" + count + ")" : title);

		int color = textColor();
		if (count == 0) {
			TextView empty = new TextView(getContext());
			empty.setText(R.string.comments_empty);
			empty.setTextColor(color);
			preview.addView(empty);
			return;
		}
		for (int i = 0; i < count && i < PREVIEW_SIZE; i++) {
			UserCommentWrapper.UserComment comment = comments.data.get(i);
			TextView row = new TextView(getContext());
			String text = comment.comment == null ? "" : comment.comment;
			row.setText(Utils.isNotEmpty(comment.name) ? comment.name + ": " + text : text);
			row.setTextColor(color);
			row.setPadding(0, 3, 0, 3);
			preview.addView(row);
		}
	}

	private int textColor() {
		String color = IPConstants.app_settings.get("app_std_text_color");
		return Utils.isNotEmpty(color) && !color.equalsIgnoreCase("clear") ? ColorParser.parseColor(color)
				: getResources().getColor(android.R.color.darker_gray);
	}

	/** Asks the comments service for the item's comments (the header counts them all). */
	private void loadLatest() {
		if (activity == null || Utils.isEmpty(content_id) || !Utils.haveNetConnection(activity))
			return;
		if (previewTask != null)
			previewTask.cancel(true);
		previewTask = new PreviewTask();
		previewTask.run(previewTask.setupRequest());
	}

	@Override
	protected void onDetachedFromWindow() {
		if (previewTask != null)
			previewTask.cancel(true);
		super.onDetachedFromWindow();
	}

	/** GETs the comments and shows the latest. */
	private class PreviewTask extends AsyncTask {

		PreviewTask() {
			super(activity, false);
		}

		@Override
		protected Void doInBackground(String... urls) {
			String json = queryRESTurl(activity, urls[0], null, null);
			if (json == null || isCancelled())
				return null;
			try {
				final UserCommentWrapper latest = new Gson().fromJson(json, UserCommentWrapper.class);
				if (latest != null && latest.data != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showComments(latest);
						}
					});
				}
			} catch (RuntimeException e) {
				Logger.logD(UserCommentsView.class.getSimpleName(), e);
			}
			return null;
		}

		@Override
		public String setupRequest() {
			String token = SessionProvider.sessionManager(activity).get(UserData.KEY_TOKEN);
			return UrlsFactory.getUserComments(user_id, section_id, instance, content_id,
					token == null ? "" : token, "");
		}

		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
		}
	}
}

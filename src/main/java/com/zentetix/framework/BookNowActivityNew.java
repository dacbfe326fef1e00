/*
 * Shows one course slot and lets the user book a free place in it or join its queue. onCreate
 * reads the extras and a token, then onCreateContentView starts CourseLoadTask. That task flattens
 * the planner answer into one map and hands it to showCourse on the UI thread. showCourse picks
 * the task name from the free places and wires the button to start BookTask, whose posted answer
 * goes to showAnswer. onDestroy cancels both tasks, and each checks isCancelled before posting to
 * the UI.
 */
package com.zentetix.framework;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvavel.customdialogs.CustomDialog;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Booking of a course slot (BookingDetailActivity's book / join-the-queue button, extras
 * "uniqueid", "defaultLocation", "selectedDay", "dayOfWeek", "dayPosition", "image", "token"): the
 * course (picture, name, day and hours, area) with its free places, and a button that books a free
 * place (task "userreservation") or, when the course is full, joins its queue (task
 * "addusertoqueue"), posted to bookingprovider like BookingDetailActivity's own booking tasks.
 * The answer's message is shown; after a booking the screen closes and the detail reloads.
 */
public class BookNowActivityNew extends ZenteTixActivity {

	/**
	 * The extras default to "" through extra(), so URL building and the checks never see null;
	 * courseId is read without that default.
	 */
	private String courseId = "", defaultLocation = "", selectedDay = "", dayOfWeek = "", image = "";
	private String tokenId = "";
	private ImageView ivPic;
	private TextView tvTitle, tvSubtitle, tvArea, tvAvailability;
	private CustomButton btnConfirm;
	/**
	 * Kept so that onDestroy and a repeated click can cancel the task in flight.
	 */
	private CourseLoadTask mLoadTask;
	private BookTask mBookTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		courseId = in.getStringExtra("uniqueid");
		defaultLocation = extra("defaultLocation");
		selectedDay = extra("selectedDay");
		dayOfWeek = extra("dayOfWeek");
		image = extra("image");
		tokenId = extra(UserData.KEY_TOKEN);
		// Without a token extra, the stored login session supplies one; a map of one entry or
		// fewer counts as no session and leaves tokenId empty.
		if (Utils.isEmpty(tokenId)) {
			HashMap<String, String> loginMap = SessionProvider.sessionManager(this);
			if (loginMap != null && loginMap.size() > 1)
				tokenId = loginMap.get(UserData.KEY_TOKEN);
		}
		onCreateContentView();
	}

	private String extra(String key) {
		String value = in.getStringExtra(key);
		return value == null ? "" : value;
	}

	@Override
	public void onCreateContentView() {
		setContentView(R.layout.book_now_new_layout, R.id.book_now_new_view);
		ivPic = (ImageView) findViewById(R.id.book_now_pic);
		tvTitle = (TextView) findViewById(R.id.book_now_title);
		tvSubtitle = (TextView) findViewById(R.id.book_now_subtitle);
		tvArea = (TextView) findViewById(R.id.book_now_area);
		tvAvailability = (TextView) findViewById(R.id.book_now_availability);
		btnConfirm = (CustomButton) findViewById(R.id.book_now_confirm);
		// Hidden until showCourse knows whether the slot is bookable or full.
		btnConfirm.setVisibility(View.GONE);

		if (Utils.isNotEmpty(image)) {
			// The CDN path carries the device width, e.g. a width of 720 gives base_cdn + user id
			// + "/720x0/" + image.
			String url = IPConstants.app_settings.get("base_cdn") + MainApplication.getResourceDescriptor().getUser_id()
					+ "/" + getDeviceWidth() + "x0/" + image;
			imageLoader.displayImage(url, ivPic);
			ivPic.setVisibility(View.VISIBLE);
		}

		// Offline, no task starts and the offline view shows the "nonet" case instead.
		if (haveNetConnection()) {
			showPBar();
			mLoadTask = new CourseLoadTask();
			mLoadTask.run(mLoadTask.setupRequest());
		} else {
			handleExceptions(offlineBody, pBarLayout, "nonet");
		}
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops a finished task from posting showCourse or showAnswer to a destroyed
		// screen, since both tasks check isCancelled before runOnUiThread.
		if (mLoadTask != null)
			mLoadTask.cancel(true);
		if (mBookTask != null)
			mBookTask.cancel(true);
		super.onDestroy();
	}

	/** The course and the button for what can be done: book a free place or join the queue. */
	private void showCourse(ConcurrentHashMap<String, String> course) {
		tvTitle.setText(valueOf(course, "name"));
		String hours = valueOf(course, "hour");
		// The stop hour is added only when present, e.g. hour "10:00" and hour_stop "11:00" give
		// "10:00 - 11:00"; trim drops the leading space when dayOfWeek is empty.
		if (Utils.isNotEmpty(valueOf(course, "hour_stop")))
			hours += " - " + course.get("hour_stop");
		tvSubtitle.setText((dayOfWeek + " " + hours).trim());
		String area = valueOf(course, "area");
		tvArea.setVisibility(Utils.isEmpty(area) ? View.GONE : View.VISIBLE);
		tvArea.setText(Utils.capitalizeFirstLetters(area));

		// A missing or non-numeric count becomes 0, so a course without "available" is treated as
		// full and offered the queue.
		int available = toInt(valueOf(course, "available"));
		// Chosen once here and captured by the click listener, so the button posts the action that
		// matches the counts shown.
		final String task;
		if (available > 0) {
			tvAvailability.setText(getString(R.string.book_now_places_available, available));
			btnConfirm.setText(getString(R.string.btn_book_now));
			task = "userreservation";
		} else {
			tvAvailability.setText(getString(R.string.book_now_full, toInt(valueOf(course, "queue"))));
			btnConfirm.setText(getString(R.string.btn_join_in_queue));
			task = "addusertoqueue";
		}
		btnConfirm.setTextColor(Color.BLACK);
		btnConfirm.setBackgroundStateColors("enqueue", true, false);
		btnConfirm.setVisibility(View.VISIBLE);
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!haveNetConnection()) {
					showOfflineToast3();
					return;
				}
				// A booking still running is cancelled, so only the latest answer reaches
				// showAnswer.
				if (mBookTask != null)
					mBookTask.cancel(true);
				// Stays disabled until showAnswer enables it again, which blocks double submits
				// while the post runs.
				btnConfirm.setEnabled(false);
				showPBar();
				mBookTask = new BookTask(task);
				mBookTask.run(mBookTask.setupRequest());
			}
		});
		dismissPBar();
	}

	/** The server's answer: "+ve" shows the success icon and closes the screen after OK. */
	private void showAnswer(String message, final boolean booked) {
		dismissPBar();
		btnConfirm.setEnabled(true);
		CustomDialog.Builder dialog = new CustomDialog.Builder(this);
		dialog.setTitle(R.string.message_title);
		dialog.setIcon(booked ? R.drawable.icon_success : R.drawable.icon_alert);
		// An empty message, e.g. after a failed request, falls back to a stock text: the
		// confirmation when booked, the failure text otherwise.
		if (Utils.isNotEmpty(message))
			dialog.setMessage(message);
		else
			dialog.setMessage(booked ? R.string.text_message_of_confirmation4 : R.string.book_now_failed);
		dialog.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) {
				d.dismiss();
				// Only a booking closes the screen; after an error the user stays and may try
				// again.
				if (booked)
					finish();
			}
		});
		dialog.show();
	}

	private static String valueOf(ConcurrentHashMap<String, String> row, String key) {
		// Never returns null, because ConcurrentHashMap holds no null values, so toInt can trim
		// the result safely.
		return row.containsKey(key) ? row.get(key) : "";
	}

	private static int toInt(String value) {
		try {
			// trim lets padded numbers such as " 3" parse; anything else gives 0.
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Loads the course as BookingDetailActivity does, with its booking_options merged in. */
	private class CourseLoadTask extends AsyncTask {

		CourseLoadTask() {
			super(getActivity(), false);
		}

		@Override
		public String setupRequest() {
			// The same planner request as the detail screen, narrowed to one course by uniqid.
			StringBuilder url = new StringBuilder(getBaseUrl("getplanner")).append("&location_id=")
					.append(defaultLocation).append("&week_day=").append(selectedDay).append("&uniqid=").append(courseId);
			// An InForYou login sends its own token in place of the session token; only one of the
			// two is sent.
			if (hasInForYouLogin())
				url.append("&in4u_token=").append(getIn4UToken(mContext));
			else
				url.append("&token=").append(tokenId);
			return url.append("&app_version=2").toString();
		}

		@Override
		protected Void doInBackground(String... urls) {
			String json = queryRESTurl(getActivity(), urls[0], offlineBody, pBarLayout);
			final ConcurrentHashMap<String, String> course = new ConcurrentHashMap<String, String>();
			try {
				// A null body from a failed request, or malformed JSON, throws here and ends in
				// the "nodata" case with no course shown.
				JSONObject answer = new JSONObject(json);
				Iterator<?> keys = answer.keys();
				while (keys.hasNext()) {
					String key = (String) keys.next();
					JSONObject inner = answer.optJSONObject(key);
					// The booking_options fields are lifted to the top level, so its available and
					// queue counts sit beside name and hour; other nested objects and arrays are
					// dropped and scalars are kept.
					if (key.equalsIgnoreCase("booking_options") && inner != null) {
						Iterator<?> innerKeys = inner.keys();
						while (innerKeys.hasNext()) {
							String innerKey = (String) innerKeys.next();
							course.put(innerKey, inner.optString(innerKey));
						}
					} else if (inner == null && answer.optJSONArray(key) == null) {
						course.put(key, answer.optString(key));
					}
				}
			} catch (Exception e) {
				Logger.logD(BookNowActivityNew.class.getSimpleName(), e);
				handleExceptions(offlineBody, pBarLayout, "nodata");
				return null;
			}
			if (!isCancelled()) {
				runOnUiThread(new Runnable() {
					public void run() {
						showCourse(course);
					}
				});
			}
			return null;
		}

		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
		}
	}

	/**
	 * Posts the booking task. The answer holds either "error" {message, ...} or "data" {message,
	 * reservation_count, queue_count, available_units, ...}.
	 */
	private class BookTask extends AsyncTask {
		private final String mTaskName;

		BookTask(String taskName) {
			super(getActivity(), false);
			mTaskName = taskName;
		}

		@Override
		public String setupRequest() {
			// The booking fields all travel in the POST form, not in the query string.
			return getBaseUrl("bookingprovider");
		}

		@Override
		protected Void doInBackground(String... urls) {
			HashMap<String, String> form = new HashMap<String, String>();
			form.put("userid", MainApplication.getResourceDescriptor().getUser_id());
			form.put("task", mTaskName);
			form.put("booking_id", courseId);
			if (hasInForYouLogin())
				form.put("in4u_token", getIn4UToken(mContext));
			else
				form.put("token", tokenId);
			String json = queryRESTurlPost(getActivity(), urls[0], form, offlineBody, pBarLayout);
			String message = "";
			boolean booked = false;
			try {
				// Any answer with a "data" object counts as booked, joining the queue included,
				// and "error" wins when both appear; a null body throws and leaves message empty
				// and booked false, so showAnswer shows the failure text.
				JSONObject answer = new JSONObject(json);
				JSONObject error = answer.optJSONObject("error");
				JSONObject data = answer.optJSONObject("data");
				if (error != null) {
					message = error.optString("message");
				} else if (data != null) {
					message = data.optString("message");
					booked = true;
				}
			} catch (Exception e) {
				Logger.logD(BookNowActivityNew.class.getSimpleName(), e);
			}
			final String answerMessage = message;
			final boolean answerBooked = booked;
			if (!isCancelled()) {
				runOnUiThread(new Runnable() {
					public void run() {
						showAnswer(answerMessage, answerBooked);
					}
				});
			}
			return null;
		}

		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
		}
	}
}

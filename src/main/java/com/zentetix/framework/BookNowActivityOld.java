package com.zentetix.framework;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Booking by contact for a course that cannot be booked in the app (BookingDetailActivity's "book
 * now" button, extras "uniqueid" and "dayOfWeek"): the course's name, day and hours, and a button
 * for each contact the course gives ("phone" dials, "sms" writes a text, "email" writes a mail
 * about the course). The course comes from getplanner (uniqid) when online, else from the cached
 * planner (app_activities_planning).
 */
public class BookNowActivityOld extends ZenteTixActivity {

	private String courseId = "";
	private String dayOfWeek = "";
	private TextView tvTitle, tvSubtitle;
	private Button btnCall, btnSms, btnEmail;
	private CourseLoadTask mLoadTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		courseId = in.getStringExtra("uniqueid");
		dayOfWeek = in.hasExtra("dayOfWeek") ? in.getStringExtra("dayOfWeek") : "";
		onCreateContentView();
	}

	@Override
	public void onCreateContentView() {
		setContentView(R.layout.book_now_old_layout, R.id.book_now_old_view);
		tvTitle = (TextView) findViewById(R.id.book_now_title);
		tvSubtitle = (TextView) findViewById(R.id.book_now_subtitle);
		btnCall = (Button) findViewById(R.id.book_now_call);
		btnSms = (Button) findViewById(R.id.book_now_sms);
		btnEmail = (Button) findViewById(R.id.book_now_email);

		showPBar();
		if (haveNetConnection()) {
			mLoadTask = new CourseLoadTask();
			mLoadTask.run(mLoadTask.setupRequest());
		} else {
			showCourse(cachedCourse());
		}
	}

	@Override
	protected void onDestroy() {
		if (mLoadTask != null)
			mLoadTask.cancel(true);
		super.onDestroy();
	}

	/** @return the cached course, empty when it is not cached */
	private ConcurrentHashMap<String, String> cachedCourse() {
		Cursor cursor = null;
		try {
			cursor = mDatabaseHelper.getBookingDetail(courseId);
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> rows = converter(cursor);
			if (rows.size() > 0)
				return rows.get(0);
		} catch (Exception e) {
			Logger.logD(BookNowActivityOld.class.getSimpleName(), e);
		} finally {
			Utils.manageCursor(cursor);
		}
		return new ConcurrentHashMap<String, String>();
	}

	private void showCourse(final ConcurrentHashMap<String, String> course) {
		if (course.isEmpty()) {
			handleExceptions(offlineBody, pBarLayout, haveNetConnection() ? "nodata" : "nonet");
			return;
		}
		final String name = valueOf(course, "name");
		tvTitle.setText(name);
		String hours = valueOf(course, "hour");
		if (Utils.isNotEmpty(valueOf(course, "hour_stop")))
			hours += " - " + course.get("hour_stop");
		final String when = (dayOfWeek + " " + hours).trim();
		tvSubtitle.setText(when);

		final String phone = valueOf(course, "phone");
		final String sms = valueOf(course, "sms");
		final String email = valueOf(course, "email");
		final String subject = getString(R.string.book_now_subject, name, when);
		showContact(btnCall, phone, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
		showContact(btnSms, sms, new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + sms)).putExtra("sms_body", subject));
		showContact(btnEmail, email, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email))
				.putExtra(Intent.EXTRA_SUBJECT, subject));
		dismissPBar();
	}

	/** The button starts intent; it is hidden when the course has no such contact. */
	private void showContact(Button button, String contact, final Intent intent) {
		if (Utils.isEmpty(contact)) {
			button.setVisibility(View.GONE);
			return;
		}
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					startActivity(intent);
				} catch (android.content.ActivityNotFoundException e) {
					Logger.logD(BookNowActivityOld.class.getSimpleName(), e);
				}
			}
		});
	}

	private static String valueOf(ConcurrentHashMap<String, String> row, String key) {
		return row.containsKey(key) ? row.get(key) : "";
	}

	/** Fetches the course; the cached one when the fetch fails. */
	private class CourseLoadTask extends AsyncTask {

		CourseLoadTask() {
			super(getActivity(), false);
		}

		@Override
		public String setupRequest() {
			return getBaseUrl("getplanner") + "&uniqid=" + courseId;
		}

		@Override
		protected Void doInBackground(String... urls) {
			String json = queryRESTurl(getActivity(), urls[0], offlineBody, pBarLayout);
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> rows = json == null ? null : parseDetailJSON(json);
			final ConcurrentHashMap<String, String> course = rows != null && rows.size() > 0 ? rows.get(0) : cachedCourse();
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
}

/*
 * Loads a form description as JSON from a form API and builds an input form from it, then checks
 * the user's entries and posts them back. onCreate reads the corner radius and calls
 * onCreateContentView, which builds the request URL from the intent extras and the session and
 * starts FormViewParserTask. That task downloads the JSON in the background, then on the UI thread
 * adds a headline, a top message box, one view per non-hidden field, a bottom message and a submit
 * button to formbody. It also styles them from a style map. viewList holds the field views in JSON
 * order; spinMap maps list options to values; the date and time lists with their selected indexes
 * tell the picker listeners which field to fill. The submit click re-reads the stored JSON to
 * collect values and validates required and email fields. If all pass, FormDataSubmitTask posts
 * them and shows a success or failure dialog based on the reply code.
 */
package com.zentetix.framework;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Html;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.flurry.android.FlurryAgent;
import com.melvavel.customdialogs.CustomDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang3.text.WordUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds its whole form at runtime from server JSON; the layout only gives the header, the form
 * container and the progress and offline views used here.
 */
public class FormViewActivity extends ZenteTixActivity implements IDynamicForm, IDynamicPageStyles {

	/**
	 * At most one load task is kept; every start path cancels the previous one before creating a
	 * new one.
	 */
	private FormViewParserTask viewParseTask;
	private Button resetBtn;

	private LinearLayout formbody;
	private AlertView msgTop;
	private TextView msgBottom;
	private FormDataSubmitTask submitTask;

	/**
	 * Query parameters are appended to this base in onCreateContentView, each call adding them
	 * again; the string always ends with the token parameter, which the log line depends on.
	 */
	private String FORMAPI = "https://forms.example/getform.php?";
	private String request_type = "";
	private String form_message = "";
	private String submitBtnText = "";
	/**
	 * Set to true whenever a load or a submit starts; the submit click and
	 * FormDataSubmitTask.onPreExecute read it.
	 */
	private boolean loadStatus = false;
	/**
	 * Holds one view per non-hidden JSON field in JSON order; the submit handler walks it with a
	 * pointer that skips hidden fields, so the two orders must stay in step.
	 */
	private List<View> viewList = new ArrayList<View>();
	/**
	 * Date and time fields in creation order; the index picked on click chooses which one receives
	 * the picker result.
	 */
	private ArrayList<TextView> etDisplayDate = new ArrayList<TextView>();
	private ArrayList<TextView> etDisplayTime = new ArrayList<TextView>();
	private List<String> spinnerData = new ArrayList<String>();
	/**
	 * Keys are the field name and option text joined by a colon, so option "Spain" of field
	 * "country" with value "ES" is stored under "country:Spain"; the submit handler looks the
	 * value up the same way.
	 */
	private HashMap<String, String> spinMap = new HashMap<String, String>();
	private String requestType = "";
	private String requestSection = "";
	private String request_item_id = "";
	/**
	 * Each stays 0 when its setting is missing or set to "clear".
	 */
	int bg_color = 0, boarder_color_error = 0, boarder_color_focus = 0, boarder_color_unfocus = 0;
	/**
	 * Taken from app_std_border_radius in onCreate; stays 0 when that setting is missing or not a
	 * number.
	 */
	float radius = 0f;

	/**
	 * Filled from the session; more than one entry is taken to mean a logged-in user whose data
	 * can be read.
	 */
	private HashMap<String, String> loginMap = new HashMap<String, String>(7);
	private String fullName = "";
	private String email = "";
	private String telePhone = "";
	private String token = "";

	/**
	 * Filled when the form loads; resetFields and setErrorMessageTopBottom read it, so they depend
	 * on a form having been loaded.
	 */
	private HashMap<String, String> styleMap = new HashMap<String, String>();

	/**
	 * Fallback border colours, replaced by style map values once the form loads.
	 */
	private int defaultStrokeColor = 0xFF888888;
	private int onFocusStrokeColor = Color.BLUE;
	private int onErrorStrokeColor = Color.RED;

	/**
	 * Look of the error message boxes; all four are replaced from the style map when the form
	 * loads.
	 */
	private int fill = 0xFFFFFFFF;
	private int stroke = 0xFFCCCCCC;
	private int strokeWidth = 2;
	private float cornerRadius = 4f;

	/**
	 * Set by the field click listeners just before a picker opens, read by the picker listeners.
	 */
	private int dateIndexSelected = 0;
	private Integer timeIndexSelected = 0;

	/**
	 * Passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DATE_DIALOG_ID = 999;
	private static final int TIME_DIALOG_ID = 998;

	/**
	 * Start values for the pickers, set to the current date and time as date and hour fields are
	 * built.
	 */
	private int year;
	private int month;
	private int day;
	private int hour;
	private int minute;

	/**
	 * setContentView must run before onCreateContentView, which looks up the header button and
	 * form container.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.form_view_layout, R.id.form_view_layout);
		String border_radius_s = IPConstants.app_settings.get("app_std_border_radius");
		float radius_val = 0f;
		try {
			// A missing setting gives a null string; Float.parseFloat then throws, the empty catch
			// swallows it and radius stays 0.
			radius_val = Float.parseFloat(border_radius_s);
		} catch (Exception e) {

		}
		radius = radius_val;

		onCreateContentView();
	}

	@Override
	public void onCreateContentView() {
		try {
			// These three extras and the session token become query parameters of the form
			// request.
			requestType = in.getStringExtra("request_type");
			requestSection = in.getStringExtra("request_section");
			request_item_id = in.getStringExtra("request_item_id");

			loginMap = SessionProvider.sessionManager(this);
			// The token is only read when the session map holds more than one entry; otherwise it
			// stays empty.
			if (loginMap.size() > 1) {
				token = loginMap.get(UserData.KEY_TOKEN);
			}
			FORMAPI += "userid=" + MainApplication.getResourceDescriptor().getUser_id()
					+ "&lang=" + Utils.getLanguageCode(getActivity()) + "&request_type="
					+ requestType + "&request_section=" + requestSection
					+ "&request_item_id=" + request_item_id + "&token=" + token;
			// the token is left out of the log
			Log("FORMAPI: " + FORMAPI.substring(0, FORMAPI.lastIndexOf("&token=")));
			// The reset button starts hidden; its click only clears fields once viewList holds
			// views, that is after a form has loaded.
			resetBtn = (Button) header.findViewById(R.id.btn_reset);
			resetBtn.setVisibility(View.GONE);
			resetBtn.setText(Html.fromHtml(Utils.getIconCharacter("f14b")));
			if (webFont != null) {
				resetBtn.setTypeface(webFont);
			}
			// Density-scaled margin: 10 dp at density 2.0 is 20 px.
			int rightMargin = (int) (10 * density);
			resetBtn.setTextColor(Color.LTGRAY);
			resetBtn.setTextSize(18);
			RelativeLayout.LayoutParams resetBtnParams = (RelativeLayout.LayoutParams) resetBtn.getLayoutParams();
			resetBtnParams.rightMargin = rightMargin;
			PorterDuff.Mode mode = PorterDuff.Mode.MULTIPLY;
			// MULTIPLY tints the button background with the navbar colour from the app settings.
			resetBtn.getBackground().setColorFilter(
					ColorParser.parseColor(IPConstants.app_settings.get("app_navbar_color")), mode);
			resetBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (viewList.size() > 0) {
						resetFields();
					}
				}
			});

			// Retry repeats the initial load: hide the offline view, show progress, cancel any
			// running load and start a new one on the same URL.
			tvRetry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (haveNetConnection()) {
						if (offlineBody != null) {
							offlineBody.setVisibility(View.GONE);
						}
						if (pBarLayout != null) {
							showPBar();
						}
						loadStatus = true;
						if (viewParseTask != null) {
							viewParseTask.cancel(true);
						}
						viewParseTask = new FormViewParserTask();
						try {
							// From Honeycomb on, executeOnExecutor runs the task on the thread
							// pool instead of the serial default executor.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								viewParseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, FORMAPI);
							} else {
								viewParseTask.execute(FORMAPI);
							}
						} catch (RejectedExecutionException e) {
							// Unable to start new Task
						}
					}
				}

			});

			// Reads the session again to prefill name, email and phone; any exception (a missing
			// username makes toLowerCase throw) is caught and the values stay empty.
			try {
				loginMap = SessionProvider.sessionManager(this);
				if (loginMap.size() > 1) {
					fullName = WordUtils.capitalize(loginMap.get(UserData.KEY_USER_FIRST_NAME)
							+ " " + loginMap.get(UserData.KEY_USER_SURNAME));
					// Lowercased so the prefilled email field shows the address in lower case.
					email = loginMap.get(UserData.KEY_USERNAME).toLowerCase();
					telePhone = loginMap.get(UserData.KEY_PHONE);
					token = loginMap.get(UserData.KEY_TOKEN);

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			formbody = (LinearLayout) findViewById(R.id.form_body_container);
			// Padding is in raw pixels, not density-scaled.
			formbody.setPadding(10, 0, 10, 0);

			// to hide keypad when clicked anywhere outside a form editable
			// view
			setupUI(formbody, this);

			// Without a connection no task starts and the offline view is shown; its retry button
			// starts the load later.
			if (haveNetConnection()) {
				loadStatus = true;
				if (viewParseTask != null) {
					viewParseTask.cancel(true);
				}
				viewParseTask = new FormViewParserTask();
				try {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						viewParseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, FORMAPI);
					} else {
						viewParseTask.execute(FORMAPI);
					}
				} catch (RejectedExecutionException e) {
					// Unable to start new Task
				}
			} else {
				handleExceptions(offlineBody, pBarLayout, "nonet");
			}

			// The four form colours below are parsed only when the setting exists and is not
			// "clear".
			if (IPConstants.app_settings.containsKey("app_std_form_element_bg_color")
					&& !IPConstants.app_settings.get("app_std_form_element_bg_color").equalsIgnoreCase("clear")) {
				bg_color = ColorParser.parseColor(IPConstants.app_settings.get("app_std_form_element_bg_color"));
			}

			if (IPConstants.app_settings.containsKey("app_std_form_error_boarder_color")
					&& !IPConstants.app_settings.get("app_std_form_error_boarder_color").equalsIgnoreCase("clear")) {
				boarder_color_error = ColorParser.parseColor(IPConstants.app_settings
						.get("app_std_form_error_boarder_color"));
			}

			if (IPConstants.app_settings.containsKey("app_std_form_element_focus_boarder_color")
					&& !IPConstants.app_settings.get("app_std_form_element_focus_boarder_color").equalsIgnoreCase(
							"clear")) {
				boarder_color_focus = ColorParser.parseColor(IPConstants.app_settings
						.get("app_std_form_element_focus_boarder_color"));
			}

			if (IPConstants.app_settings.containsKey("app_std_form_element_unfocus_boarder_color")
					&& !IPConstants.app_settings.get("app_std_form_element_unfocus_boarder_color")
							.equalsIgnoreCase("clear")) {
				boarder_color_unfocus = ColorParser.parseColor(IPConstants.app_settings
						.get("app_std_form_element_unfocus_boarder_color"));
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every non-EditText view gets a touch listener that hides the soft keyboard and returns
	 * false, so the touch still reaches the view. An EditText gets one only when its tag ends in
	 * ".date" or ".hour", since those open pickers instead of typing.
	 */
	public void setupUI(View view, final Activity activity) {
		// Set up touch listener for non-text box views to hide keyboard.
		if (!(view instanceof EditText)) {
			view.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					Utils.hideSoftKeyboard(activity);
					return false;
				}
			});

		} else {
			Object tagObj = ((EditText) view).getTag();
			String tag = tagObj != null ? tagObj.toString() : null;
			String tag2 = "";
			if (tag != null && tag.contains(".")) {
				// tag2 keeps the dot: tag "1.date" gives ".date", which is what the check below
				// compares against.
				tag2 = tag.substring(tag.indexOf(".")).trim();
			}
			if (tag2 != null && (tag2.equals(".date") || tag2.equals(".hour"))) {
				view.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						// handle touch here
						Utils.hideSoftKeyboard(activity);
						return false;
					}
				});
			}
		}
	}

	// hide the keyboard on any touch of the form
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Hides the keyboard on any touch the activity itself receives, then lets the default
		// handling run.
		Utils.hideSoftKeyboard(getActivity());
		return super.onTouchEvent(event);
	}

	/**
	 * Does nothing when context is null; pressing OK hides the submit button and closes the
	 * activity.
	 */
	public void showSuccessMessage(Context context, String feedbackMessage) {
		if (context != null) {
			CustomDialog.Builder alertDialog = new CustomDialog.Builder(context);
			alertDialog.setIcon(R.drawable.icon_success);
			alertDialog.setTitle(R.string.message_title);
			alertDialog.setMessage(feedbackMessage);
			alertDialog.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Button submitBtn = (Button) findViewById(R.id.dynamic_button);
					submitBtn.setVisibility(View.GONE);
					finish();
				}
			});
			alertDialog.show();
		}

	}

	/**
	 * Pressing OK only closes the dialog, so the form stays open for another attempt.
	 */
	public void showFailureAlert(Context context, String feedbackMessage) {
		if (context != null) {
			CustomDialog.Builder alertDialog = new CustomDialog.Builder(context);
			alertDialog.setIcon(R.drawable.icon_alert);
			alertDialog.setTitle(R.string.message_title);
			alertDialog.setMessage(feedbackMessage);
			alertDialog.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			alertDialog.show();
		}

	}

	// remember current date for the date picker
	private void setCurrentDateOnView(EditText etDate) {
		final Calendar c = Calendar.getInstance();
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH);
		day = c.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Activity-managed dialogs are created on the first showDialog call for an id and reused
	 * afterwards, so each picker opens on the values present at that first creation.
	 */
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DATE_DIALOG_ID:
			// set date picker as current date
			return new DatePickerDialog(this, datePickerListener, year, month, day);
		case TIME_DIALOG_ID:
			// The final true shows the time picker in 24-hour mode.
			return new TimePickerDialog(this, timePickerListener, hour, minute, true);
		}
		// Any other id gives no dialog.
		return null;
	}

	private void setCurrentTimeOnView(EditText etDate) {
		final Calendar c = Calendar.getInstance();
		hour = c.get(Calendar.HOUR_OF_DAY);
		minute = c.get(Calendar.MINUTE);
	}

	/**
	 * Stores the chosen date in the shared fields and writes it into the date field chosen on
	 * click, then redraws that field's border in the focus colour.
	 */
	private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {

		// when dialog box is closed, below method will be called.
		public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
			year = selectedYear;
			month = selectedMonth;
			day = selectedDay;

			if (etDisplayDate != null) {
				TextView editText = etDisplayDate.get(dateIndexSelected);
				// Month is 0-based, hence the +1: selectedMonth 2 with selectedDay 5 gives "3-5-"
				// followed by the year and a space before TimeDateUtils formats it.
				editText.setText(TimeDateUtils.dateFormatterOut((month + 1) + "-" + day + "-" + year + " "));
				Utils.onDrawBoarder(editText, onFocusStrokeColor, "onFocus");
			}
		}
	};

	// TimePicker listener
	private TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {

		// when dialog box is closed, below method will be called.
		public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {

			if (etDisplayTime != null) {
				// The time field chosen on click gets the hour and minute, each passed through
				// Utils.pad and joined with a colon.
				TextView editText = etDisplayTime.get(timeIndexSelected);
				editText.setText(new StringBuilder().append(Utils.pad(selectedHour)).append(":")
						.append(Utils.pad(selectedMinute)));
				Utils.onDrawBoarder(editText, onFocusStrokeColor, "onFocus");
			}
		}
	};

	private void addListenerOnDateEditText(final EditText etDate) {
		etDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// indexOf finds this view by identity, since views do not override equals, so the
				// picker result goes back to the field that was tapped.
				dateIndexSelected = etDisplayDate.indexOf(etDate);
				// Show the DatePickerDialog
				showDialog(DATE_DIALOG_ID);
			}
		});
	}

	private void addListenerOnTimeEditText(final EditText etTime) {

		etTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				timeIndexSelected = etDisplayTime.indexOf(etTime);
				showDialog(TIME_DIALOG_ID);
			}
		});
	}

	// add items into spinner dynamically
	private void addItemsOnSpinner(Activity activity, Spinner spin, List<String> spinDataList) {
		// A plain string adapter; the spinner shows the option texts, and values are looked up in
		// spinMap at submit time.
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item,
				spinDataList);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spin.setAdapter(dataAdapter);
	}

	/**
	 * Clears every EditText in the form and redraws EditText and Spinner borders in the default
	 * colour; spinner selections are kept. Returns false when any step throws, for example when no
	 * bottom message exists because the form had no submit text; the clearing done before that
	 * point stays.
	 */
	private boolean resetFields() {

		try {
			int loopLength = formbody.getChildCount();
			for (int i = 0; i < loopLength; i++) {
				View view = formbody.getChildAt(i);
				if (view instanceof EditText || view instanceof Spinner) {
					int strokeColor = ColorParser.parseColor(styleMap.get("default_bg_stroke_color"));
					Utils.onDrawBoarder(view, strokeColor, "");
					if (view instanceof EditText) {
						((EditText) view).setText("");
					}
				}
			}
			msgTop.setVisibility(View.GONE);
			msgBottom.setVisibility(View.GONE);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Does nothing for id 0 or before both message views exist. The bottom view gets the text and
	 * style but stays hidden; only the top alert is shown.
	 */
	private void setErrorMessageTopBottom(int string_id) {
		if (string_id != 0 && msgTop != null && msgBottom != null) {
			int textColor = ColorParser.parseColor(styleMap.get("error_message_text_color"));
			float textSize = Float.valueOf(styleMap.get("error_message_text_size"));
			msgBottom.setVisibility(View.GONE);
			msgBottom.setText(this.getString(string_id));
			msgBottom.setTextColor(textColor);
			msgBottom.setTextSize(textSize);
			msgTop.setVisibility(View.VISIBLE);
			msgTop.setAlertMessage(this.getString(string_id));
			msgTop.setMessageColor(textColor);
			msgTop.setMessageSize(textSize);
			msgTop.setIconColor(textColor);
			msgTop.setIconSize(14);
		}

	}

	@Override
	protected void onDestroy() {
		// Cancelling makes a running task call onCancelled instead of onPostExecute, so neither
		// task builds views or shows dialogs after the activity is destroyed.
		if (viewParseTask != null) {
			viewParseTask.cancel(true);
		}
		if (submitTask != null) {
			submitTask.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		// Pairs with the Flurry registration in onStart so each visible period is one analytics
		// session.
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Utils.registerFlurryAgent(this);
	}

	/**
	 * Downloads the form JSON in the background and builds the form on the UI thread; also holds
	 * the submit data and the shared layout parameters.
	 */
	private class FormViewParserTask extends AsyncTask<String, Void, String> {

		private String post_url = "";
		/**
		 * Sizes are in dp scaled to pixels: at density 1.5 a field is 60 px high and a text area
		 * 150 px.
		 */
		private int margin = (int) (10 * density);
		int fieldHeight = (int) (40 * density);
		int fieldErrorHeight = (int) (30 * density);
		int tvHeaderHeight = (int) (50 * density);
		int textViewHeight = (int) (100 * density);
		/**
		 * Each params object is shared by every view of its kind, so setMargins on it applies to
		 * all of them.
		 */
		LinearLayout.LayoutParams tvHeaderParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				tvHeaderHeight);
		LinearLayout.LayoutParams textviewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				textViewHeight);
		LinearLayout.LayoutParams fieldParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				fieldHeight);
		LinearLayout.LayoutParams fieldErrorParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				fieldErrorHeight);
		LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				fieldHeight);

		/**
		 * Collects what is posted; it lives as long as the task, so keys written by earlier submit
		 * clicks stay in it.
		 */
		private HashMap<String, String> mData = new HashMap<String, String>();// to store post data in view elements in
																				// form
		private Vibrator vibrate = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		/**
		 * Returns the response body, or an empty string when there is no entity or the request
		 * throws; onPostExecute treats an empty string as no network.
		 */
		protected String doInBackground(String... params) {
			HttpClient httpclient = new DefaultHttpClient();

			// prepare the get
			HttpGet httpget = new HttpGet(params[0]);

			// create empty response
			HttpResponse response;
			String result = "";
			try {
				// Load the Json content, prepare the view
				response = httpclient.execute(httpget);
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					result = EntityUtils.toString(response.getEntity());
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// JSON Parsing
				if (!result.trim().equals("") && result != null) {
					try {
						// The raw JSON is kept so the submit click can parse the field list again.
						final String results = result;
						JSONObject jObject = new JSONObject(result);

						styleMap = StyleJSONParser.getStyleMap("app_registration_page_styles");

						post_url = jObject.optString("post_url");
						request_type = jObject.optString("request_type");
						form_message = jObject.optString("form_message");
						submitBtnText = jObject.optString("submit_button");

						// Fixed parameters sent with every submission alongside the field values.
						mData.put("client", "mobile");
						mData.put("request_type", request_type);
						mData.put("platform", "android");
						mData.put("os_version", Utils.getAPILevel() + "");

						// The headline is added only when form_message is non-empty.
						if (Utils.isNotEmpty(form_message)) {
							final TextView tvFormMessage = new TextView(getActivity());
							tvFormMessage.setId(R.id.dynamic_textview);
							tvHeaderParams.setMargins(5, 5, 5, 0);
							tvFormMessage.setTextColor(ColorParser.parseColor(styleMap.get("headline_text_color")));
							tvFormMessage.setTextSize(Float.valueOf(styleMap.get("headline_text_size")));
							// "NO" lowercases the text and passes it to
							// Utils.capitalizeFirstLetter; any other value shows it in upper case.
							if (styleMap.get("headline_text_is_uppercase").equalsIgnoreCase("NO")) {
								form_message = form_message.toLowerCase();
								form_message = Utils.capitalizeFirstLetter(form_message);// converting to titlecase
							} else {
								form_message = form_message.toUpperCase();
							}
							tvFormMessage.setText(form_message);
							tvFormMessage.setLayoutParams(tvHeaderParams);
							tvFormMessage.setGravity(Gravity.CENTER);
							formbody.setGravity(Gravity.CENTER);
							formbody.addView(tvFormMessage);
						}

						// add textview for error message in message box on top
						// error message top
						msgTop = new AlertView(getActivity());
						msgTop.setId(R.id.error_message1);
						msgTop.setVisibility(View.GONE);
						fieldErrorParams.setMargins(margin, 0, margin, 0);
						msgTop.setLayoutParams(fieldErrorParams);
						msgTop.setGravity(Gravity.CENTER);
						formbody.setGravity(Gravity.CENTER);

						// style map values
						defaultStrokeColor = ColorParser.parseColor(styleMap.get("default_bg_stroke_color"));
						onFocusStrokeColor = ColorParser.parseColor(styleMap.get("focus_bg_stroke_color"));
						onErrorStrokeColor = ColorParser.parseColor(styleMap.get("error_bg_stroke_color"));
						fill = ColorParser.parseColor(styleMap.get("error_message_bg_color"));
						stroke = ColorParser.parseColor(styleMap.get("error_message_bg_stroke_color"));
						strokeWidth = Integer.valueOf(styleMap.get("error_message_bg_stroke_width"));
						cornerRadius = Float.valueOf(styleMap.get("error_message_bg_corner_radius"));

						// One drawable serves as background for both the top and bottom message
						// boxes.
						GradientDrawable errorMsgBg = CustomGradientDrawable.getShapedDrawable(cornerRadius, fill,
								stroke, strokeWidth, null);
						msgTop.setBackgroundDrawable(errorMsgBg);
						formbody.addView(msgTop);

						JSONArray form_fields = jObject.getJSONArray("fields");
						int loopController = form_fields.length();
						// Creates one view per field in JSON order; hidden fields create none and
						// are handled only when submitting.
						for (int i = 0; i < loopController; i++) {

							JSONObject fieldObj = form_fields.getJSONObject(i);
							String control_type = fieldObj.optString("control_type");
							String required = fieldObj.optString("required");// to set tag for error message, which say
																				// which field
							String key = fieldObj.optString("name");

							if (!control_type.equals("hidden")) {
								if (control_type.equals("list")) {
									final Spinner spinner = new Spinner(getActivity());
									spinner.setId(R.id.dynamic_spinner);
									// The tag is "required.control_type", for example "1.list";
									// setupUI and the validation pass both split it at the dot.
									if (required != null && !required.equals("")) {
										spinner.setTag(required + "." + control_type);
									}

									JSONArray dataSource = fieldObj.getJSONArray("datasource");

									// each list shows its own options, in the server's order
									spinnerData = new ArrayList<String>();
									for (int j = 0; j < dataSource.length(); j++) {
										JSONObject subfieldObj = dataSource.getJSONObject(j);
										String option = subfieldObj.optString("option");
										String value = subfieldObj.optString("value");
										spinMap.put(key + ":" + option, value);
										spinnerData.add(option);
									}
									// fill in the array list
									if (spinner != null) {
										addItemsOnSpinner(getActivity(), spinner, spinnerData);
									}
									fieldParams.setMargins(margin, margin, margin, 0);
									spinner.setLayoutParams(fieldParams);
									setupUI(spinner, getActivity());
									viewList.add(spinner);
									formbody.addView(spinner);

								} else if (control_type.equalsIgnoreCase("text")) {// for text area since EditText
																					// identifies as a textview
									EditText textView = new EditText(getActivity());
									textView.setId(i + 1);
									textView.setSingleLine(false);

									if (required != null && !required.equals("")) {
										textView.setTag(required + "." + control_type);
									}

									textView.setHint(Utils.capitalizeFirstLetters(fieldObj.optString("placeholder")));
									textView.setGravity(Gravity.TOP | Gravity.LEFT);
									textviewParams.setMargins(margin, margin, margin, 0);
									textView.setLayoutParams(textviewParams);
									setupUI(textView, getActivity());
									viewList.add(textView);
									formbody.addView(textView);
								} else {// EditText
									final EditText editText = new EditText(getActivity());
									// Single-line field ids start at 1000, while text areas use i
									// + 1.
									editText.setId(i + 1000);// up to 999 elements in a form
									editText.setSingleLine(true);

									if (required != null && !required.equals("")) {
										// tag = required.control_type
										editText.setTag(required + "." + control_type);
										// A hint is set only when required is non-empty, and gets
										// " *" only for "1" or "true".
										if (required.trim().equals("1") || required.trim().equals("true")) {
											editText.setHint(Utils.capitalizeFirstLetter(fieldObj
													.optString("placeholder")) + " *");
										} else {
											editText.setHint(Utils.capitalizeFirstLetter(fieldObj
													.optString("placeholder")));
										}
									}

									// auto populate fields with the logged in user's data
									if (fieldObj.optString("placeholder").contains(
											getString(R.string.registration_focus_field))
											|| key.equalsIgnoreCase("name")) {
										editText.requestFocus();
										if (Utils.isNotEmpty(fullName)) {
											editText.setText(fullName);
											editText.setSelection(fullName.trim().length());
										}
									}

									editText.setFocusableInTouchMode(true);

									if (control_type.equals("textfield")) {
										editText.setInputType(InputType.TYPE_CLASS_TEXT);
									} else if (control_type.equals("email")) {
										editText.setInputType(InputType.TYPE_CLASS_TEXT
												| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
										if (Utils.isNotEmpty(email)) {
											editText.setText(email);
											editText.setSelection(email.trim().length());
										}

									} else if (control_type.equals("number")) {
										// Number fields are prefilled with the session phone when
										// one is known.
										editText.setInputType(InputType.TYPE_CLASS_DATETIME);
										if (Utils.isNotEmpty(telePhone)) {
											editText.setText(telePhone);
											editText.setSelection(telePhone.trim().length());
										}
									} else if (control_type.equals("date")) {
										if (editText != null) {
											// No input type and no touch focus, so a tap fires the
											// click listener that opens the picker instead of the
											// keyboard.
											editText.setInputType(InputType.TYPE_NULL);
											editText.setFocusableInTouchMode(false);
											etDisplayDate.add(editText);
											setCurrentDateOnView(editText);
											addListenerOnDateEditText(editText);
										}

									} else if (control_type.equals("hour")) {
										if (editText != null) {
											editText.setInputType(InputType.TYPE_NULL);
											editText.setFocusableInTouchMode(false);
											etDisplayTime.add(editText);
											setCurrentTimeOnView(editText);
											addListenerOnTimeEditText(editText);
										}

									}

									fieldParams.setMargins(margin, margin, margin, 0);
									editText.setLayoutParams(fieldParams);

									setupUI(editText, getActivity());

									// Added to viewList and to the layout in the same order as the
									// JSON, which the submit handler relies on.
									viewList.add(editText);
									formbody.addView(editText);
								}
							}
						}// close for loop traversing the elements to form the view

						// Without submit text the bottom message and submit button are not
						// created.
						if (Utils.isNotEmpty(submitBtnText)) {

							// error message bottom
							msgBottom = new TextView(getActivity());
							msgBottom.setId(R.id.error_message2);
							msgBottom.setVisibility(View.GONE);
							fieldErrorParams.setMargins(margin, margin, margin, 5);
							msgBottom.setLayoutParams(fieldErrorParams);
							msgBottom.setGravity(Gravity.CENTER);
							formbody.setGravity(Gravity.CENTER);
							msgBottom.setBackgroundDrawable(errorMsgBg);
							formbody.addView(msgBottom);

							final Button btnSubmit = new Button(getActivity());
							btnSubmit.setId(R.id.dynamic_button);
							btnSubmit.setBackgroundDrawable(getApplication().getResources().getDrawable(
									R.drawable.ad_btn_blue_large));
							btnSubmit.setText(submitBtnText.toUpperCase());
							btnSubmit.setPadding(10, 0, 10, 0);
							btnSubmit.setTextSize(16);
							btnSubmit.setTextColor(Color.WHITE);
							btnParams.setMargins(margin, margin + margin, margin, margin + margin);
							btnSubmit.setLayoutParams(btnParams);
							formbody.setGravity(Gravity.CENTER);
							formbody.addView(btnSubmit);

							// Collects the values, validates them and starts the upload only when
							// nothing fails.
							btnSubmit.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									loadStatus = true;
									ProgressDialog myProgressDialog = null;
									// The progress dialog is shown only when the progress bar
									// layout is hidden after this dismiss.
									dismissPBar();

									if (loadStatus && pBarLayout.getVisibility() == View.GONE) {
										myProgressDialog = new ProgressDialog(getActivity());
										myProgressDialog.setMessage(getApplication().getResources().getString(
												R.string.data_sending_text));
										myProgressDialog.setCancelable(false);
										myProgressDialog.setIndeterminate(true);
										myProgressDialog.setProgress(0);
										myProgressDialog.show();
									}

									try {
										JSONObject jObject = new JSONObject(results);
										JSONArray fields = jObject.getJSONArray("fields");
										// Moves only on non-hidden fields, so it stays in step
										// with viewList.
										int viewPointer = 0;
										for (int k = 0; k < fields.length(); k++) {

											JSONObject field = fields.getJSONObject(k);
											String control_type = field.optString("control_type");
											String key = field.optString("name");

											// check for control_type, to bypass hidden ones, since it'll cause a
											// mismatch between data gotten from layout in UI, as they don't generate
											// views

											if (!control_type.equals("hidden")) {
												if (control_type.equals("list")) {
													// The option text shown in the spinner is turned
													// back into its value: field "country" showing
													// "Spain" reads spinMap key "country:Spain".
													if (viewList.get(viewPointer) instanceof Spinner) {
														String dataKey = String.valueOf(((Spinner) viewList
																.get(viewPointer)).getSelectedItem());
														mData.put(key, spinMap.get(key + ":" + dataKey));
													}
												} else if (control_type.equals("text")) {
													if (viewList.get(viewPointer) instanceof TextView) {
														TextView tv = (TextView) viewList.get(viewPointer);
														mData.put(key, tv.getText().toString());
													}
												} else {
													if (viewList.get(viewPointer) instanceof EditText) {
														EditText et = (EditText) viewList.get(viewPointer);
														mData.put(key, et.getText().toString());
													}
												}
												viewPointer++;
											} else { // hidden case
												// A hidden field is sent only when default_value is
												// present, not null and not empty.
												if (!field.isNull("default_value")) {
													String default_value = field.optString("default_value");
													if (Utils.isNotEmpty(default_value)) {
														mData.put(key, default_value);
													}
												}
											}
										}

										// The local email counts invalid addresses in this pass;
										// blank counts empty required fields.
										int email = 0, blank = 0;

										// if there are blank elements and invalid email address unfilled
										for (View item : viewList) {
											if (item instanceof EditText) {
												// casting  as available view by type
												EditText curEt = (EditText) item;
												Integer length = curEt.getText().toString().trim().length();
												String tag = null;
												try {//to handle exceptions for invalid tags
													// Fields built with an empty required value have no
													// tag, so toString throws, tag stays null and the
													// field is not checked.
													tag = curEt.getTag().toString();
												} catch (Exception e) {
													e.printStackTrace();
												}

												String tag1 = "";
												String tag2 = "";
												// Tag "1.email" splits into tag1 "1" and tag2
												// ".email".
												if (Utils.isNotEmpty(tag) && tag.contains(".")) {
													// whether the view is required (1 or true) or not
													tag1 = tag.substring(0, tag.indexOf(".")).trim();
													tag2 = tag.substring(tag.indexOf(".")).trim();
												}

												Animation shakeMyHead = AnimationUtils.loadAnimation(getActivity(),
														R.anim.shake);

												if (Utils.isNotEmpty(tag1) && Utils.isNotEmpty(tag2)) {
													if (tag1.equals("1") || tag1.equals("true")) {
														// An empty required field shakes, vibrates for 250
														// ms and gets the error border, and the blank-field
														// message is shown.
														if (length == 0) {
															// shake currently the focused edittext(s) for bad input
															curEt.setAnimation(shakeMyHead);
															// trigger a brief vibration
															vibrate.vibrate(250);
															Utils.onDrawBoarder(curEt, onErrorStrokeColor, "onError");
															// so keyboard won't pop-up
															if (tag2.equals("date") || tag2.equals("hour")) {
																curEt.setFocusable(true);
																curEt.setFocusableInTouchMode(false);
															}

															blank++;
															if (blank != 0) {
																setErrorMessageTopBottom(R.string.blank_field_error);
															}

														} else {
															// A filled required email field is checked for
															// format; a valid one gets the default border and
															// clears the messages only when no error was found
															// earlier in this pass.
															if (tag2.equals(".email")) {
																// now validate email format
																if (Utils.isEmailValid(((EditText) item).getText()
																		.toString().trim())) {
																	Utils.onDrawBoarder(curEt, defaultStrokeColor, "");
																	if (blank == 0 && email == 0) {
																		msgTop.setVisibility(View.GONE);
																		msgBottom.setVisibility(View.GONE);
																	}
																} else {
																	curEt.setAnimation(shakeMyHead);
																	vibrate.vibrate(250);
																	Utils.onDrawBoarder(curEt, onErrorStrokeColor,
																			"onError");
																	// A blank-field message shown earlier in this pass
																	// is not replaced by the email message.
																	if (blank == 0) {
																		setErrorMessageTopBottom(R.string.email_field_error);
																	}
																	email++;
																}

															} else {
																Utils.onDrawBoarder(curEt, defaultStrokeColor, "");
															}
														}
													} else {
														Utils.onDrawBoarder(curEt, defaultStrokeColor, "");
													}
												}
											}
										}

										// post http request
										if (blank != 0 || email != 0 || !haveNetConnection()) {
											if (myProgressDialog != null && myProgressDialog.isShowing()) {
												myProgressDialog.dismiss();
											}
										} else {
											if (submitTask != null) {
												submitTask.cancel(true);
											}
											// The task gets this task's own mData map and the
											// progress dialog, which it closes when the reply
											// arrives.
											submitTask = new FormDataSubmitTask(mData, getActivity(), myProgressDialog);
											try {
												if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
													submitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
															post_url);
												} else {
													submitTask.execute(post_url);
												}
											} catch (RejectedExecutionException e) {
												// Unable to start new Task
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

							});
						}

						// Styles the finished form: field borders, text size and colours, and
						// submit button text from the style map.
						try {
							int loopLength = formbody.getChildCount();
							for (int i = 0; i < loopLength; i++) {
								View view = formbody.getChildAt(i);
								// maintain default colors
								if (view != null) {
									if (view instanceof EditText || view instanceof Spinner) {
										Utils.onDrawBoarder(view, defaultStrokeColor, "");

										if (view instanceof EditText) {
											EditText etFieldText = (EditText) view;// to access specific textView
											// functions like setText
											etFieldText.setTextColor(ColorParser.parseColor(styleMap.get("text_color")));
											etFieldText.setTextSize(Float.valueOf(styleMap.get("text_size")));

											// Child 2 is the first field when a headline and the
											// top message precede it; without a headline it is the
											// second field.
											if (i == 2) {
												etFieldText.requestFocus();
											}
											etFieldText.setHintTextColor(ColorParser.parseColor(styleMap
													.get("hint_text_color")));
										}

										Utils.onDrawBoarder(view, onFocusStrokeColor, "onFocus");

									}
									if (view instanceof Button) {
										Button submitBtn = (Button) view;
										submitBtn.setTextColor(ColorParser
												.parseColor(styleMap.get("submit_button_text_color")));
										submitBtn.setTextSize(Float.valueOf(styleMap.get("submit_button_text_size")));

										// "NO" lowercases the button text, which was set in upper
										// case when the button was built.
										if (styleMap.get("submit_button_text_is_uppercase").equalsIgnoreCase("NO")) {
											// converting to lowercase, since default is uppercase
											submitBtn.setText(submitBtn.getText().toString().toLowerCase());
										}
									}

									if (view instanceof TextView) {

									}

									if (view instanceof ClickableTextView) {

									}
								}
							}
						} catch (NumberFormatException e) {
							e.printStackTrace();
							dismissPBar();
						}
						dismissPBar();
					} catch (JSONException e) {
						e.printStackTrace();
						dismissPBar();
					}
				} else {
					// Result is empty and seems as no data was received
					dismissPBar();
					handleExceptions(offlineBody, pBarLayout, "nonet");
				}
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
				dismissPBar();
			}
			dismissPBar();
		}
	}

	// submit form
	private class FormDataSubmitTask extends AsyncTask<String, Void, String> {

		/**
		 * The dialog comes from the submit click and may be null; it is closed and dropped once
		 * the reply is handled.
		 */
		private ProgressDialog mProgressDialog = null;
		/**
		 * Set to the map passed in, so later submit clicks writing to that map change the same
		 * object.
		 */
		private HashMap<String, String> mData = new HashMap<String, String>();// to store post data in view elements
																				// in form
		private Context mCtx;

		public FormDataSubmitTask(HashMap<String, String> values, Context ctx, ProgressDialog progressDialog) {
			mData = values;
			mCtx = ctx;
			mProgressDialog = progressDialog;
		}

		protected void onPreExecute() {
			if (loadStatus && mProgressDialog == null) {
				mProgressDialog.show();
			}
		}

		/**
		 * Posts every entry as a UTF-8 URL-encoded form field with its value trimmed; any failure,
		 * including a null value making trim throw, gives an empty result.
		 */
		protected String doInBackground(String... paramUrls) {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(paramUrls[0]);
			// create empty response
			HttpResponse response;
			String result = "";
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(mData.size());
				for (Map.Entry<String, String> entry : mData.entrySet()) {
					nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue().trim()));
				}

				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
				response = httpclient.execute(httppost);

				if (response.getEntity() != null) {
					try {
						result = EntityUtils.toString(response.getEntity());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				if (!result.trim().equals("") && result != null) {
					try {
						JSONObject jObject = new JSONObject(result);
						// show feedback from server to the user
						Integer feedback = jObject.getInt("code");
						String feedbackMessage = jObject.optString("message");
						if (feedback != 0) {
							if (feedback == 200) {
								showSuccessMessage(mCtx, feedbackMessage);
							}

							if (feedback == 201) {
								showFailureAlert(mCtx, feedbackMessage);
							}
						}
						if (mProgressDialog != null && mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
							mProgressDialog = null;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						if (mProgressDialog != null && mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
							mProgressDialog = null;
						}
					}

				} else {
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}

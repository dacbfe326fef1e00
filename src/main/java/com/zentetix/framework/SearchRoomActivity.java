/*
 * Collects a hotel search (city, check-in and check-out dates, and a person count) and starts
 * HotelListActivity with them as string extras. Each chosen date is kept as a Calendar in the tag
 * of its day-label view. updateCheckin and updateCheckout both draw the date and store that tag,
 * and the search button reads the tags back. The city text arrives from SearchRoomViewActivity
 * through onActivityResult. One CalendarDialog serves both date containers, and each container
 * click swaps in its own listener before showing it.
 */
package com.zentetix.framework;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class SearchRoomActivity extends ZenteTixActivity {

	private TextView checkin_day_label;
	private TextView checkout_day_label;
	private TextView title;
	private TextView checkin_day_number;
	private TextView checkin_month_name;
	private TextView checkout_day_number;
	private TextView checkout_month_name;
	private Button search_btn;
	private EditText search_view;
	/**
	 * Shared by both date pickers, so its selection listener must be reset on every open;
	 * otherwise a pick would go to whichever container opened it last.
	 */
	private CalendarDialog calendar;
	private ImageView search_icon;
	private TextView checkin_label;
	private TextView checkout_label;
	private LinearLayout checkin_container;
	private LinearLayout checkout_container;
	private String controller_args;
	private TextView person_label;
	private Button person_minus;
	private Button person_plus;
	private TextView person_count_display; 
	private HashMap<String, Object> values;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		onCreateContentView();
	}

	@Override
	public void onCreateContentView() {
		
		setContentView(R.layout.search_room_layout,R.id.container);
		dismissPBar();
		
		calendar = new CalendarDialog(this, null);
		title = (TextView) findViewById(R.id.title);
		checkin_label = (TextView) findViewById(R.id.checkin_label);
		checkout_label = (TextView) findViewById(R.id.checkout_label);
		person_label = (TextView) findViewById(R.id.personLabel);
		
		search_view = (EditText) findViewById(R.id.search);
		search_icon = (ImageView) findViewById(R.id.search_icon);
		
		IconDrawable search_icon_d = new IconDrawable(mContext, Iconify.IconValue.fa_search);
		search_icon_d.color(ColorParser.parseColor("9a9a9a"));
		search_icon.setImageDrawable(search_icon_d);
		
		// Assumes the launching intent carries extras; when it has none, getExtras returns null
		// and this line throws.
		controller_args = getIntent().getExtras().getString("controller_args");
		
		search_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent_city_list = new Intent(SearchRoomActivity.this, SearchRoomViewActivity.class);
			 	// Request code 100 is not checked on return; onActivityResult acts on the result
			 	// code alone.
			 	startActivityForResult(intent_city_list,100);
			}
		});
		
 		checkin_container = (LinearLayout) findViewById(R.id.checkin_container);
 		checkout_container = (LinearLayout) findViewById(R.id.checkout_container);
 		
		checkin_day_label = (TextView) findViewById(R.id.checkin_day_label);
		checkin_day_number = (TextView) findViewById(R.id.checkin_day_number);
		checkin_month_name = (TextView) findViewById(R.id.checkin_month_name);
 
		checkout_day_label = (TextView) findViewById(R.id.checkout_day_label);
		checkout_day_number = (TextView) findViewById(R.id.checkout_day_number);
		checkout_month_name = (TextView) findViewById(R.id.checkout_month_name);
		
		person_minus = (Button) findViewById(R.id.personMinus);
		person_plus = (Button) findViewById(R.id.personPlus);
		person_count_display = (TextView) findViewById(R.id.personCountDisplay);
		person_minus.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				subPerson();
			}
		});
		person_plus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addPerson();
			} 
		});
		
		search_btn = (Button) findViewById(R.id.search_btn);
 		search_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Dates are checked before the city, so a bad date range is reported even when the
				// city is also empty. The tags are non-null here because initCalendar ran during
				// setup.
				if(!isValidDate((Calendar)checkin_day_label.getTag(),(Calendar)checkout_day_label.getTag())){
					showDatePickerError();
					return;
				}

				String city = search_view.getText().toString();
				if(city == null || city.length() == 0){
					showCityPickerError();
					return;
				}
				
				String checkin_date = "";
				String checkout_date = "";

				Calendar checkin = (Calendar)checkin_day_label.getTag();
				Calendar checkout = (Calendar)checkout_day_label.getTag();
				String network = "myroomnetwork";
				
				// Calendar.MONTH is zero-based, hence the +1. A single digit is padded, so March
				// gives 2+1=3, then "03".
				String chekin_month = String.valueOf((checkin.get(Calendar.MONTH)+1));
				if(chekin_month != null && chekin_month.length() == 1)chekin_month = "0"+chekin_month;
				String chekout_month = String.valueOf((checkout.get(Calendar.MONTH)+1));
				if(chekout_month != null && chekout_month.length() == 1)chekout_month = "0"+chekout_month;
				
				// The day of month is zero-padded too (yyyy-MM-dd).
				checkin_date = checkin.get(Calendar.YEAR)+"-"+chekin_month+"-"+String.format(Locale.US, "%02d", checkin.get(Calendar.DAY_OF_MONTH));
				checkout_date = checkout.get(Calendar.YEAR)+"-"+chekout_month+"-"+String.format(Locale.US, "%02d", checkout.get(Calendar.DAY_OF_MONTH));
			
				// Sent as the displayed text, not as a number.
				String pax = person_count_display.getText().toString();
				
				Intent hotel_list_activity_intent = new Intent(mContext, HotelListActivity.class);
				hotel_list_activity_intent.putExtra("city", city);
				hotel_list_activity_intent.putExtra("network", network);
				hotel_list_activity_intent.putExtra("checkin_date", checkin_date);
				hotel_list_activity_intent.putExtra("checkout_date", checkout_date);
				hotel_list_activity_intent.putExtra("pax", pax);
				startActivity(hotel_list_activity_intent);

			}
		});
 		
 		checkin_container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Choosing a check-in also moves check-out to two days after it, which keeps the
				// pair valid for isValidDate.
				calendar.setOnSelectedDateListener(new CalendarDialog.OnSelectedDateListener() {
					@Override
					public void onSelectedDate(Calendar date) {
						updateCheckin(date);
						// Cloned so that adding two days leaves the Calendar just stored as the
						// check-in tag unchanged. For example, picking the 30th of a 31-day month
						// gives the 1st of the next month, because add rolls over.
						Calendar check_out = (Calendar) date.clone();
						check_out.add(Calendar.DAY_OF_YEAR, 2);
						updateCheckout(check_out);
					}
				});
				// Opens the dialog on the date now shown for this field.
				calendar.setStartDate((Calendar)checkin_day_label.getTag());
				calendar.show();
			}
		});
 		
 		checkout_container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				calendar.setOnSelectedDateListener(new CalendarDialog.OnSelectedDateListener() {
					@Override
					public void onSelectedDate(Calendar date) {
						updateCheckout(date);
					}
				});
				calendar.setStartDate((Calendar)checkout_day_label.getTag());
				calendar.show();
			}
		});
 		
 		// Must follow the view lookups, because it writes into the day-label views and sets the
 		// tags the search button depends on.
 		initCalendar();
		applySettings();
		
	}
	
	private void applySettings() {
		
		// Light is used for labels, buttons and input, Regular for weekday and month names, and
		// Medium for the day numbers.
		FontManager fontManager = FontManager.getInstance(mContext);
		fontManager.getFont("HelveticaNeue-Italic.otf");
		Typeface helveticaNeueLight = fontManager.getFont("HelveticaNeue-LightLight.otf");
		Typeface helveticaNeueRegular = fontManager.getFont("HelveticaNeue-LightRegular.otf");
		Typeface helveticaNeueMedium = fontManager.getFont("HelveticaNeue-LightMedium.otf");

		title.setTypeface(helveticaNeueLight);
		search_view.setTypeface(helveticaNeueLight);
		checkin_label.setTypeface(helveticaNeueLight);
		checkout_label.setTypeface(helveticaNeueLight);
		checkin_day_label.setTypeface(helveticaNeueRegular);
		checkout_day_label.setTypeface(helveticaNeueRegular);
		checkin_month_name.setTypeface(helveticaNeueRegular);
		checkout_month_name.setTypeface(helveticaNeueRegular);
		checkin_day_number.setTypeface(helveticaNeueMedium);
		checkout_day_number.setTypeface(helveticaNeueMedium);
		person_label.setTypeface(helveticaNeueLight);
		person_count_display.setTypeface(helveticaNeueLight);
		person_plus.setTypeface(helveticaNeueLight);
		person_minus.setTypeface(helveticaNeueLight);
		
		search_btn.setTypeface(helveticaNeueLight);
		
	}

	/**
	 * The count never drops below 1. For example, "2" becomes 1 and is shown, and minus turns
	 * disabled because 1 < 2. At "1" the decrement gives 0, which fails the check, so the text
	 * stays 1. Only the background changes; the button still receives clicks.
	 */
	private void subPerson() {
		String count_s = person_count_display.getText().toString();
		int person_count = Integer.parseInt(count_s);
		if(--person_count > 0){
			person_count_display.setText( String.valueOf(person_count) );
			person_plus.setBackgroundResource(R.drawable.person_btn_normal);
		} 
		if(person_count < 2){
			person_minus.setBackgroundResource(R.drawable.person_btn_disabled);
		} 
	}

	/**
	 * The count is capped at 99. "98" becomes 99 and is shown. A click at "99" fails 100 < 100, so
	 * the text stays and plus turns disabled. Any increment turns minus back to normal.
	 */
	private void addPerson() {
		
		String count_s = person_count_display.getText().toString();
		int person_count = Integer.parseInt(count_s); 
		if(person_count+1 < 100){
			person_count_display.setText( String.valueOf(++person_count) );
			person_minus.setBackgroundResource(R.drawable.person_btn_normal);
		} else {
			person_plus.setBackgroundResource(R.drawable.person_btn_disabled);
		}
	} 
	
	/**
	 * Compares full instants, so check-out must be strictly later than check-in; equal instants
	 * fail.
	 */
	private boolean isValidDate(Calendar checkinDate, Calendar checkoutDate) {

		Date checkin = checkinDate.getTime();
		Date checkout = checkoutDate.getTime();
		return checkout.after(checkin);  
	}

	private void initCalendar() {
		
		// Holds the current time of day, and check-out below copies it, so the default range is
		// exactly two days.
		Calendar now = Calendar.getInstance(Locale.getDefault());
		updateCheckin(now);
		
		Calendar checkout = Calendar.getInstance(Locale.getDefault());
		checkout.add(Calendar.DAY_OF_YEAR, 2);
		updateCheckout(checkout);
	}

	private void showDatePickerError() {
		showErrorDialog( mContext.getString(R.string.book_room_check_date) );
	}
	
	
	private void showCityPickerError() {
		showErrorDialog( mContext.getString(R.string.book_room_missing_city) );
	}
 
	/**
	 * Shows the short weekday and long month name in upper case, and the day number unpadded. It
	 * stores the Calendar object itself as the tag, so the search button reads this same instance.
	 */
	private void updateCheckin(Calendar cal) {

		String day_name = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
		checkin_day_label.setText(day_name.toUpperCase());
		
		String month_name = cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
		checkin_month_name.setText(month_name.toUpperCase());
		
		int day_number = cal.get(Calendar.DAY_OF_MONTH);
		checkin_day_number.setText(String.valueOf(day_number));
		
		checkin_day_label.setTag(cal);
 
	}

	/**
	 * Mirrors updateCheckin for the check-out views and tag, without any check against check-in; a
	 * check-out chosen on its own can fall on or before check-in until search validates it.
	 */
	private void updateCheckout(Calendar cal) {

		String day_name = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
		checkout_day_label.setText(day_name.toUpperCase());
		
		String month_name = cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
		checkout_month_name.setText(month_name.toUpperCase());
		
		int day_number = cal.get(Calendar.DAY_OF_MONTH);
		checkout_day_number.setText(String.valueOf(day_number));
		
		checkout_day_label.setTag(cal);
 		
	}

	@Override
	protected void onActivityResult(int requestCode,int resultCode, Intent data) {
		
		// A null title keeps the previous city text; any other result code leaves the field
		// untouched.
		if(resultCode == SearchRoomViewActivity.RESULT_CITY && data != null){
			String title = data.getExtras().getString("title");
			if(title != null)search_view.setText(title);  
		}
		super.onActivityResult(requestCode, resultCode, data);  
	} 
 
}

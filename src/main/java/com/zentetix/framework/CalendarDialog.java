/*
 * Shows a dialog where the user picks a date by stepping the day, month and year with plus and
 * minus buttons, then confirms with OK. A single Calendar instance is the working date. init
 * stores it as the tag of the three labels. Each step button reads it back from the day label's
 * tag, shifts it in place through doOperation and redraws it with updateDisplay. OK hands that
 * same object to the listener and then dismisses the dialog. Because the tag is the same object as
 * now, getStartDate also shows the steps the user has taken.
 */
package com.zentetix.framework;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Calendar;

public class CalendarDialog extends Dialog{

	private Button dayPlus, dayMinus, monthPlus, monthMinus, yearPlus, yearMinus, ok;
	private TextView dayLabel, monthLabel, yearLabel;
	/**
	 * Working date. It stays null until init creates the current date or setStartDate supplies a
	 * copy.
	 */
	private Calendar now = null;
	private OnSelectedDateListener onSelectedDateListener;
	/**
	 * These two enums pick which field doOperation shifts and in which direction; together they
	 * name the six step buttons.
	 */
	private static enum OPERATION_TYPE{ADD, SUBTRACT};
	private static enum FIELD_TYPE{DAY, MONTH, YEAR};
	
	public interface OnSelectedDateListener{
		void onSelectedDate(Calendar selectedDate);
	}
	
	/**
	 * Only this constructor takes a listener. Dialogs built with the other constructors report
	 * nothing on OK until setOnSelectedDateListener is called, because OK checks for null first.
	 */
	public CalendarDialog(Context context, OnSelectedDateListener onSelectedDateListener) {
		super(context);
		this.onSelectedDateListener = onSelectedDateListener;
		init();
	}
	
	public CalendarDialog(Context context, int theme) {
		super(context, theme);
		init();
	}
	
	
	public CalendarDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		init();
	}

	/**
	 * Can run more than once, since setStartDate calls it again. Each run re-inflates the layout,
	 * so the view fields and click listeners are bound to fresh views. now is replaced only when
	 * it is null.
	 */
	private void init() {
		this.setTitle("Seleziona la data");
		if(now == null){
			now = Calendar.getInstance();
		}
		setContentView(R.layout.calendar_view);
		
		dayPlus = (Button) findViewById(R.id.dayPlus);
		dayMinus = (Button) findViewById(R.id.dayMinus);
		dayLabel = (TextView) findViewById(R.id.displayDay);

		monthPlus = (Button) findViewById(R.id.monthPlus);
		monthMinus = (Button) findViewById(R.id.monthMinus);
		monthLabel = (TextView) findViewById(R.id.displayMonth);

		yearPlus = (Button) findViewById(R.id.yearPlus);
		yearMinus = (Button) findViewById(R.id.yearMinus);
		yearLabel = (TextView) findViewById(R.id.displayYear);
		
		ok = (Button) findViewById(R.id.ok);
		
		// Must run before any listener can fire, because the handlers read the date back from
		// dayLabel's tag and would get null without it.
		updateDisplay(now);
		
		// Each step handler takes the working date from dayLabel's tag rather than from now, and
		// doOperation changes that object in place.
		yearMinus.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Calendar updatedDate = doOperation((Calendar) dayLabel.getTag(), FIELD_TYPE.YEAR, OPERATION_TYPE.SUBTRACT);
				updateDisplay(updatedDate);
			}
			
		});
		yearPlus.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Calendar updatedDate = doOperation((Calendar) dayLabel.getTag(), FIELD_TYPE.YEAR, OPERATION_TYPE.ADD);
				updateDisplay(updatedDate);
			}
			
		});
		monthMinus.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Calendar updatedDate = doOperation((Calendar) dayLabel.getTag(), FIELD_TYPE.MONTH, OPERATION_TYPE.SUBTRACT);
				updateDisplay(updatedDate);
			}
			
		});
		monthPlus.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Calendar updatedDate = doOperation((Calendar) dayLabel.getTag(), FIELD_TYPE.MONTH, OPERATION_TYPE.ADD);
				updateDisplay(updatedDate);
			}
			
		});
		dayPlus.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Calendar updatedDate = doOperation((Calendar) dayLabel.getTag(), FIELD_TYPE.DAY, OPERATION_TYPE.ADD);
				updateDisplay(updatedDate);
			}
			
		});
		dayMinus.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Calendar updatedDate = doOperation((Calendar) dayLabel.getTag(), FIELD_TYPE.DAY, OPERATION_TYPE.SUBTRACT);
				updateDisplay(updatedDate);
			}
			
		});
		
		ok.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if(onSelectedDateListener != null){
					// The listener receives the working Calendar object itself rather than a copy.
					onSelectedDateListener.onSelectedDate((Calendar)dayLabel.getTag());
				}
				dismiss();
			}
			
		});
	}

	/**
	 * All three labels carry the same Calendar as tag, but only dayLabel's tag is read back.
	 * Calendar.MONTH is zero-based, so January is shown as 1.
	 */
	private void updateDisplay(Calendar updatedDate) {
		dayLabel.setText(String.valueOf(updatedDate.get(Calendar.DAY_OF_MONTH)));
		dayLabel.setTag(updatedDate);
		monthLabel.setText(String.valueOf(updatedDate.get(Calendar.MONTH)+1));
		monthLabel.setTag(updatedDate);
		yearLabel.setText(String.valueOf(updatedDate.get(Calendar.YEAR)));
		yearLabel.setTag(updatedDate);
	}

	/**
	 * Changes cal through Calendar.add and returns it, so a step carries into the larger fields.
	 * Stepping a day from 31 December gives 1 January of the next year. Adding a month to 31
	 * January gives the last day of February, because add clamps the day to the new month's
	 * length.
	 */
	private Calendar doOperation(Calendar cal, FIELD_TYPE field_type, OPERATION_TYPE operation_type) {
		if(field_type == FIELD_TYPE.DAY && operation_type == OPERATION_TYPE.ADD){
			cal.add(Calendar.DAY_OF_YEAR, 1);
		}
		
		if(field_type == FIELD_TYPE.DAY && operation_type == OPERATION_TYPE.SUBTRACT){
			cal.add(Calendar.DAY_OF_YEAR, -1);
		}
		
		if(field_type == FIELD_TYPE.MONTH && operation_type == OPERATION_TYPE.ADD){
			cal.add(Calendar.MONTH, 1);
		}
		
		if(field_type == FIELD_TYPE.MONTH && operation_type == OPERATION_TYPE.SUBTRACT){
			cal.add(Calendar.MONTH, -1);
		}
		
		if(field_type == FIELD_TYPE.YEAR && operation_type == OPERATION_TYPE.ADD){
			cal.add(Calendar.YEAR, 1);
		}
		
		if(field_type == FIELD_TYPE.YEAR && operation_type == OPERATION_TYPE.SUBTRACT){
			cal.add(Calendar.YEAR, -1);
		}
		return cal;
	}

	/**
	 * Returns the working instance itself, including any steps already taken in the dialog.
	 */
	public Calendar getStartDate() {
		return now;
	}

	/**
	 * Clones the argument so that later edits by the caller do not move the dialog's date, then
	 * reruns init to rebuild the views around it. Passing null makes init fall back to the current
	 * date.
	 */
	public void setStartDate(Calendar now) {
		this.now = now == null ? null : (Calendar) now.clone();
		init();
	}

	public OnSelectedDateListener getOnSelectedDateListener() {
		return onSelectedDateListener;
	}

	public void setOnSelectedDateListener(OnSelectedDateListener onSelectedDateListener) {
		this.onSelectedDateListener = onSelectedDateListener;
	}
	
	
}

/*
 * Shows a form for a gift's details (sender, receiver, message, and either a receiver email or
 * QR-code delivery) and returns them to the calling activity. getData copies values from the
 * starting intent into data before the layout is built. updateUI then fills the fields from data
 * or from defaults. The email and save buttons switch between the two delivery modes, and next
 * validates the form and stores it. The result always goes back with code 200, as string extras
 * built from data.
 */
package com.zentetix.framework;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class GiftFormActivity extends ZenteTixActivity {

	/**
	 * Holds the gift being edited; its keys match the extras read in getData and written out by
	 * makeIntentData.
	 */
	private HashMap<String, String> data = new HashMap<String, String>();
	private Button email, save, next, deleteGift;
	private EditText reciver_email, reciverName, senderName, message;

	private LinearLayout qrcode_wrapper, deleteGiftWrapper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getData must run first because updateUI and the QR-mode check at the end of
		// onCreateContentView both read data.
		getData();
		onCreateContentView();
		dismissPBar();
	}

	@Override
	public void onCreateContentView() {
		setContentView(R.layout.gift_form_layout, R.id.wrapper);
		bgContainer.setImageDrawable(new ColorDrawable(Color.parseColor("#e1e1e1")));

		email = (Button) findViewById(R.id.email);
		save = (Button) findViewById(R.id.save);
		qrcode_wrapper = (LinearLayout) findViewById(R.id.qrcode_icon_wrapper);
		reciver_email = (EditText) findViewById(R.id.reciverEmail);
		reciverName = (EditText) findViewById(R.id.reciverName);
		senderName = (EditText) findViewById(R.id.senderName);
		message = (EditText) findViewById(R.id.message);
		next = (Button) findViewById(R.id.next);
		deleteGiftWrapper = (LinearLayout) findViewById(R.id.deleteGiftWrapper);
		deleteGift = (Button) findViewById(R.id.deleteGift);
		

		
		updateUI();

		// Removing the gift empties data and resets the fields; back then returns this empty map
		// unless next refills it.
		deleteGift.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(data!=null){
					data.clear();
				}
				updateUI();
			}
		});
		
		email.setBackground(getApplication().getResources().getDrawable(
				R.drawable.mail_gift_button_selected));
		save.setBackground(getApplication().getResources().getDrawable(
				R.drawable.save_gift_button_normal));
		email.setTextColor(getApplication().getResources().getColor(
				android.R.color.white));
		save.setTextColor(Color.parseColor("#9a9a9a"));

		// Email mode: the email button is highlighted, the receiver email field is shown and the
		// QR code area is hidden.
		email.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				v.setBackground(getApplication().getResources().getDrawable(
						R.drawable.mail_gift_button_selected));
				save.setBackground(getApplication()
						.getResources()
						.getDrawable(R.drawable.save_gift_button_normal));
				email.setTextColor(getApplication().getResources().getColor(
						android.R.color.white));
				save.setTextColor(Color.parseColor("#9a9a9a"));
				reciver_email.setVisibility(View.VISIBLE);
				qrcode_wrapper.setVisibility(View.GONE);

			}
		});

		// QR mode: the email field is hidden and emptied, so a later next stores an empty receiver
		// email with delivery mode "1".
		save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				v.setBackground(getApplication().getResources().getDrawable(
						R.drawable.save_gift_button_selected));
				email.setBackground(getApplication().getResources().getDrawable(
						R.drawable.mail_gift_button_normal));
				save.setTextColor(getApplication().getResources().getColor(
						android.R.color.white));
				email.setTextColor(Color.parseColor("#9a9a9a"));
				reciver_email.setVisibility(View.GONE);
				qrcode_wrapper.setVisibility(View.VISIBLE);
				reciver_email.getText().clear();
			}
		});

		next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (isValidFormData()) {
					if(data!=null)
						data.clear();
					data.put("reciver_name", reciverName.getText().toString());
					data.put("sender_name", senderName.getText().toString());
					data.put("message", message.getText().toString());
					data.put("reciver_email", reciver_email.getText().toString());
					// The mode is read from the email field's visibility: visible means email
					// delivery, "0"; hidden means QR code, "1".
					data.put("delivery_mode", (reciver_email.getVisibility() == View.VISIBLE ? "0" : "1"));
					
				
					Intent inte = makeIntentData();
					// The caller receives result code 200 with the extras, and finishing right
					// away closes the form.
					setResult(200, inte);
					finish();
				}

			}
		});
		// a gift kept as a QR code ("1") opens in that mode again
		if (data != null && "1".equals(data.get("delivery_mode")))
			save.performClick();
	}

	/**
	 * Checks the sender name, then the receiver name, then the email only in email mode; the first
	 * empty field shows its error dialog and ends the check.
	 */
	private boolean isValidFormData() {


		if (senderName.getText().toString().length() == 0) {
			showErrorDialog(getApplication().getResources().getString(R.string.gift_form_required_sender_name));
			return false;
		}
		if (reciverName.getText().toString().length() == 0) {
			showErrorDialog(getApplication().getResources().getString(R.string.gift_form_required_reciver_name));
			return false;
		}
		if (reciver_email.getVisibility() == View.VISIBLE) {
			if (reciver_email.getText().toString().length() == 0) {
				showErrorDialog(getApplication().getResources().getString(R.string.gift_form_required_reciver_email));
				return false;
			}
		}

		return true;
	}

	@Override
	public void onBackPressed() {
		// Back returns data as it was loaded or last cleared, not the current field contents, so
		// unsaved edits are dropped.
		Intent inte = makeIntentData();
		setResult(200, inte);
		finish();
	}

	private Intent makeIntentData() {
		Intent inte = new Intent();
		// An empty map yields an intent with no extras.
		Iterator<Map.Entry<String, String>> it = data.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> pairs = it.next();
			inte.putExtra(pairs.getKey(), pairs.getValue());
		}
		return inte;
	}


	private void updateUI() {

		HashMap<String, String> sessionManager = SessionProvider.sessionManager(this);

		// The default sender is the session user's first name and surname joined by a space.
		String default_sender_name = sessionManager.get(UserData.KEY_USER_FIRST_NAME) + " "
				+ sessionManager.get(UserData.KEY_USER_SURNAME);

		
		
		if (data != null && data.size() > 0) {
			reciverName.setText(data.get("reciver_name"));
			// An empty or missing stored sender name falls back to the session user's name.
			senderName.setText((data.get("sender_name") != null && data.get("sender_name").length() != 0) ? (String) data.get("sender_name")
					: default_sender_name);
			message.setText(data.get("message"));
			reciver_email.setText(data.get("reciver_email"));
			// The delete button is offered only when a gift exists.
			deleteGiftWrapper.setVisibility(View.VISIBLE);
		} else {
			reciverName.setText("");
			senderName.setText(default_sender_name);
			message.setText("");
			reciver_email.setText("");
			deleteGiftWrapper.setVisibility(View.GONE);
		}

	}

	private void getData() {
		// Once any extra is present, all five keys are put, even with null values, so updateUI
		// then treats the form as an existing gift.
		if (getIntent().getExtras() != null && getIntent().getExtras().size() > 0) {
			String reciver_name = getIntent().getExtras().getString("reciver_name");
			String sender_name = getIntent().getExtras().getString("sender_name");
			String message = getIntent().getExtras().getString("message");
			String reciver_email = getIntent().getExtras().getString("reciver_email");
			String delivery_mode = getIntent().getExtras().getString("delivery_mode");

			data.put("reciver_name", reciver_name);
			data.put("sender_name", sender_name);
			data.put("message", message);
			data.put("reciver_email", reciver_email);
			data.put("delivery_mode", delivery_mode);
		}
	}
}

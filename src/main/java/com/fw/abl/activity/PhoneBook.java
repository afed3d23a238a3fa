/*
 * Edits the current device's phone book as up to 20 rows of phone and name. The device model sets
 * how many rows are shown, and the rows beyond that are hidden. For a user login the model comes
 * from the cached device list; otherwise it comes from the settings. The caller passes the list in
 * as the dhb extra, which fills the rows in order. The confirm button packs every shown row back
 * into the same format and returns it with RESULT_OK.
 */
package com.fw.abl.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.Application;
import com.fw.gps.util.AppSettings;
import com.fw.gps.util.ServerRequest;
import com.fw.viditrack.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneBook extends BaseActivity implements ServerRequest.ResponseListener {
	/**
	 * model stays 0 when no device-list entry matches, which falls through to the 10-row case.
	 * maxContacts is the number of rows both read and written.
	 */
	int model, maxContacts;
	private EditText[] nameEdits, phoneEdits;
	/**
	 * Entry i of each array is row i + 1. Because each array has 20 entries, maxContacts must
	 * never exceed 20.
	 */
	private int[] nameIds = new int[] { R.id.et_name1, R.id.et_name2,
			R.id.et_name3, R.id.et_name4, R.id.et_name5, R.id.et_name6,
			R.id.et_name7, R.id.et_name8, R.id.et_name9, R.id.et_name10,
			R.id.et_name11, R.id.et_name12, R.id.et_name13, R.id.et_name14,
			R.id.et_name15, R.id.et_name16, R.id.et_name17, R.id.et_name18,
			R.id.et_name19, R.id.et_name20};
	private int[] phoneIds = new int[] { R.id.et_phone1, R.id.et_phone2,
			R.id.et_phone3, R.id.et_phone4, R.id.et_phone5, R.id.et_phone6,
			R.id.et_phone7, R.id.et_phone8, R.id.et_phone9, R.id.et_phone10,
			R.id.et_phone11, R.id.et_phone12, R.id.et_phone13, R.id.et_phone14,
			R.id.et_phone15, R.id.et_phone16, R.id.et_phone17, R.id.et_phone18,
			R.id.et_phone19, R.id.et_phone20};
	/**
	 * dhbParts stays null when the extra is missing or is 4 characters or shorter; every row is
	 * then left empty with only its hint.
	 */
	private String dhbData;
	String[] dhbParts;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.phonebook);
		if (AppSettings.getInstance(PhoneBook.this).getLoginType() == 0) {
			// Searches for the entry whose id equals the current device id. An entry that fails to
			// parse is printed and skipped, and the search goes on.
			for (int i = 0; i < Application.getDeviceList().length(); i++) {
				try {
					JSONObject infoJsonObj = Application.getDeviceList().getJSONObject(i);
					if (AppSettings.getInstance(PhoneBook.this).getDeviceId() == infoJsonObj.getInt("id")) {
						model = infoJsonObj.getInt("model");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			model = AppSettings.getInstance(PhoneBook.this).getDeviceModel();
		}
		// The device model decides how many phone book entries are shown
		if(model == 164) {
			maxContacts = 20;
		} else if(model == 163 || model == 165 || model == 166) {
			findViewById(R.id.linearLayout_phonebook16).setVisibility(View.GONE);
			findViewById(R.id.linearLayout_phonebook17).setVisibility(View.GONE);
			findViewById(R.id.linearLayout_phonebook18).setVisibility(View.GONE);
			findViewById(R.id.linearLayout_phonebook19).setVisibility(View.GONE);
			findViewById(R.id.linearLayout_phonebook20).setVisibility(View.GONE);
			maxContacts = 15;
		} else {
			findViewById(R.id.linearLayout_phonebook11).setVisibility(View.GONE);
			findViewById(R.id.linearLayout_phonebook12).setVisibility(View.GONE);
			findViewById(R.id.linearLayout_phonebook13).setVisibility(View.GONE);
			findViewById(R.id.linearLayout_phonebook14).setVisibility(View.GONE);
			findViewById(R.id.linearLayout_phonebook15).setVisibility(View.GONE);
			findViewById(R.id.linearLayout_phonebook16).setVisibility(View.GONE);
			findViewById(R.id.linearLayout_phonebook17).setVisibility(View.GONE);
			findViewById(R.id.linearLayout_phonebook18).setVisibility(View.GONE);
			findViewById(R.id.linearLayout_phonebook19).setVisibility(View.GONE);
			findViewById(R.id.linearLayout_phonebook20).setVisibility(View.GONE);
			maxContacts = 10;
		}
		findViewById(R.id.button_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						finish();
					}
				});
		findViewById(R.id.button_confirm).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						saveContacts();
					}
				});
		// Entries are "phone,name", separated by '-'
		dhbData = getIntent().getStringExtra("dhb");
		if(dhbData != null && dhbData.length() > 4) {
			dhbParts = dhbData.split("-");
		}
		nameEdits = new EditText[maxContacts];
		phoneEdits = new EditText[maxContacts];
		for(int i = 0; i < maxContacts; i++) {
			nameEdits[i] = (EditText) findViewById(nameIds[i]);
			// Each hint is the name string followed by the row number, so row 3 ends in 3.
			nameEdits[i].setHint(getResources().getString(R.string.name) + (i + 1));
			phoneEdits[i] = (EditText) findViewById(phoneIds[i]);
			// Part i fills row i, and parts beyond maxContacts are ignored. For example,
			// "123,Ann-456" gives row 1 phone 123 and name Ann, and gives row 2 phone 456 with an
			// empty name.
			if (dhbParts != null && i < dhbParts.length
					&& dhbParts[i] != null) {
				String[] fields = dhbParts[i].split(",");
				if(fields != null && fields.length >= 1)
					phoneEdits[i].setText(fields[0]);
				if (fields != null && fields.length >= 2)
					nameEdits[i].setText(fields[1]);
			}
		}
	}
	private void saveContacts() {
		String result = "";
		// Every shown row is written, an empty one as a lone comma, so row positions survive. With
		// 10 rows and only row 1 holding 123 and Ann, the result is "123,Ann-,-,-,-,-,-,-,-,-,".
		for(int i = 0; i < maxContacts; i++) {
			result += phoneEdits[i].getText().toString() + "," + nameEdits[i].getText().toString();
			if(i < maxContacts - 1) {
				result += "-";
			}
		}
		// The caller receives the string under the key dhbs, not under the dhb key it sent.
		Intent intent = new Intent();
		intent.putExtra("dhbs", result);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	@Override
	public void onResponse(String action, int type, String result) {
		try {
			JSONObject customer = new JSONObject(result);
			if (customer.getInt("state") == 0) {
				((TextView) findViewById(R.id.textView_customername)).setText(customer.getString("name"));
				((TextView) findViewById(R.id.textView_username)).setText(customer.getString("loginName"));
				((TextView) findViewById(R.id.textView_contact)).setText(customer.getString("contact"));
				((TextView) findViewById(R.id.textView_contactphone)).setText(customer.getString("phone"));
				((TextView) findViewById(R.id.textView_email)).setText(customer.getString("email"));
				((TextView) findViewById(R.id.textView_address)).setText(customer.getString("address"));
			} else {
				Toast.makeText(PhoneBook.this, R.string.getdataerror, 3000).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}

/*
 * Shows the details of the device selected in settings and lets them be edited and saved. onCreate
 * asks for the details, and onResponse fills both the read-only TextViews and the hidden EditTexts
 * with the same values. The save button has two roles: the first click swaps in the edit fields
 * and enables the filter boxes, and the next click sends the update. A reply with state 2005
 * copies the edited values back to the text views, stores the new name in settings and leaves edit
 * mode; 2003 reports that the nickname exists; any other state reports failure and stays in edit
 * mode.
 */
package com.fw.abl.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.AppSettings;
import com.fw.gps.util.ServerRequest;
import com.fw.viditrack.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a device's details and lets them be edited and saved. code 0 marks the detail response and
 * code 1 marks the update response.
 */
public class DeviceInfo extends BaseActivity implements ServerRequest.ResponseListener {

	/**
	 * These boxes still take clicks outside edit mode, but their click listeners below undo each
	 * change.
	 */
	private CheckBox lbsCheckBox;
	private CheckBox wifiCheckBox;
	/**
	 * False until the first click on save, and true from then until an update returns state 2005.
	 */
	private boolean editing;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requested before setContentView, as Android requires.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.deviceinfo);

		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DeviceInfo.this.finish();
			}
		});
		lbsCheckBox = (CheckBox) findViewById(R.id.checkBox_filter_LBS);
		wifiCheckBox = (CheckBox) findViewById(R.id.checkBox_filter_WIFI);
		findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Entering edit mode only changes visibility. The EditTexts already hold the
				// values from the detail reply, so editing starts from the current data.
				if (!editing) {
					((TextView) findViewById(R.id.textView_devicecarno)).setVisibility(View.GONE);
					((TextView) findViewById(R.id.textView_devicename)).setVisibility(View.GONE);
					((TextView) findViewById(R.id.textView_devicephone)).setVisibility(View.GONE);
					((TextView) findViewById(R.id.textView_devicecontact)).setVisibility(View.GONE);
					((TextView) findViewById(R.id.textView_devicecontactphone)).setVisibility(View.GONE);
					((EditText) findViewById(R.id.editText_devicecarno)).setVisibility(View.VISIBLE);
					((EditText) findViewById(R.id.editText_devicename)).setVisibility(View.VISIBLE);
					((EditText) findViewById(R.id.editText_devicephone)).setVisibility(View.VISIBLE);
					((EditText) findViewById(R.id.editText_devicecontact)).setVisibility(View.VISIBLE);
					((EditText) findViewById(R.id.editText_devicecontactphone)).setVisibility(View.VISIBLE);
					// The boxes are disabled again after a successful save in onResponse.
					lbsCheckBox.setEnabled(true);
					wifiCheckBox.setEnabled(true);
					editing = true;
					((ImageButton) findViewById(R.id.button_save)).setImageResource(R.drawable.save);
				} else {
					// Code 1 sends the reply to the update branch of onResponse.
					ServerRequest request = new ServerRequest(DeviceInfo.this, 1,
							(String) getResources().getText(R.string.loading), "UpdateDevice");
					// Every text field is trimmed before sending, and the two filter boxes are
					// sent as the strings "1" or "0".
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("DeviceID", AppSettings.getInstance(DeviceInfo.this).getDeviceId());
					params.put("DeviceName", ((EditText) findViewById(R.id.editText_devicename)).getText().toString().trim());
					params.put("CarNum", ((EditText) findViewById(R.id.editText_devicecarno)).getText().toString().trim());
					params.put("PhoneNumbe", ((EditText) findViewById(R.id.editText_devicephone)).getText().toString().trim());
					params.put("CarUserName", ((EditText) findViewById(R.id.editText_devicecontact)).getText().toString().trim());
					params.put("CellPhone", ((EditText) findViewById(R.id.editText_devicecontactphone)).getText().toString().trim());
					params.put("IsLBS", lbsCheckBox.isChecked() ? "1" : "0");
					params.put("IsWifi", wifiCheckBox.isChecked() ? "1" : "0");
					request.setResponseListener(DeviceInfo.this);
					request.execute(params);
				}
			}
		});
		((EditText) findViewById(R.id.editText_devicecarno)).setVisibility(View.GONE);
		((EditText) findViewById(R.id.editText_devicename)).setVisibility(View.GONE);
		((EditText) findViewById(R.id.editText_devicephone)).setVisibility(View.GONE);
		((EditText) findViewById(R.id.editText_devicecontact)).setVisibility(View.GONE);
		((EditText) findViewById(R.id.editText_devicecontactphone)).setVisibility(View.GONE);
		
		// Code 0 sends the reply to the detail branch of onResponse.
		ServerRequest request = new ServerRequest(DeviceInfo.this, 0,
				(String) getResources().getText(R.string.loading), "GetDeviceDetail");
		// The detail request sends only the device id and the time zone from settings.
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", AppSettings.getInstance(DeviceInfo.this).getDeviceId());
		params.put("TimeZones", AppSettings.getInstance(DeviceInfo.this).getTimeZone());
		request.setResponseListener(this);
		request.execute(params);

		// Outside edit mode a click is undone
		lbsCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting the box back to its old state undoes the click's toggle, so the value
				// stays as the server gave it, and the toast asks the user to enter edit mode
				// first.
				if (!editing) {
					Toast.makeText(getApplicationContext(), R.string.please_open_edit, 3000).show();
					lbsCheckBox.setChecked(!lbsCheckBox.isChecked());
				}
			}
		});

		wifiCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!editing) {
					Toast.makeText(getApplicationContext(), R.string.please_open_edit, 3000).show();
					wifiCheckBox.setChecked(!wifiCheckBox.isChecked());
				}
			}
		});
	}

	@Override
	public void onResponse(String tag, int code, String result) {
		try {
			JSONObject jresult = new JSONObject(result);
			// state is read before dispatch. A reply that fails to parse, or lacks a key read
			// below, is logged by the catch, and the screen is left as it was.
			int state = jresult.getInt("state");
			// Dispatches on the code given when each request was built.
			if (code == 0) {
				// The serial number, expiry time and type are only displayed; the editable fields
				// are written to both their TextView and their EditText.
				if (state == 0) {

					((TextView) findViewById(R.id.textView_devicename)).setText(jresult.getString("name"));
					((TextView) findViewById(R.id.textView_devicesn)).setText(jresult.getString("sn"));
					((TextView) findViewById(R.id.textView_deviceexpreid)).setText(jresult.getString("hireExpireTime"));
					((TextView) findViewById(R.id.textView_devicemodel)).setText(jresult.getString("type"));
					((TextView) findViewById(R.id.textView_devicephone)).setText(jresult.getString("phone"));
					((TextView) findViewById(R.id.textView_devicecontact)).setText(jresult.getString("userName"));
					((TextView) findViewById(R.id.textView_devicecontactphone)).setText(jresult.getString("cellPhone"));
					((TextView) findViewById(R.id.textView_devicecarno)).setText(jresult.getString("carNum"));
					
					((EditText) findViewById(R.id.editText_devicename)).setText(jresult.getString("name"));					
					((EditText) findViewById(R.id.editText_devicephone)).setText(jresult.getString("phone"));
					((EditText) findViewById(R.id.editText_devicecontact)).setText(jresult.getString("userName"));
					((EditText) findViewById(R.id.editText_devicecontactphone)).setText(jresult.getString("cellPhone"));
					((EditText) findViewById(R.id.editText_devicecarno)).setText(jresult.getString("carNum"));
					// Each flag is applied only when non-empty: "1" checks the box, and any other
					// number unchecks it. JSONObject.getString throws for a missing key, which the
					// catch logs.
					if(jresult.getString("isLBS")!=null&&jresult.getString("isLBS").length()>0){
						lbsCheckBox.setChecked(Integer.parseInt(jresult.getString("isLBS")) == 1);
					}
					if(jresult.getString("isWifi")!=null&&jresult.getString("isWifi").length()>0){
						wifiCheckBox.setChecked(Integer.parseInt(jresult.getString("isWifi")) == 1);
					}
					
				} else {
					Toast.makeText(this, R.string.getdataerror, 3000).show();
				}
			} else {
				// This branch handles update replies: 2003 means the nickname exists and 2005
				// means the save succeeded.
				if (state == 2003) {
					Toast.makeText(this, R.string.nickname_exists,3000).show();
				} else if(state == 2005){
					((TextView) findViewById(R.id.textView_devicecarno)).setText(((EditText) findViewById(R.id.editText_devicecarno)).getText().toString().trim());
					((TextView) findViewById(R.id.textView_devicename)).setText(((EditText) findViewById(R.id.editText_devicename)).getText().toString().trim());
					((TextView) findViewById(R.id.textView_devicephone)).setText(((EditText) findViewById(R.id.editText_devicephone)).getText().toString().trim());
					((TextView) findViewById(R.id.textView_devicecontact)).setText(((EditText) findViewById(R.id.editText_devicecontact)).getText().toString().trim());
					((TextView) findViewById(R.id.textView_devicecontactphone)).setText(((EditText) findViewById(R.id.editText_devicecontactphone)).getText().toString().trim());
					
					((TextView) findViewById(R.id.textView_devicecarno)).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.textView_devicename)).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.textView_devicephone)).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.textView_devicecontact)).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.textView_devicecontactphone)).setVisibility(View.VISIBLE);
					((EditText) findViewById(R.id.editText_devicecarno)).setVisibility(View.GONE);
					((EditText) findViewById(R.id.editText_devicename)).setVisibility(View.GONE);
					((EditText) findViewById(R.id.editText_devicephone)).setVisibility(View.GONE);
					((EditText) findViewById(R.id.editText_devicecontact)).setVisibility(View.GONE);
					((EditText) findViewById(R.id.editText_devicecontactphone)).setVisibility(View.GONE);
					// DeviceHistoryViewG reads this settings name for its marker titles, so later
					// screens show the new name.
					AppSettings.getInstance(this).setDeviceName(((EditText) findViewById(R.id.editText_devicename)).getText().toString().trim());
					lbsCheckBox.setEnabled(false);
					wifiCheckBox.setEnabled(false);
					Toast.makeText(this, R.string.saveSucess, 3000).show();
					((ImageButton) findViewById(R.id.button_save)).setImageResource(R.drawable.edit);
					// Clearing the flag makes the next save click enter edit mode again instead of
					// sending.
					this.editing = false;
				}else{
					// On failure, edit mode and the typed values are kept so the user can correct
					// them and save again.
					Toast.makeText(this, R.string.savefailed, 3000).show();
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

}

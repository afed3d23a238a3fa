/*
 * Loads the signed-in user's account details with GetUserInfo, sending the stored user id and time
 * zone, and fills six text views from the reply; the back button only finishes.
 */
package com.fw.abl.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.AppSettings;
import com.fw.gps.util.ServerRequest;
import com.fw.viditrack.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo extends BaseActivity implements ServerRequest.ResponseListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.userinfo);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Request code 1 is passed, but onResponse never checks it, since this screen makes only
		// this one request.
		ServerRequest request = new ServerRequest(this, 1, (String) this.getResources().getText(
				R.string.loading), "GetUserInfo");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("UserID", AppSettings.getInstance(this).getUserId());
		params.put("TimeZones", AppSettings.getInstance(this).getTimeZone());
		request.setResponseListener(this);
		request.execute(params);
	}

	@Override
	public void onResponse(String request_tag, int what, String response) {
		try {
			JSONObject json = new JSONObject(response);
			int state = json.getInt("state");
			// State 0 fills name, login name, contact, phone, email and address; any other state
			// shows a generic error toast. A missing key throws JSONException, which is caught and
			// logged, leaving the views after it unset.
			if (state == 0) {
				TextView customerName = (TextView) this
						.findViewById(R.id.textView_customername);
				customerName.setText(json.getString("name"));
				TextView username = (TextView) this
						.findViewById(R.id.textView_username);
				username.setText(json.getString("loginName"));
				TextView contact = (TextView) this
						.findViewById(R.id.textView_contact);
				contact.setText(json.getString("contact"));
				TextView contactphone = (TextView) this
						.findViewById(R.id.textView_contactphone);
				contactphone.setText(json.getString("phone"));
				TextView email = (TextView) this.findViewById(R.id.textView_email);
				email.setText(json.getString("email"));
				TextView address = (TextView) this
						.findViewById(R.id.textView_address);
				address.setText(json.getString("address"));
			} else {
				Toast.makeText(this, R.string.getdataerror, 3000)
						.show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}

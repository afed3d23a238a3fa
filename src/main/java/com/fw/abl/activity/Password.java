/*
 * Lets the user change the login password. The save button checks the three fields in order, then
 * sends the old and new passwords to the server with either the user ID or the device ID,
 * depending on the stored login type. The server's answer comes back to onResponse. On success,
 * onResponse updates the remembered password when that setting is on and closes the screen.
 */
package com.fw.abl.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.fw.gps.util.AppSettings;
import com.fw.gps.util.ServerRequest;
import com.fw.viditrack.R;

import java.util.HashMap;

/**
 * Screen for changing the password of the logged-in user account or device. Success and failure
 * are both reported in onResponse.
 */
public class Password extends BaseActivity implements ServerRequest.ResponseListener {
	/**
	 * These hold the current password, the new password and its repeat; every read of them trims
	 * the text first.
	 */
	private EditText oldPassword, newPassword, confirmPassword;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.password);
		oldPassword = (EditText) findViewById(R.id.editText_password);
		newPassword = (EditText) findViewById(R.id.editText_newpassword);
		confirmPassword = (EditText) findViewById(R.id.editText_newpassword2);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checks run in this order, and only the first one that fails shows its toast:
				// old password empty, new password empty, new password shorter than 6 characters,
				// repeat not equal, new password equal to 123456. For example, " abc12 " trims to
				// 5 characters and fails the length check.
				if(oldPassword.getText().toString().trim().length() == 0) {
					Toast.makeText(Password.this, R.string.old_password_cannot_be_empty, 3000).show();
				} else if(newPassword.getText().toString().trim().length() == 0) {
					Toast.makeText(Password.this, R.string.new_password_cannot_be_empty, 3000).show();
				} else if(newPassword.getText().toString().trim().length() < 6) {
					Toast.makeText(Password.this, R.string.new_password_length_error, 3000).show();
				} else if(!confirmPassword.getText().toString().trim().equals(newPassword.getText().toString().trim())) {
					Toast.makeText(Password.this, R.string.confirm_password_error, 3000).show();
				} else if(newPassword.getText().toString().trim().equals("123456")) {
					Toast.makeText(Password.this, R.string.pwd_too_simple, 3000).show();
				} else {
					// Login type 0 is a user account, otherwise a device login
					if(AppSettings.getInstance(Password.this).getLoginType() == 0) {
						// Both branches send the same trimmed passwords and differ only in the
						// method name and the ID parameter. The listener is set before execute so
						// that the result reaches onResponse.
						ServerRequest request = new ServerRequest(Password.this, 0, true, "UpdateUserPass");
						HashMap<String, Object> params = new HashMap<String, Object>();
						params.put("UserID", AppSettings.getInstance(Password.this).getUserId());
						params.put("OldPass", oldPassword.getText().toString().trim());
						params.put("NewPass", newPassword.getText().toString().trim());
						request.setResponseListener(Password.this);
						request.execute(params);
					} else {
						ServerRequest request = new ServerRequest(Password.this, 0, true, "UpdateDevicePass");
						HashMap<String, Object> params = new HashMap<String, Object>();
						params.put("DeviceID", AppSettings.getInstance(Password.this).getDeviceId());
						params.put("OldPass", oldPassword.getText().toString().trim());
						params.put("NewPass", newPassword.getText().toString().trim());
						request.setResponseListener(Password.this);
						request.execute(params);
					}
				}
			}
		});
		
	}
	@Override
	public void onResponse(String method, int code, String result) {
		// Only a result that parses to 1 counts as success; any other number shows the failure
		// toast and leaves the screen open.
		if(Integer.parseInt(result) == 1) {
			// The new password is read from the field again at response time. It is stored only
			// when remember is on, so the saved copy matches the changed password.
			if(AppSettings.getInstance(Password.this).isRemember()) {
				AppSettings.getInstance(Password.this).setPassword(newPassword.getText().toString().trim());
			}
			Toast.makeText(Password.this, R.string.change_password_success, 3000).show();
			finish();
		} else {
			Toast.makeText(Password.this, R.string.change_password_fail, 3000).show();
		}
	}

}

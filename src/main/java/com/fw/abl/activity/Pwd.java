/*
 * Lets the user set a new password, checks the two entries on the device, then makes one server
 * call and reacts to its numeric reply. The save click picks the user or the device password
 * endpoint by login type. onResponse stores the new password on success and moves on to a main map
 * screen.
 */
package com.fw.abl.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.fw.gps.util.AppSettings;
import com.fw.gps.util.ServerRequest;
import com.fw.gps.util.ServerRequest.ResponseListener;
import com.fw.viditrack.R;

import java.util.HashMap;

/*
 * 改密码
 */
public class Pwd extends BaseActivity implements ResponseListener {
	
	/**
	 * Both fields are read trimmed, so leading and trailing spaces never count towards the length
	 * check or the match.
	 */
	private EditText newPasswordEdit,confirmPasswordEdit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pwd);
		newPasswordEdit = (EditText) findViewById(R.id.editText_newpassword);
		confirmPasswordEdit = (EditText) findViewById(R.id.editText_newpassword2);
		
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
			//保存密码
			@Override
			public void onClick(View arg0) {
				// Checks run in this order and only the first failure is shown: empty, under 6
				// characters, confirmation differs, equals "123456". For example "abc12" trims to
				// 5 characters, so it stops at the length check even if the confirmation also
				// differs.
				if (Pwd.this.newPasswordEdit.getText().toString().trim()
						.length() == 0) {
					Toast.makeText(Pwd.this, R.string.new_password_cannot_be_empty, 3000).show();
				} else if (Pwd.this.newPasswordEdit.getText().toString()
						.trim().length() < 6) {
					Toast.makeText(Pwd.this, R.string.new_password_length_error, 3000).show();
				} else if (!Pwd.this.confirmPasswordEdit.getText().toString()
						.trim()
						.equals(Pwd.this.newPasswordEdit.getText().toString().trim())) {
					Toast.makeText(Pwd.this, R.string.confirm_password_error, 3000).show();
				} else if (Pwd.this.newPasswordEdit.getText().toString()
						.trim().equals("123456")) {
					Toast.makeText(Pwd.this, R.string.pwd_too_simple, 3000).show();
				} else {
					// Login type 0 changes the user account password keyed by UserID, and any
					// other type changes the device password keyed by DeviceID. Both send "123456"
					// as OldPass, the password Safety checks for before it opens this screen.
					if (AppSettings.getInstance(Pwd.this).getLoginType() == 0) {
						ServerRequest request = new ServerRequest(Pwd.this,0, true, "UpdateUserPass");
						HashMap<String, Object> params = new HashMap<String, Object>();
						params.put("UserID", AppSettings.getInstance(Pwd.this).getUserId());
						params.put("OldPass", "123456");
						params.put("NewPass", newPasswordEdit.getText().toString().trim());
						request.setAlertOnError(true);
						request.setResponseListener(Pwd.this);
						request.execute(params);
					} else {
						ServerRequest request = new ServerRequest(Pwd.this,0, true, "UpdateDevicePass");
						HashMap<String, Object> params = new HashMap<String, Object>();
						params.put("DeviceID", AppSettings.getInstance(Pwd.this).getDeviceId());
						params.put("OldPass", "123456");
						params.put("NewPass",newPasswordEdit.getText().toString().trim());
						request.setAlertOnError(true);
						request.setResponseListener(Pwd.this);
						request.execute(params);
					}
				}
			}
		});
		
	}

	@Override
	public void onResponse(String method, int code, String result) {
		// A ConnError reply is shown as a network error. Any other reply must be an integer
		// string, because Integer.parseInt throws on other text.
		if (result.equals("ConnError")) {
			Toast.makeText(Pwd.this, R.string.PS_change_pwd_web_error, 3000).show();
		} else {
			int state = Integer.parseInt(result);
			// Only 1 counts as success. The stored password is taken from the still-filled field,
			// so Safety's "123456" check no longer matches afterwards.
			if (state == 1) {
				AppSettings.getInstance(Pwd.this).setPassword(newPasswordEdit.getText().toString()
						.trim());
				// 密码修改成功
					Toast.makeText(Pwd.this, R.string.change_password_success,3000).show();
					// Map type 1 opens WMainG and any other value opens WMain. finish removes this
					// screen so back does not return to it.
					if (AppSettings.getInstance(Pwd.this).getMapType() == 1) {
						startActivity(new Intent(Pwd.this,WMainG.class));
					} else {
						startActivity(new Intent(Pwd.this,WMain.class));
					}
					finish();
			} else {
				// 密码修改失败
				Toast.makeText(Pwd.this, R.string.change_password_fail,3000).show();
				
			}
		}

	}

}

/*
 * Sending and following up share one ResponseListener. The SendCommandByAPP reply arrives with
 * code 1 as a plain string, either a negative failure code or the new command's id; each
 * GetResponse poll reply arrives with code 2 as JSON. A good send starts pollHandler, which polls
 * at once and again 5 seconds after each "not yet" answer, while a second queued message ends the
 * wait after 50 seconds. endWait is the one exit: it clears queued messages and the dialog. Love
 * overrides getLayoutId and onSend and reuses the rest.
 */
package com.fw.abl.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.fw.gps.util.AppSettings;
import com.fw.gps.util.ServerRequest;
import com.fw.viditrack.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the watch a command typed by the user, then asks up to three times, 5 seconds apart,
 * whether the watch answered.
 */
public class Command extends BaseActivity implements ServerRequest.ResponseListener {

	/**
	 * Protected so subclasses such as Love can read the fields in onSend.
	 */
	protected EditText typeEdit, paramEdit;
	/**
	 * commandId is the id the send reply returned and is sent with every poll; retryCount counts
	 * the polls made for it, from 1 up to 3.
	 */
	private int commandId, retryCount;
	private Dialog waitDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The layout is set before the lookups below, so a subclass layout needs button_back and
		// button_send or the listener setup fails.
		setContentView(getLayoutId());
		typeEdit = (EditText) this.findViewById(R.id.editText_type);
		paramEdit = (EditText) this.findViewById(R.id.editText_param);

		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		findViewById(R.id.button_send).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onSend();
			}
		});
	}

	protected int getLayoutId() {
		return R.layout.command;
	}

	protected void onSend() {
		if (typeEdit.getText().toString().trim().length() == 0) {
			Toast.makeText(this, R.string.no_empty, 3000).show();
		} else {
			sendCommand(typeEdit.getText().toString().trim(), paramEdit.getText().toString().trim());
		}
	}

	protected void sendCommand(String commandType, String param) {
		ServerRequest request = new ServerRequest(this, 1, true, "SendCommandByAPP");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("SN", "");
		params.put("DeviceID", AppSettings.getInstance(this).getDeviceId());
		params.put("CommandType", commandType);
		params.put("Model", 0);
		params.put("Paramter", param);
		request.setResponseListener(this);
		request.execute(params);
	}

	@Override
	public void onResponse(String method, int code, String result) {
		if (code == 1) {
			// The send reply is not JSON: "-1" to "-5" are failure codes and anything else is read
			// as the numeric command id.
			if (result.equals("-1")) {
				Toast.makeText(this, R.string.device_notexist, 3000).show();
			} else if (result.equals("-2")) {
				Toast.makeText(this, R.string.device_offline, 3000).show();
			} else if (result.equals("-3")) {
				Toast.makeText(this, R.string.command_send_failed, 3000).show();
			} else if (result.equals("-4")) {
				Toast.makeText(this, R.string.command_invalid, 3000).show();
			} else if (result.equals("-5")) {
				Toast.makeText(this, R.string.commandsave, 3000).show();
			} else {
				waitDialog = Step.createProgressDialog(this,
						getResources().getString(R.string.commandsendwaitresponse));
				waitDialog.show();
				commandId = Integer.parseInt(result);
				// The immediate poll below counts as the first of three.
				retryCount = 1;
				pollHandler.sendEmptyMessage(0);
				// Ends the wait if the polls themselves get no reply.
				pollHandler.sendEmptyMessageDelayed(1, 50000);
			}
		} else {
			try {
				JSONObject json = new JSONObject(result);
				int state = json.getInt("state");
				if (state == 0 && json.getInt("isResponse") != 0) {
					endWait(R.string.commandsendsuccess);
				} else if (state == 0 && retryCount < 3) {
					retryCount++;
					pollHandler.sendEmptyMessageDelayed(0, 5000);
				} else if (state == 0) {
					endWait(R.string.commandsendtimeout);
				} else if (state == 2002) {
					endWait(R.string.no_result);
				} else {
					endWait(R.string.getdataerror);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void endWait(int textRes) {
		// Cancels any queued poll together with the 50-second timeout.
		pollHandler.removeCallbacksAndMessages(null);
		// The null check lets a later endWait, such as a poll reply arriving after the wait ended,
		// skip the dismiss.
		if (waitDialog != null) {
			waitDialog.dismiss();
			waitDialog = null;
		}
		Toast.makeText(this, textRes, 3000).show();
	}

	/**
	 * what 0 sends one GetResponse poll (its reply comes back with code 2); what 1 is the
	 * 50-second timeout.
	 */
	private Handler pollHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				endWait(R.string.commandsendtimeout);
				return;
			}
			// Code 2 sends the reply to onResponse's JSON branch rather than the send-reply
			// branch.
			ServerRequest request = new ServerRequest(Command.this, 2, false, "GetResponse");
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("CommandID", commandId);
			params.put("TimeZones", AppSettings.getInstance(Command.this).getTimeZone());
			request.setResponseListener(Command.this);
			request.execute(params);
		}
	};
}

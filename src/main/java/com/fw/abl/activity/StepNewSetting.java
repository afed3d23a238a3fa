/*
 * Shows and edits a device's step-counting settings: two text values, an on/off checkbox sent as
 * the PEDO command, and three daily time ranges sent as WALKTIME. On start it works out the device
 * model and requests the current settings with GetDeviceSetInfo. That reply fills the fields and
 * the cached strings weight, pace, pedo and period1–3. Checkbox and period changes go out through
 * sendCommand; a command id in the reply starts a polling loop through queryResultHandler, guarded
 * by a 50-second Timer and a progress dialog that the result, error or timeout path tears down.
 * Leaving the screen saves the two text values through UpdateStep only if they differ from the
 * loaded ones.
 */
package com.fw.abl.activity;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.fw.gps.util.AppSettings;
import com.fw.gps.util.Application;
import com.fw.gps.util.ServerRequest;
import com.fw.viditrack.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class StepNewSetting extends BaseActivity implements View.OnClickListener,
		ServerRequest.ResponseListener {
	/**
	 * Parses and formats the period buttons' text; parsed values carry only hour and minute on the
	 * same fixed day, so the OK handler's comparisons depend on time of day alone.
	 */
	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	Dialog selectTimeDialog;

	/**
	 * Values last loaded from the server; both back paths compare the edit fields with these to
	 * decide whether to call updateStep. They start empty, so a back press before the load
	 * finishes compares against empty strings.
	 */
	String weight = "";
	String pace = "";
	String pedo;
	private EditText paceCmEdit;
	private EditText weightKgEdit;
	private CheckBox pedoCheckBox;
	private TextView periodView;
	private Dialog progressDialog;
	/**
	 * Each holds one "HH:mm-HH:mm" range; the defaults seed the dialog until a GetDeviceSetInfo
	 * reply replaces them.
	 */
	String period1 = "00:00-00:00", period2 = "00:00-00:00",
			period3 = "00:00-00:00";
	/**
	 * Id returned by SendCommandByAPP, polled through GetResponse by queryResultHandler.
	 */
	private int commandId;
	/**
	 * These are the request codes handed to ServerRequest and returned as `what` in onResponse, so
	 * they must stay distinct.
	 */
	private final int STATE_GET = 0;
	private final int STATE_UPDATE = 1;
	private final int STATE_SEND = 2;
	private final int STATE_RESULT = 3;
	/**
	 * Stays 0 when no device-list entry matches the stored id.
	 */
	private int model;
	/**
	 * Number of GetResponse queries made for the current command; set to 1 when a new command is
	 * accepted.
	 */
	private int retryCount;
	/**
	 * The give-up timer for the pending command; replaced on each new command and cancelled when a
	 * result or error arrives.
	 */
	Timer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.step_new_setting);
		// Login type 0 finds the model in the cached device list by matching the stored device id;
		// other login types read it straight from the settings.
		if (AppSettings.getInstance(this).getLoginType() == 0) {
			for (int i = 0; i < Application.getDeviceList().length(); i++) {
				try {
					JSONObject obj = Application.getDeviceList().getJSONObject(i);
					int id = AppSettings.getInstance(StepNewSetting.this).getDeviceId();
					if (id == obj.getInt("id")) {
						model = obj.getInt("model");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			model = AppSettings.getInstance(StepNewSetting.this).getDeviceModel();
		}
		findViewById(R.id.button_back).setOnClickListener(this);
		findViewById(R.id.rl_period).setOnClickListener(this);
		findViewById(R.id.cb_pace).setOnClickListener(this);
		periodView = (TextView) findViewById(R.id.tv_period);
		paceCmEdit = (EditText) this.findViewById(R.id.et_pace_cm);
		weightKgEdit = (EditText) this.findViewById(R.id.et_weight_kg);
		pedoCheckBox = (CheckBox) findViewById(R.id.cb_pace);
		// The request is asynchronous; the fields are filled later in onResponse under STATE_GET.
		loadDeviceSettings();
		// Model 163 hides the pace row.
		if (model == 163) {
			findViewById(R.id.relativeLayout_pace).setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			// Guards the equals calls below against null before comparing the loaded values with
			// the edits.
			if (pace == null) {
				pace = "";
			}
			if (weight == null) {
				weight = "";
			}
			// Saves only when either text changed; finish runs at once without waiting for the
			// UpdateStep reply.
			if (!weight.equals(weightKgEdit.getText().toString())
					|| !pace.equals(paceCmEdit.getText().toString())) {
				updateStep();
			}
			finish();
			break;
		case R.id.rl_period:
			showPeriodDialog();
			break;
		case R.id.cb_pace:
			// The click has already toggled the checkbox, so its new state is sent: "1" when
			// checked, "0" otherwise.
			sendCommand("PEDO", pedoCheckBox.isChecked() ? "1" : "0");
			break;
		default:
			break;
		}
	}

	/**
	 * Builds the three-period dialog anew each time, seeding each start/end button from period1–3
	 * split at "-", e.g. "08:00-12:00" gives 08:00 and 12:00.
	 */
	private void showPeriodDialog() {
		// Cancels any earlier instance so only one period dialog is open.
		if (selectTimeDialog != null) {
			selectTimeDialog.cancel();
		}
		View view = this.getLayoutInflater()
				.inflate(R.layout.dialog_select_time, null);
		selectTimeDialog = new Dialog(StepNewSetting.this,
				R.style.transparentFrameWindowStyle);
		selectTimeDialog.setContentView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// These width and height values take effect through onWindowAttributesChanged just before
		// showing, so the dialog spans the screen width.
		WindowManager.LayoutParams params = selectTimeDialog.getWindow().getAttributes();
		params.width = ViewGroup.LayoutParams.FILL_PARENT;
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		final TextView titleA = (TextView) view.findViewById(R.id.tv_a);
		final TextView titleB = (TextView) view.findViewById(R.id.tv_b);
		final TextView titleC = (TextView) view.findViewById(R.id.tv_c);
		titleA.setText(this.getString(R.string.period_n) + "1:");
		titleB.setText(this.getString(R.string.period_n) + "2:");
		titleC.setText(this.getString(R.string.period_n) + "3:");
		final Button startA = (Button) view.findViewById(R.id.btn_start_a);
		final Button endA = (Button) view.findViewById(R.id.btn_end_a);
		final Button startB = (Button) view.findViewById(R.id.btn_start_b);
		final Button endB = (Button) view.findViewById(R.id.btn_end_b);
		final Button startC = (Button) view.findViewById(R.id.btn_start_c);
		final Button endC = (Button) view.findViewById(R.id.btn_end_c);
		if (!TextUtils.isEmpty(period1)) {
			startA.setText(period1.split("-")[0]);
			endA.setText(period1.split("-")[1]);
		}
		if (!TextUtils.isEmpty(period2)) {
			startB.setText(period2.split("-")[0]);
			endB.setText(period2.split("-")[1]);
		}
		if (!TextUtils.isEmpty(period3)) {
			startC.setText(period3.split("-")[0]);
			endC.setText(period3.split("-")[1]);
		}
		// Each button is bound only after its text is set, because bindTimePicker parses the
		// current text as the picker's starting time.
		bindTimePicker(startA);
		bindTimePicker(endA);
		bindTimePicker(startB);
		bindTimePicker(endB);
		bindTimePicker(startC);
		bindTimePicker(endC);
		Button btn_OK = (Button) view.findViewById(R.id.btn_OK);
		Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
		btn_OK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Calendar start = Calendar.getInstance();
					start.setTime(timeFormat.parse(startA.getText().toString()));
					Calendar end = Calendar.getInstance();
					end.setTime(timeFormat.parse(endA.getText().toString()));
					// Calendar.compareTo returns 1 only when start is later, so equal times pass:
					// "00:00" to "00:00" is accepted, while "18:00" to "08:00" shows the toast and
					// keeps the dialog open. The B and C pairs get the same check.
					if (start.compareTo(end) == 1) {
						Toast.makeText(StepNewSetting.this,
								R.string.time_not_right_PS, Toast.LENGTH_SHORT)
								.show();
						return;
					}

					start.setTime(timeFormat.parse(startB.getText().toString()));
					end.setTime(timeFormat.parse(endB.getText().toString()));
					if (start.compareTo(end) == 1) {
						Toast.makeText(StepNewSetting.this,
								R.string.time_not_right_PS, Toast.LENGTH_SHORT)
								.show();
						return;
					}

					start.setTime(timeFormat.parse(startC.getText().toString()));
					end.setTime(timeFormat.parse(endC.getText().toString()));
					if (start.compareTo(end) == 1) {
						Toast.makeText(StepNewSetting.this,
								R.string.time_not_right_PS, Toast.LENGTH_SHORT)
								.show();
						return;
					}

					// Joins the ranges as "start-end,start-end,start-end", e.g.
					// "08:00-12:00,13:00-18:00,00:00-00:00", the same shape onResponse splits
					// jbqTime from.
					String periods = startA.getText().toString() + "-"
							+ endA.getText().toString() + ","
							+ startB.getText().toString() + "-"  
							+ endB.getText().toString() + ","
							+ startC.getText().toString() + "-"
							+ endC.getText().toString();
					// The summary row shows only the first range; period1–3 themselves change only
					// when a later load runs after a confirmed command.
					periodView
							.setText(startA.getText().toString() + "-"
									+ endA.getText().toString());
					sendCommand("WALKTIME", periods);
					selectTimeDialog.cancel();
				} catch (ParseException e1) {
					e1.printStackTrace();
				}
			}
		});
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTimeDialog.cancel();
			}
		});
		selectTimeDialog.onWindowAttributesChanged(params);
		selectTimeDialog.setCanceledOnTouchOutside(true);
		selectTimeDialog.show();
	}

	/**
	 * Attaches a 24-hour TimePickerDialog to a button, starting from the time parsed from its
	 * text. The parsed Date is shared with the listener and updated on each pick, so reopening
	 * starts at the last chosen time. If the text does not parse, the exception is caught and no
	 * listener is attached.
	 */
	private void bindTimePicker(final Button button) {
		try {
			final Date time = timeFormat.parse(button.getText().toString());
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(time);
					new TimePickerDialog(StepNewSetting.this,
							new TimePickerDialog.OnTimeSetListener() {
								@Override
								public void onTimeSet(TimePicker view,
										int hour, int minute) {
									Calendar now = Calendar.getInstance();
									now.set(Calendar.HOUR_OF_DAY, hour);
									now.set(Calendar.MINUTE, minute);
									time.setTime(now.getTimeInMillis());
									// The OK handler reads this button text, so a pick here sends
									// nothing until OK is pressed.
									button.setText(timeFormat.format(now
											.getTime()));
								}
							}, calendar.get(Calendar.HOUR_OF_DAY), calendar
									.get(Calendar.MINUTE), true).show();
				}
			});
		} catch (ParseException e1) {
			e1.printStackTrace();
		}

	}

	/**
	 * Requests the stored settings for the current device; runs at start and again after a command
	 * is confirmed, so the screen shows the device's new values.
	 */
	private void loadDeviceSettings() {
		ServerRequest request = new ServerRequest(this, STATE_GET, true,
				"GetDeviceSetInfo");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", AppSettings.getInstance(this).getDeviceId());
		request.setResponseListener(this);
		request.execute(params);
	}

	/**
	 * Sends the weight edit text as "Tizhong" and the pace edit text as "Buju", exactly as typed.
	 */
	private void updateStep() {
		ServerRequest request = new ServerRequest(this, STATE_UPDATE, true,
				"UpdateStep");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", AppSettings.getInstance(this).getDeviceId());
		params.put("Tizhong", weightKgEdit.getText().toString());
		params.put("Buju", paceCmEdit.getText().toString());
		request.setResponseListener(this);
		request.execute(params);
	}

	/**
	 * Sends one command with its parameter text; the reply is handled under STATE_SEND, where any
	 * reply other than -1 to -5 is taken as the command id.
	 */
	private void sendCommand(String commandType, String parameter) {
		ServerRequest request = new ServerRequest(this, STATE_SEND, true,
				"SendCommandByAPP");
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("SN", "");
		param.put("DeviceID", AppSettings.getInstance(this).getDeviceId());
		param.put("CommandType", commandType);
		param.put("Model", 0);
		param.put("Paramter", parameter);
		request.setResponseListener(this);
		request.execute(param);
	}

	/**
	 * Dispatches on the request code: GET fills the screen, SEND starts or rejects a command wait,
	 * RESULT either schedules another poll or ends the wait.
	 */
	@Override
	public void onResponse(String request_tag, int what, String response) {
		try {
			if (what == STATE_GET) {
				JSONObject json = new JSONObject(response);
				int state = json.getInt("state");

				if (state == 0) {
					pace = json.getString("buju");
					weight = json.getString("tizhong");
					pedo = json.getString("pedo");
					// The -1 limit keeps trailing empty entries, so "08:00-12:00,," yields three
					// entries and passes the length check; with fewer than three, the periods keep
					// their previous values.
					String[] periods = json.getString("jbqTime").split(",", -1);
					if (periods.length >= 3) {
						period1 = periods[0];
						period2 = periods[1];
						period3 = periods[2];
						periodView.setText(period1);
					}
					paceCmEdit.setText(pace);
					weightKgEdit.setText(weight);
					// Only the exact text "1" checks the box.
					pedoCheckBox.setChecked(pedo.equals("1"));
				}
			} else if (what == STATE_UPDATE) {
				if (response.equals("1")) {
				}
			} else if (what == STATE_SEND) {
				// Codes -1 to -5 each show their own message and start no wait.
				if (response.equals("-1")) {
					Toast.makeText(this, R.string.device_notexist,
							3000).show();
				} else if (response.equals("-2")) {
					Toast.makeText(this, R.string.device_offline,
							3000).show();
				} else if (response.equals("-3")) {
					Toast.makeText(this, R.string.command_send_failed,
							3000).show();
				} else if (response.equals("-4")) {
					Toast.makeText(this, R.string.command_invalid,
							3000).show();
				} else if (response.equals("-5")) {
					Toast.makeText(this, R.string.commandsave,
							3000).show();
				} else {
					Toast.makeText(this, R.string.commandsending,
							3000).show();
					// The dialog is shown first because the timeout task tests progressDialog to
					// tell whether the wait is still open.
					showWaitHandler.sendEmptyMessage(0);
					// Cancels an earlier command's timer so its timeout cannot end this wait.
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					// Give up waiting for the device's answer after 50 seconds
					timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							// A TimerTask runs on the timer's own thread, so the toast and dialog
							// work move to the UI thread.
							runOnUiThread(new Runnable() {
								public void run() {
									// A null dialog means a result or error already ended the
									// wait, so no timeout message is shown.
									if (progressDialog != null) {
										Toast.makeText(StepNewSetting.this,
												R.string.commandsendtimeout,
												3000).show();
										hideWaitHandler.sendEmptyMessage(0);
									}
									timer = null;
								}
							});
						}
					}, 50 * 1000);
					// Counts the immediate query below as the first of three.
					retryCount = 1;
					commandId = Integer.parseInt(response);
					queryResultHandler.sendEmptyMessage(0);
				}
			} else if (what == STATE_RESULT) {
				JSONObject json = new JSONObject(response);
				int state = json.getInt("state");
				if (state == 0) {
					int isResponse = json.getInt("isResponse");
					if (isResponse == 0) {
						// Trace: queries go out at about 0, 5 and 10 seconds with retryCount 1, 2
						// and 3; if the third still has isResponse 0, resultHandler reports a
						// timeout, well before the 50-second timer fires.
						if (retryCount < 3) {
							retryCount++;
							queryResultHandler.sendEmptyMessageDelayed(0, 5000);
						} else {
							resultHandler.sendEmptyMessage(0);
						}
					} else {
						// Any nonzero isResponse counts as the device having answered.
						resultHandler.sendEmptyMessage(1);
					}
				} else if (state == 2002) {
					// State 2002 and every other nonzero state both end the wait by stopping the
					// timer and hiding the dialog; they differ only in the message.
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					hideWaitHandler.sendEmptyMessage(0);
					Toast.makeText(this, R.string.no_result, 3000)
							.show();
				} else {
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					hideWaitHandler.sendEmptyMessage(0);
					Toast.makeText(this, R.string.getdataerror,
							3000).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	boolean responseReceived = true;

	/**
	 * Builds, without showing, a loading dialog with an animated image and the given text. It is
	 * not cancelable, so the back key cannot close it; on this screen it is dismissed through
	 * hideWaitHandler.
	 */
	public static Dialog createProgressDialog(Context context,
			String loadingString) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.progressdialog, null);
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);
		ImageView loadingImage = (ImageView) v.findViewById(R.id.img);
		TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);
		Animation loadingAnimation = AnimationUtils.loadAnimation(
				context, R.anim.progressdialog);
		loadingImage.startAnimation(loadingAnimation);
		tipTextView.setText(loadingString);
		Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);
		loadingDialog.setCancelable(false);
		// Only the inner dialog_view layout becomes the content, filling the dialog window.
		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		return loadingDialog;
	}

	/**
	 * These handlers are created with the activity on the main thread, so their work runs on the
	 * UI thread whichever thread posts to them. This one stores the new dialog in progressDialog,
	 * which the timeout and hide paths test.
	 */
	private Handler showWaitHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				progressDialog = createProgressDialog(StepNewSetting.this,
						getResources()
								.getString(R.string.commandsendwaitresponse));
				progressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Clears progressDialog after dismissing, so the timeout task sees the wait as ended.
	 */
	private Handler hideWaitHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Polls GetResponse for commandId with the user's time zone; the reply returns to onResponse
	 * under STATE_RESULT.
	 */
	private Handler queryResultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				ServerRequest request = new ServerRequest(StepNewSetting.this,
						STATE_RESULT, false, "GetResponse");
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("CommandID", commandId);
				params.put("TimeZones", AppSettings.getInstance(StepNewSetting.this)
						.getTimeZone());
				request.setResponseListener(StepNewSetting.this);
				request.execute(params);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Ends a wait: what 1 means the device answered, so success is shown and the settings are
	 * reloaded; any other what reports a timeout. Both stop the timer and hide the dialog.
	 */
	private Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				hideWaitHandler.sendEmptyMessage(0);
				if (msg.what == 1) {
					Toast.makeText(StepNewSetting.this,
							R.string.commandsendsuccess, 3000).show();
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					loadDeviceSettings();
				} else {
					Toast.makeText(StepNewSetting.this,
							R.string.commandsendtimeout, 3000).show();
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Applies the same save-if-changed rule as the back button, then finishes; returning true
	 * stops the default back handling from running too.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// save changed weight or pace before leaving
			if (!weight.equals(weightKgEdit.getText().toString())
					|| !pace.equals(paceCmEdit.getText().toString())) {
				updateStep();
			}
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}

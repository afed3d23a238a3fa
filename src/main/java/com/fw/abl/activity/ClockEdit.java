/*
 * Edits one alarm or reminder entry: its time, a repeat type "1", "2" or "3", a seven-day week
 * mask, an alert text and an on/off flag, all seeded from Intent extras. When setType is 0, submit
 * hands the edited values straight back to the caller through setResult. When setType is 1, submit
 * sends them as a TAKEPILLS command and then polls GetResponse with the returned command id until
 * the device answers, three polls come back empty, or a 50-second timer fires. Handlers created on
 * the main thread show and dismiss the wait dialog, issue each poll and deliver the final result.
 * Listeners update the shared fields hour, minute, type, weekDays and enable, which submit and
 * resultHandler read.
 */
package com.fw.abl.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.fw.gps.util.AppSettings;
import com.fw.gps.util.ServerRequest;
import com.fw.viditrack.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the back and submit buttons, and as the response listener for
 * both the send request (requestType 1) and the polling requests (requestType 2).
 */
public class ClockEdit extends BaseActivity implements View.OnClickListener,
		ServerRequest.ResponseListener {

	private RadioGroup typeGroup;
	private RadioButton type1Button, type2Button, type3Button;
	private TextView titleText;
	private Button submitButton;
	private EditText alertEdit;
	private RelativeLayout enableLayout;

	private TimePicker timePicker;
	private CheckBox sunCheckBox, monCheckBox, tuesCheckBox, wedCheckBox,
			thuCheckBox, friCheckBox, satCheckBox;
	/**
	 * Time as "HH:mm"; onCreate splits it on ":" and submit rebuilds it with zero padding.
	 */
	private String time;
	/**
	 * Holds "1", "2" or "3", matching the radio button tags; only "3" shows the week row and puts
	 * weekDays into the command parameter.
	 */
	private String type;
	/**
	 * index is sent as the second comma-separated field of the command; setType picks between
	 * returning locally (0) and sending to the server (1).
	 */
	private int index, setType;
	private String alert;
	private String enable;
	/**
	 * One char per day, '0' or '1', with position 0 for Sunday through 6 for Saturday, following
	 * the bindDayCheckBox calls.
	 */
	private String weekDays = "0000000";
	private int hour, minute;
	/**
	 * Mirrors enable equal to "1" and drives which of openText or closeText is shown.
	 */
	boolean enabled;

	private Dialog waitDialog;
	private Timer timer;
	/**
	 * Counts the GetResponse polls issued for the current command; onResponse resets it to 1.
	 */
	private int retryCount;
	/**
	 * Command id parsed from the send reply; every poll sends it back to identify the command.
	 */
	private int commandId;
	private LinearLayout weekLayout;

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.clock_edit);

		typeGroup = (RadioGroup) findViewById(R.id.radioGroup_Type);
		type1Button = (RadioButton) findViewById(R.id.radio_Type1);
		type2Button = (RadioButton) findViewById(R.id.radio_Type2);
		type3Button = (RadioButton) findViewById(R.id.radio_Type3);
		alertEdit = (EditText) findViewById(R.id.editText_alert);
		enableLayout = (RelativeLayout) findViewById(R.id.rl1);
		openText = (TextView)findViewById(R.id.tv_open);
		closeText = (TextView)findViewById(R.id.tv_close); 

		Intent intent = getIntent();
		index = intent.getIntExtra("index", 0);
		type = intent.getStringExtra("type");
		// The week extra is accepted only at length 7 because bindDayCheckBox reads charAt(0)
		// through charAt(6); otherwise the "0000000" default stays.
		if (intent.getStringExtra("week") != null
				&& intent.getStringExtra("week").length() == 7)
			weekDays = intent.getStringExtra("week");
		// Passing the field as the default keeps setType at 0 when the extra is absent.
		setType = intent.getIntExtra("setType", setType);
		alert = intent.getStringExtra("alert");
		alertEdit.setText(alert);
		enable = intent.getStringExtra("enable");

		time = intent.getStringExtra("time");

		weekLayout = (LinearLayout) findViewById(R.id.ll_week);

		titleText = (TextView) findViewById(R.id.tv_Title);
		// In local mode (setType 0) the title follows the type, and the type group and the enable
		// and alert rows are hidden.
		if (setType == 0) {
			// The "type" extra is a precondition: type.equals is called on it directly here and
			// again below.
			if (type.equals("3")) {
				titleText.setText(R.string.customer);
			} else if (type.equals("2")) {
				titleText.setText(R.string.daily_clock);
			} else if (type.equals("1")) {
				titleText.setText(R.string.single_clock);
			}

			this.typeGroup.setVisibility(View.GONE);
			this.findViewById(R.id.rl_enable).setVisibility(View.GONE);
			this.findViewById(R.id.rl_alert).setVisibility(View.GONE);

		} else {
			titleText.setText(R.string.medicine_remind);
			this.typeGroup.setVisibility(View.VISIBLE);
			this.findViewById(R.id.rl_enable).setVisibility(View.VISIBLE);
			this.findViewById(R.id.rl_alert).setVisibility(View.VISIBLE);
		}

		// The tags let the change listener read the type back from whichever button ends up
		// checked.
		type1Button.setTag("1");
		type2Button.setTag("2");
		type3Button.setTag("3");
		// Any type other than "1" or "2" falls through to type 3 and shows the week row.
		if (type.equals("1")) {
			type1Button.setChecked(true);
			weekLayout.setVisibility(View.GONE);
		} else if (type.equals("2")) {
			type2Button.setChecked(true);
			weekLayout.setVisibility(View.GONE);
		} else {
			type3Button.setChecked(true);
			weekLayout.setVisibility(View.VISIBLE);
		}
		typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				int id = group.getCheckedRadioButtonId();
				RadioButton selectButton = (RadioButton) findViewById(id);
				type = selectButton.getTag().toString();

				if (type.equals("1")) {
					weekLayout.setVisibility(View.GONE);
				} else if (type.equals("2")) {
					weekLayout.setVisibility(View.GONE);
				} else {
					weekLayout.setVisibility(View.VISIBLE);
				}
			}
		});

		submitButton = (Button) findViewById(R.id.btn_submit);
		timePicker = (TimePicker) findViewById(R.id.tp);
		timePicker.setIs24HourView(true);

		// Requires the "time" extra in "H:M" form with numeric parts, e.g. "7:05" gives hour 7 and
		// minute 5.
		hour = Integer.valueOf(time.split(":")[0]);
		minute = Integer.valueOf(time.split(":")[1]);
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minute);
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

			@Override
			public void onTimeChanged(TimePicker picker, int hourOfDay, int minuteOfHour) {
				hour = hourOfDay;
				minute = minuteOfHour;
			}
		});

		sunCheckBox = (CheckBox) findViewById(R.id.cb_sun);
		monCheckBox = (CheckBox) findViewById(R.id.cb_mon);
		tuesCheckBox = (CheckBox) findViewById(R.id.cb_tues);
		wedCheckBox = (CheckBox) findViewById(R.id.cb_wed);
		thuCheckBox = (CheckBox) findViewById(R.id.cb_thu);
		friCheckBox = (CheckBox) findViewById(R.id.cb_fri);
		satCheckBox = (CheckBox) findViewById(R.id.cb_sat);

		// The second argument ties each box to its position in weekDays.
		bindDayCheckBox(sunCheckBox, 0);
		bindDayCheckBox(monCheckBox, 1);
		bindDayCheckBox(tuesCheckBox, 2);
		bindDayCheckBox(wedCheckBox, 3);
		bindDayCheckBox(thuCheckBox, 4);
		bindDayCheckBox(friCheckBox, 5);
		bindDayCheckBox(satCheckBox, 6);
		
		findViewById(R.id.button_back).setOnClickListener(this);
		submitButton.setOnClickListener(this);
		
		// Each tap flips enabled, swaps the visible label and drawable, and writes enable as "1"
		// or "0" for submit.
		enableLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				enabled = !enabled;
				
				if(enabled) {
					openText.setVisibility(View.VISIBLE);
					closeText.setVisibility(View.INVISIBLE);
					enableLayout.setBackgroundResource(R.drawable.reg_man_icon);
					enable = "1";
				} else {
					openText.setVisibility(View.INVISIBLE);
					closeText.setVisibility(View.VISIBLE);
					enableLayout.setBackgroundResource(R.drawable.reg_female_icon);
					enable = "0";
				}
				
			}
		});
		
		// Sets the initial on/off display from the "enable" extra, which must be non-null for
		// equals to be called on it.
		enabled = enable.equals("1");
		enableLayout.setBackgroundResource(enabled ? R.drawable.reg_man_icon : R.drawable.reg_female_icon);
 		openText.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
 		closeText.setVisibility(!enabled ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Used by the enable toggle in onCreate and assigned there before the toggle listener is
	 * attached.
	 */
	private TextView openText, closeText;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			this.finish();
			break;
		case R.id.btn_submit:
			submit();
			break;
		default:
			break;
		}
	}

	/**
	 * Sets the box from the mask before attaching its listener, so this initial setChecked does
	 * not call setWeekDay; after that, every user toggle rewrites one mask position.
	 */
	private void bindDayCheckBox(final CheckBox checkbox, final int index) {
		if (!TextUtils.isEmpty(weekDays))
			checkbox.setChecked(weekDays.charAt(index) == '1');
		else {
			checkbox.setChecked(false);
		}
		checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				if (isChecked) {
					setWeekDay('1', index);
				} else {
					setWeekDay('0', index);
				}

			}
		});
	}

	/**
	 * Copies the mask, replaces one position and rebuilds the string; e.g. "0000000" with value
	 * '1' and index 2 gives "0010000".
	 */
	private void setWeekDay(char value, int index) {
		char[] flags = new char[weekDays.length()];
		for (int i = 0; i < weekDays.length(); i++) {
			flags[i] = weekDays.charAt(i);
		}

		flags[index] = value;
		weekDays = "";
		for (int i = 0; i < flags.length; i++) {
			weekDays += flags[i];
		}
	}

	/**
	 * clearFocus comes first so a value still being edited in the picker is committed before
	 * getCurrentHour and getCurrentMinute read it.
	 */
	private void submit() {
		timePicker.clearFocus();
		hour = timePicker.getCurrentHour();
		minute = timePicker.getCurrentMinute();

		// Zero-pads both parts, e.g. hour 7 and minute 5 give "07:05", and hour 13 and minute 30
		// give "13:30".
		if (hour < 10)
			time = "0" + hour;
		else {
			time = String.valueOf(hour);
		}
		time += ":";
		if (minute < 10)
			time += "0" + minute;
		else {
			time += minute;
		}		
		
		// The parameter has the form time-enable-type[-week],index,alert; e.g. type 3 gives
		// "07:05-1-3-0100000,2,Pills", and type 2 gives "07:05-1-2,2,Pills".
		if (setType == 1) {
			String parameter;
			if(type.equals("3")) {
				parameter = time + "-" + enable + "-" + type + "-" + weekDays + "," + index + "," + alertEdit.getText().toString().trim();
			} else {
				parameter = time + "-" + enable + "-" + type + "," +  index + "," + alertEdit.getText().toString().trim();
			}
			
			// requestType 1 routes the reply to the first branch of onResponse.
			sendCommand("TAKEPILLS", parameter, 1);
		} else {
			Intent intent = new Intent();
			intent.putExtra("time", time);
			intent.putExtra("type", type);
			intent.putExtra("week", weekDays);
			intent.putExtra("alert", alertEdit.getText().toString().trim());
			intent.putExtra("enable", enable);
			// The extras here are the same ones resultHandler returns after a confirmed send.
			setResult(RESULT_OK, intent);
			finish();
		}

	}

	/**
	 * Builds a SendCommandByAPP request with an empty SN, Model 0 and the stored device id; this
	 * activity receives the reply with the given requestType.
	 */
	private void sendCommand(String commandType, String parameter, int requestType)
	{
		ServerRequest request = new ServerRequest(this, requestType, true,
				"SendCommandByAPP");
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("SN", "");
		map.put("DeviceID", AppSettings.getInstance(this).getDeviceId());
		map.put("CommandType", commandType);
		map.put("Model", 0);
		map.put("Paramter", parameter);

		request.setResponseListener(this);
		request.execute(map);

	}

	/**
	 * On ACTION_DOWN, hides the soft keyboard when the touch lands outside the focused EditText,
	 * then dispatches normally; other actions go to the window first and then to onTouchEvent.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isTouchOutside(v, ev)) {
				InputMethodManager inputMethodManager = (InputMethodManager) this
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (inputMethodManager != null) {
					inputMethodManager.hideSoftInputFromWindow(
							v.getWindowToken(), 0);
				}
			}
			return super.dispatchTouchEvent(ev);
		}

		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}
		return onTouchEvent(ev);
	}

	/**
	 * Compares the event coordinates with the view's rectangle in the window, using strict
	 * comparisons so a touch on the edge counts as outside; it returns false unless the focused
	 * view is an EditText.
	 */
	@Override
	public boolean isTouchOutside(View v, MotionEvent ev) {
		boolean outside;
		if (v != null && (v instanceof EditText)) {
			int location[] = { 0, 0 };
			v.getLocationInWindow(location);
			int left = location[0];
			int top = location[1];
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
			outside = !(ev.getX() > left && ev.getX() < right
					&& ev.getY() > top && ev.getY() < bottom);
		} else {
			outside = false;
		}
		return outside;
	}

	/**
	 * Creates and shows the wait dialog and stores it in waitDialog, which the timeout task and
	 * dismissWaitHandler both check.
	 */
	@SuppressLint("HandlerLeak")
	private Handler showWaitHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			try {
				super.handleMessage(msg);
				waitDialog = ClockEdit.createWaitDialog(
						ClockEdit.this,
						getResources().getString(
								R.string.commandsendwaitresponse));
				waitDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};

	/**
	 * Clears waitDialog after dismissing it so the timeout task can see that the dialog has
	 * already closed.
	 */
	@SuppressLint("HandlerLeak")
	private Handler dismissWaitHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				if (waitDialog != null) {
					waitDialog.dismiss();
					waitDialog = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * Each message issues one GetResponse poll for commandId with the stored time zone;
	 * requestType 2 routes the reply to the polling branch of onResponse.
	 */
	@SuppressLint("HandlerLeak")
	private Handler requestHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			try {
				super.handleMessage(msg);
				ServerRequest request = new ServerRequest(ClockEdit.this, 2,
						false, "GetResponse");
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("CommandID", commandId);
				map.put("TimeZones", AppSettings.getInstance(ClockEdit.this)
						.getTimeZone());
				request.setResponseListener(ClockEdit.this);
				request.execute(map);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * what 1 means the device answered: it returns the same extras as local mode and finishes;
	 * what 0 reports a timeout. Both paths dismiss the dialog and cancel the timer.
	 */
	@SuppressLint("HandlerLeak")
	private Handler resultHandler = new Handler() {
		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				dismissWaitHandler.sendEmptyMessage(0);
				if (msg.what == 1) {
					Toast.makeText(ClockEdit.this, R.string.commandsendsuccess, 3000)
							.show();

					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					
					Intent intent = new Intent();
					intent.putExtra("time", time);
					intent.putExtra("type", type);
					intent.putExtra("week", weekDays);
					intent.putExtra("alert", alertEdit.getText().toString().trim());
					intent.putExtra("enable", enable);
					setResult(RESULT_OK, intent);
					finish();
				} else {
					Toast.makeText(ClockEdit.this, R.string.commandsendtimeout, 3000)
							.show();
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
	 * For requestType 1, results holds either a negative status code or the new command id as
	 * text.
	 */
	@Override
	public void onResponse(String commandType, final int requestType,
			String results) {
		if (requestType == 1) {
			Log.e("print", "------result----" + results);
			// Codes -1 to -5 only show a toast; no wait dialog, timer or polling starts.
			if (results.equals("-1")) {
				Toast.makeText(ClockEdit.this, R.string.device_notexist, 3000)
						.show();
			} else if (results.equals("-2")) {
				Toast.makeText(ClockEdit.this, R.string.device_offline, 3000).show();
			} else if (results.equals("-3")) {
				Toast.makeText(ClockEdit.this, R.string.command_send_failed, 3000)
						.show();
			} else if (results.equals("-4")) {
				Toast.makeText(ClockEdit.this, R.string.command_invalid, 3000)
						.show();
			} else if (results.equals("-5")) {
				Toast.makeText(ClockEdit.this, R.string.commandsave, 3000).show();
			} else {

				// Any other reply counts as success, and parseInt below turns it into the command
				// id, throwing NumberFormatException if it is not numeric.
				showWaitHandler.sendEmptyMessage(0);
				if (timer != null) {
					timer.cancel();
					timer.purge();
				}
				// Replaces any earlier timer so only one 50-second timeout is pending at a time.
				timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						// Posted to the main thread, where Toast can be created. The toast shows
						// only if the wait dialog is still open after 50000 ms (50 s).
						runOnUiThread(new Runnable() {
							public void run() {
								if (waitDialog != null) {
									Toast.makeText(ClockEdit.this,
											R.string.commandsendtimeout, 3000).show();
									dismissWaitHandler.sendEmptyMessage(0);
								}
								timer = null;
							}
						});

					}
				}, 50000);
				// Set to 1 because requestHandler issues the first poll immediately.
				retryCount = 1;
				commandId = Integer.parseInt(results);
				requestHandler.sendEmptyMessage(0);
			}
		} else if (requestType == 2) {
			try {
				JSONObject jsonObject = new JSONObject(results);
				int state = jsonObject.getInt("state");

				// With isResponse 0, retryCount goes from 1 to 2 and then to 3, with polls 5000 ms
				// apart; the third empty reply sends what 0 to resultHandler, for three polls in
				// all.
				if (state == 0) {
					int isResponse = jsonObject.getInt("isResponse");

					if (isResponse == 0) { // 无结果
						if (retryCount < 3) { // 尝试3次无果后，提示指令发送失败
							retryCount++;
							requestHandler.sendEmptyMessageDelayed(0, 5000);
						} else {
							resultHandler.sendEmptyMessage(0);
						}
					} else {
						resultHandler.sendEmptyMessage(1);
					}
				} else {
					// State 2002 shows no_result and any other nonzero state shows getdataerror;
					// both stop the timer and close the dialog.
					if (state == 2002) { // 无结果

						if (timer != null) {
							timer.cancel();
							timer.purge();
						}

						dismissWaitHandler.sendEmptyMessage(0);
						Toast.makeText(ClockEdit.this, R.string.no_result, 3000).show();
					} else {
						if (timer != null) {
							timer.cancel();
							timer.purge();
						}
						dismissWaitHandler.sendEmptyMessage(0);
						Toast.makeText(ClockEdit.this, R.string.getdataerror, 3000)
								.show();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Inflates the progressdialog layout, starts the loading animation on its image and shows the
	 * message; setCancelable(false) means the Back key cannot close it, and only
	 * dismissWaitHandler does.
	 */
	public static Dialog createWaitDialog(Context context, String message) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.progressdialog, null);// 得到加载view
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);// 加载布局

		ImageView loadingImage = (ImageView) v.findViewById(R.id.img);
		TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);// 提示文字
		Animation loadingAnimation = AnimationUtils.loadAnimation(
				context, R.anim.progressdialog);

		loadingImage.startAnimation(loadingAnimation);
		tipTextView.setText(message);// 设置加载信息

		Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);// 创建自定义样式dialog
		loadingDialog.setCancelable(false);// 不可以用“返回键”取消
		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));// 设置布局
		return loadingDialog;
	}

}

/*
 * Shows a menu screen whose rows each open another activity, and fits which rows appear and how
 * two of them are labeled to the account and the selected device. onCreate routes every row and
 * button to onClick, which maps the clicked view id to an activity to start, or asks for
 * confirmation before logging out. Row visibility comes from two settings read at different times.
 * The login type sets rl_device_list and rl_monitor once at creation. The device model is read in
 * onResume and sets rl_heart, rl_love, rl_device_photo and rl_device_step each time the screen
 * comes back, so a model chosen on another screen shows after returning here.
 */
package com.fw.abl.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.fw.abl.service.Alert;
import com.fw.gps.util.Application;
import com.fw.gps.util.AppSettings;
import com.fw.gps.util.ServerRequest;
import com.fw.viditrack.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click handler for every row and as a ServerRequest response listener, so replies are
 * delivered to onResponse.
 */
public class More extends BaseActivity implements View.OnClickListener, ServerRequest.ResponseListener {

	/**
	 * Holds this activity as a Context for the AppSettings lookups in onClick and onResume.
	 */
	private Activity activity;
	/**
	 * Refreshed from AppSettings on every onResume; not kept across other calls.
	 */
	private int deviceModel;

	/**
	 * Request code that onResponse matches against to decide how to read a reply.
	 */
	private final int defaultCode = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView; Android throws if a window
		// feature is requested after content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.more);
		activity = this;

		// 回退
		findViewById(R.id.btn_left).setOnClickListener(this);
		// 设置
		findViewById(R.id.btn_right).setOnClickListener(this);
		// 电子围栏
		findViewById(R.id.rl_fence).setOnClickListener(this);
		// 闹钟设置
		findViewById(R.id.rl_alarm).setOnClickListener(this);
		// 设备信息
		findViewById(R.id.rl_device_msg).setOnClickListener(this);
		// 设备列表
		findViewById(R.id.rl_device_list).setOnClickListener(this);
		// 监控
		findViewById(R.id.rl_monitor).setOnClickListener(this);
		// 心率/血压
		findViewById(R.id.rl_heart).setOnClickListener(this);
		// 设备设置
		findViewById(R.id.rl_setting).setOnClickListener(this);
		// 电话秘书
		findViewById(R.id.rl_love).setOnClickListener(this);
		// 操作指南
		findViewById(R.id.rl_instructions).setOnClickListener(this);
		// 远程拍照
		findViewById(R.id.rl_device_photo).setOnClickListener(this);
		// 抬腕记步
		findViewById(R.id.rl_device_step).setOnClickListener(this);
		// 退出
		findViewById(R.id.btn_logout).setOnClickListener(this);

		// Login type 0 shows both rows and any other value hides them; this runs only in onCreate,
		// so a login type change is not reflected until the activity is created again.
		if (AppSettings.getInstance(this).getLoginType() == 0) {
			findViewById(R.id.rl_device_list).setVisibility(View.VISIBLE);
			findViewById(R.id.rl_monitor).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.rl_device_list).setVisibility(View.GONE);
			findViewById(R.id.rl_monitor).setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// Each case starts its target on top of this screen without finishing it, so Back returns
		// here; only btn_left and the confirmed logout end this activity.
		switch (v.getId()) {
			case R.id.btn_left: // 回退
				finish();
				break;
			case R.id.rl_fence: // 电子围栏
				Intent fenceIntent = new Intent(this, DeviceZone.class);
				startActivity(fenceIntent);
				break;
			case R.id.rl_alarm: // 闹钟设置
				Intent alarmIntent = new Intent(this, AlarmSet.class);
				startActivity(alarmIntent);
				break;
			case R.id.rl_device_msg: // 设备信息
				Intent deviceMsgIntent = new Intent(this, DeviceMessage.class);
				startActivity(deviceMsgIntent);
				break;
			case R.id.rl_device_list: // 设备列表
				Intent deviceListIntent = new Intent(this, DeviceList.class);
				startActivity(deviceListIntent);
				break;
			case R.id.rl_monitor: // 监控
				// Either map type opens DeviceTracking. Navigation uses the same map-type
				// check.
				if (AppSettings.getInstance(this).getMapType() == 1) {
					startActivity(new Intent(this, DeviceTracking.class));
				} else {
					startActivity(new Intent(this, DeviceTracking.class));
				}
				break;
			case R.id.rl_heart: // 心率/血压
				startActivity(new Intent(this, DataSheet.class));
				break;
			case R.id.rl_setting: // 设备设置
				Intent deviceSetIntent = new Intent(this, Setting.class);
				startActivity(deviceSetIntent);
				break;
			case R.id.rl_love: // 电话秘书
				Intent loveIntent = new Intent(this, Love.class);
				startActivity(loveIntent);
				break;
			case R.id.rl_instructions: // 操作指南
				// A null or empty URL makes the tap do nothing, since TextUtils.isEmpty is true
				// for both.
				String url = AppSettings.getInstance(activity).getInstructionsUrl();
				if (!TextUtils.isEmpty(url)) {
					Intent intent = new Intent();
					// Web reads the page address from the "url" extra and its heading from the
					// "title" extra.
					intent.putExtra("url", url);
					intent.putExtra("title", getResources().getString(R.string.instructions));
					intent.setClass(this, Web.class);
					startActivity(intent);
				}
				break;
			case R.id.btn_logout: // 退出
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.sure_to_logout);
				builder.setTitle(R.string.notice);
				builder.setPositiveButton(R.string.confirm, new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Stops the Alert service, calls Application.exit(), starts Login,
						// finishes this screen and finally kills the app's own process, so every
						// earlier step is issued before the process ends.
						Intent service = new Intent(More.this, Alert.class);
						stopService(service);

						Application.getInstance().exit();

						Intent intent = new Intent();
						intent.setClass(More.this, Login.class);
						startActivity(intent);
						finish();

						android.os.Process.killProcess(android.os.Process.myPid());
					}
				});
				builder.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel only closes the dialog and leaves the user on this screen.
						dialog.dismiss();
					}
				});
				builder.create().show();
				break;
			case R.id.rl_device_photo:
				Intent photoIntent = new Intent(this, Pic.class);
				startActivity(photoIntent);
				break;
			case R.id.rl_device_step:
				Intent stepIntent = new Intent(this, StepNew.class);
				startActivity(stepIntent);
				break;
		}
	}

	@Override
	public void onResponse(String method, int requestCode, String result) {
		try {
			// Malformed JSON throws JSONException, and so does getInt when "Code" is absent; both
			// are caught below and only printed.
			JSONObject response = new JSONObject(result);
			switch (requestCode) {
				case defaultCode:
					int code = response.getInt("Code");
					break;

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Read again on every resume, so the model-dependent rows below follow the current
		// setting.
		deviceModel = AppSettings.getInstance(activity).getDeviceModel();
		// Model 166 gives tv_f the heart_blood label; every other model, 0 included, gets hea.
		if (deviceModel == 166) {
			((TextView) (findViewById(R.id.tv_f))).setText(R.string.heart_blood);
		} else {
			((TextView) (findViewById(R.id.tv_f))).setText(R.string.hea);
		}
		// 心率 血压
		if (deviceModel == 158 || deviceModel == 705 || deviceModel == 164 || deviceModel == 166) {
			// 显示心率
			findViewById(R.id.rl_heart).setVisibility(View.VISIBLE);
		} else {
			// rl_heart is shown only for models 158, 164, 166 and 705 and hidden for every other
			// value.
			findViewById(R.id.rl_heart).setVisibility(View.GONE);
		}
		// 电话秘书
		if (deviceModel == 156 || deviceModel == 701 || deviceModel
				== 702 || deviceModel == 703 || deviceModel == 704 || deviceModel == 706 || deviceModel
				== 708 || deviceModel == 709) {//电话秘书
			// Shown for 156, 701 to 704, 706, 708 and 709; 705 and 707 hide it even though they
			// are in the same range.
			findViewById(R.id.rl_love).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.rl_love).setVisibility(View.GONE);
		}
		// 远程拍照
		if (deviceModel == 706 || deviceModel == 708) {
			((TextView) (findViewById(R.id.tv_p))).setText(R.string.picture_n);
		} else {
			((TextView) (findViewById(R.id.tv_p))).setText(R.string.photo);
		}
		// The photo row is shown for 162, 163, 706 and 708; of these only 706 and 708 get the
		// picture_n label set just above.
		if (deviceModel == 162 || deviceModel == 163 || deviceModel == 706 || deviceModel == 708) {
			findViewById(R.id.rl_device_photo).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.rl_device_photo).setVisibility(View.GONE);
		}
		// 抬腕记步
		if (deviceModel == 165 || deviceModel == 164 || deviceModel == 163 || deviceModel == 706 || deviceModel == 707 || deviceModel == 166 || deviceModel == 701 || deviceModel == 702 || deviceModel == 703 || deviceModel == 704 || deviceModel == 705 || deviceModel == 708 || deviceModel == 709) {
			// The listed models are exactly 163 to 166 and 701 to 709, so for example 707 shows
			// the step row while 162 hides it.
			findViewById(R.id.rl_device_step).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.rl_device_step).setVisibility(View.GONE);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the key-down event of Back is consumed, finishing the screen and returning true;
		// every other key goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}

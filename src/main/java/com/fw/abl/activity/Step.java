/*
 * Shows a device's step count and lets the user switch its pedometer on or off with a remote
 * command, then waits for the device to answer. Four request codes share onResponse: 0 loads
 * device settings, 100 the step count, 1 the command send and 2 a poll for the command's answer.
 * Once a send returns a command ID, a progress dialog, a 50-second timer and up to three polls run
 * side by side, and whichever finishes first closes the dialog. When a send fails or gets no
 * answer, the checkbox goes back to the last known pedometer state.
 */
package com.fw.abl.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.AppSettings;
import com.fw.gps.util.ServerRequest;
import com.fw.gps.util.ServerRequest.ResponseListener;
import com.fw.viditrack.R;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class Step extends BaseActivity implements ResponseListener{
	
	private TextView stepText;
	/**
	 * commandId is the server ID of the pending command, and retryCount counts the polls made for
	 * it. pedoState is the last pedometer value the server reported (1 is on, anything else off)
	 * and is used to undo the checkbox.
	 */
	private int commandId,retryCount,pedoState;
	private Dialog loadingDialog = null;
	/**
	 * Pending 50-second timeout for the current command; it is null once the timeout has fired.
	 */
	Timer timer ;
	private CheckBox pedoCheckBox;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.step);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		pedoCheckBox = (CheckBox) findViewById(R.id.checkBox_jbq);
		stepText = (TextView) findViewById(R.id.textView_step);
		
		pedoCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				// Programmatic changes disable the box first, so only user taps get here and send
				// PEDO with request code 1.
				if (pedoCheckBox.isEnabled()) {
					sendCommand("PEDO", isChecked ? "1" : "0", 1);		
				}
				
			}
		});
		
		// Both requests start at once, and their replies are told apart by request code.
		loadDeviceSetInfo();
		loadSteps();
	}
	
	/**
	 * 获取计步器数据
	 */
	private void loadSteps(){
		ServerRequest request = new ServerRequest(Step.this, 100, (String) getResources().getText(R.string.loading), "GetSteps");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", AppSettings.getInstance(Step.this).getDeviceId());
		params.put("TimeZones", AppSettings.getInstance(Step.this).getTimeZone());
		request.setResponseListener(Step.this);
		request.execute(params);
	}
	
	private void loadDeviceSetInfo(){
		ServerRequest request = new ServerRequest(Step.this, 0, (String) getResources().getText(R.string.loading), "GetDeviceSetInfo");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", AppSettings.getInstance(Step.this).getDeviceId());
		request.setResponseListener(Step.this);
		request.execute(params);
	}
	
	/**
	 * 发送命令
	 */
	private void sendCommand(String commandType, String param, int requestCode){
		// requestCode comes back in onResponse and chooses the branch there. The on/off value
		// travels as Paramter, with Model 0.
		ServerRequest request = new ServerRequest(Step.this, requestCode, true, "SendCommandByAPP");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("SN", "");
		params.put("DeviceID", AppSettings.getInstance(Step.this).getDeviceId());
		params.put("CommandType", commandType);
		params.put("Model", 0);
		params.put("Paramter", param);
		request.setResponseListener(Step.this);
		request.execute(params);
	}

	@Override
	public void onResponse(String method, int requestCode, String result) {
		if (requestCode == 0) {//获取设备信息
			try {
				JSONObject json = new JSONObject(result);
				if (json.getInt("state") == 0) {
					// An empty pedo value leaves both the box and pedoState unchanged. Disabling
					// the box around setChecked stops its listener from sending a command for this
					// update.
					if(json.getString("pedo").length()>0){
						pedoState = Integer.parseInt(json.getString("pedo"));
						pedoCheckBox.setEnabled(false);
						pedoCheckBox.setChecked(pedoState==1);
						pedoCheckBox.setEnabled(true);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if(requestCode == 100){
			//添加计步器数据
			if (result != null && result.length()>0) {
				stepText.setText(result+"\u6b69");
			}
		} else if (requestCode == 1) {// 发送命令
			// Replies −1 to −5 are send failures, each with its own message, and each puts the box
			// back to pedoState. Any other reply is taken as the command ID, so it must parse as
			// an integer.
			if (result.equals("-1")) {
				Toast.makeText(Step.this, R.string.device_notexist, 3000).show();
				pedoCheckBox.setEnabled(false);
				pedoCheckBox.setChecked(pedoState==1);
				pedoCheckBox.setEnabled(true);
			} else {
				if (result.equals("-2")) {
					Toast.makeText(Step.this, R.string.device_offline, 3000).show();
					pedoCheckBox.setEnabled(false);
					pedoCheckBox.setChecked(pedoState==1);
					pedoCheckBox.setEnabled(true);
				} else {
					if (result.equals("-3")) {
						Toast.makeText(Step.this, R.string.command_send_failed, 3000).show();
						pedoCheckBox.setEnabled(false);
						pedoCheckBox.setChecked(pedoState==1);
						pedoCheckBox.setEnabled(true);
					} else {
						if (result.equals("-4")) {
							Toast.makeText(Step.this, R.string.command_invalid, 3000).show();
							pedoCheckBox.setEnabled(false);
							pedoCheckBox.setChecked(pedoState==1);
							pedoCheckBox.setEnabled(true);
						} else if (result.equals("-5")) {
							Toast.makeText(Step.this, R.string.commandsave, 3000).show();
							pedoCheckBox.setEnabled(false);
							pedoCheckBox.setChecked(pedoState==1);
							pedoCheckBox.setEnabled(true);
						} else {
							showDialogHandler.sendEmptyMessage(0);
							// Any earlier timer is cancelled so that only one timeout is pending
							// per command.
							if (timer != null) {
								timer.cancel();
								timer.purge();
							}
							timer = new Timer();
							// A TimerTask runs on the timer's own thread, so the UI work is posted
							// to the main thread. The timeout toast appears only if the dialog is
							// still up, that is, if the polls have not already ended the wait.
							timer.schedule(new TimerTask() {
								
								@Override
								public void run() {
									runOnUiThread(new Runnable() {
										public void run() {
											if (loadingDialog != null) {
												Toast.makeText(Step.this,R.string.commandsendtimeout, 3000).show();	
												dismissDialogHandler.sendEmptyMessage(0);
											}
											timer = null;
										}
									});
								}
							}, 50000);
							
							// Starting at 1, with the first poll sent now, allows at most three
							// polls: at 0 s, 5 s and 10 s. After the third unanswered reply
							// retryCount is 3, no longer below 3, so the no-answer result is sent.
							retryCount = 1;
							commandId = Integer.parseInt(result);
							pollHandler.sendEmptyMessage(0);
						}
					}
				}
			}
		} else if (requestCode == 2) {//轮询命令结果
			try {
				JSONObject json = new JSONObject(result);
				int state = json.getInt("state");
				if (state == 0) {
					int isResponse = json.getInt("isResponse");
					if (isResponse == 0) {
						if (retryCount < 3) {
							retryCount++;
							pollHandler.sendEmptyMessageDelayed(0, 5000);
						} else {
							resultHandler.sendEmptyMessage(0);
						}
					} else {
						resultHandler.sendEmptyMessage(1);
					}
				} else if (state == 2002) {
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					dismissDialogHandler.sendEmptyMessage(0);
					Toast.makeText(Step.this, R.string.no_result,3000).show();
				} else {
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					dismissDialogHandler.sendEmptyMessage(0);
					Toast.makeText(Step.this, R.string.getdataerror,3000).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} 
		}
		
		
	}
	
	
	
	
	/**
	 * Each message builds a new dialog and replaces the loadingDialog reference. The dismiss
	 * handler and the timer use that field to tell whether a wait is still in progress.
	 */
	private Handler showDialogHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				loadingDialog = createProgressDialog(Step.this,getResources().getString(R.string.commandsendwaitresponse));
				loadingDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	
	/**
	 * Setting the field to null marks the wait as over, which suppresses a later timeout toast.
	 */
	private Handler dismissDialogHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				if (loadingDialog != null) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Reads commandId when the message is handled, so commandId must be set before the message is
	 * sent.
	 */
	private Handler pollHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				ServerRequest request = new ServerRequest(Step.this, 2, false, "GetResponse");
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("CommandID", commandId);
				params.put("TimeZones", AppSettings.getInstance(Step.this).getTimeZone());
				request.setResponseListener(Step.this);
				request.execute(params);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	private Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				dismissDialogHandler.sendEmptyMessage(0);
				// what == 1 means the device answered: a success toast plus a fresh settings load,
				// whose reply updates pedoState and the box. Any other value counts as no answer
				// and restores the box from pedoState.
				if (msg.what == 1) {
					Toast.makeText(Step.this, R.string.commandsendsuccess, 3000).show();
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					loadDeviceSetInfo();
				} else {
					Toast.makeText(Step.this, R.string.commandsendtimeout,3000).show();
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					pedoCheckBox.setEnabled(false);
					pedoCheckBox.setChecked(pedoState==1);
					pedoCheckBox.setEnabled(true);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	
	/**
	 * 创建轮询对话框
	 * @param context
	 * @param msg
	 * @return
	 */
	public static Dialog createProgressDialog(Context context, String msg) {
		// Builds a dialog that cannot be cancelled, from the progressdialog layout, with the
		// animation already running on its image and msg as its text. The caller must show it.
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.progressdialog, null);// 得到加载view
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);// 加载布局
		ImageView loadingImage = (ImageView) v.findViewById(R.id.img);
		TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);// 提示文字

		// 加载动画
		Animation loadingAnimation = AnimationUtils.loadAnimation(
				context, R.anim.progressdialog);

		// 使用ImageView显示动画
		loadingImage.startAnimation(loadingAnimation);
		tipTextView.setText(msg);// 设置加载信息

		Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);

		// 不可以用“返回键”取消
		loadingDialog.setCancelable(false);
		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		return loadingDialog;

	}

}

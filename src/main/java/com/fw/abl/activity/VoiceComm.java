/*
 * Runs a chat-style screen for one tracked device: it lists the voice clips, images and text
 * messages exchanged with it, and sends new ones. Every server call goes through ServerRequest,
 * and all replies return to onResponse, which picks the branch by the integer request type.
 * onCreate resolves the device id and model, chooses which input controls are visible and requests
 * the first page of history; pulling the list down requests older pages. While the activity is
 * resumed, a background thread triggers a poll every 5 seconds for items newer than maxVoiceId and
 * maxImgId. Polling does nothing until a list reply sets maxVoiceId. A device command is followed
 * by up to three GetResponse checks, 5 seconds apart, while a progress dialog and a 50-second
 * timer cover the wait.
 */
package com.fw.abl.activity;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.model.VoiceItem;
import com.fw.gps.util.Application;
import com.fw.gps.util.AppSettings;
import com.fw.gps.util.ActionSheetDialog;
import com.fw.gps.util.AudioRecorder;
import com.fw.gps.util.ImageUtils;
import com.fw.gps.util.MListView;
import com.fw.gps.util.RecordButton;
import com.fw.gps.util.ServerRequest;
import com.fw.gps.util.ServerRequest.ResponseListener;
import com.fw.gps.util.VoiceListAdapter;
import com.fw.viditrack.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoiceComm extends BaseActivity implements ResponseListener {

	RecordButton recordButton;
	private TextView titleView;
	private ImageView switchView;
	private EditText inputEdit;
	private Button sendButton;

	private MListView listView;
	private VoiceListAdapter adapter;

	/**
	 * Taken from the "deviceId" intent extra when it is non-zero, otherwise from AppSettings; it
	 * is sent with every request.
	 */
	private int deviceId;
	/**
	 * Id that SendCommandByAPP returns for the last command; requestResponseHandler sends it to
	 * GetResponse.
	 */
	private int commandId;
	/**
	 * Number of GetResponse requests already sent for the current command; it is set to 1 before
	 * the first one and stops retries once it reaches 3.
	 */
	private int retryCount;
	/**
	 * Shared by reference with the adapter, so every change is followed by notifyDataSetChanged.
	 * Items from a page reply are each inserted at index 0, while polled and locally sent items
	 * are appended at the end.
	 */
	private List<VoiceItem> voiceItems = new ArrayList<VoiceItem>();

	/**
	 * -1 means no list reply has arrived yet, and loadNewVoices returns early until then. A 2002
	 * list reply moves it to 0 so that polling can start; poll, send and list replies raise it
	 * afterwards.
	 */
	private int maxVoiceId = -1;
	/**
	 * Highest image id known; polled items that are not type "1" and locally sent images and texts
	 * all write their id here.
	 */
	private int maxImgId = -1;
	private Thread pollThread = null;


	/**
	 * Page requested by loadVoiceList. It starts at 1 and grows by one on each pull-to-refresh,
	 * and it is never reset.
	 */
	private int pageNo = 1;
	/**
	 * Set by the refresh listener so that the next list reply ends the refresh animation instead
	 * of scrolling to the bottom.
	 */
	private boolean refreshing = false;
	/**
	 * True while the text field and send button are visible and the record button is hidden; the
	 * switch icon toggles it.
	 */
	private boolean voiceInputMode = false;
	/**
	 * Hex text of the last cropped PNG, written by handleCropResult just before sendImage reads
	 * it.
	 */
	private String imageHex;
	/**
	 * Read from the matching device-list entry or from AppSettings. It stays 0 when no entry
	 * matches, which leaves the default controls.
	 */
	private int deviceModel;


	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	
	/**
	 * Created on the main thread, so messages posted from pollThread run loadNewVoices on the main
	 * thread, where the list and adapter can be touched.
	 */
	private Handler pollHandler = new Handler() {

		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				loadNewVoices();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Request type codes are handed to ServerRequest and compared again in onResponse, so each one
	 * must be distinct.
	 */
	private final int listRequestType = 0;
	private final int sendVoiceType = 1;
	private final int listNewType = 2;
	private final int sendImgType = 3;
	private final int sendTextType = 4;
	private final int sendCommandType = 5;
	private final int getResponseType = 6;
	private final int deleteAllType = 7;

	ActionSheetDialog photoDialog;
	/**
	 * Bare file name under external storage "/ImagePath". It names the camera output first and is
	 * then replaced by the crop output name. It is saved across recreation because the activity
	 * can be destroyed while the camera or cropper is open.
	 */
	String photoFileName;
	private Dialog progressDialog;
	/**
	 * Each message creates a new dialog and overwrites progressDialog. The timeout task and
	 * dismissProgressHandler use a non-null value to mean a command is still waiting.
	 */
	private Handler showProgressHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				progressDialog = createProgressDialog(
						VoiceComm.this,
						getResources().getString(
								R.string.commandsendwaitresponse));
				progressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Clearing the field after dismissing makes a second dismiss message do nothing, and it also
	 * tells the timeout task that a result has already been shown.
	 */
	private Handler dismissProgressHandler = new Handler() {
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
	 * Each message sends one GetResponse request for the current commandId. The reply comes back
	 * to onResponse as getResponseType, which may post this handler again after a delay.
	 */
	private Handler requestResponseHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				ServerRequest request = new ServerRequest(VoiceComm.this,
						getResponseType, false, "GetResponse");
				HashMap<String, Object> parametersMap = new HashMap<String, Object>();
				parametersMap.put("CommandID", commandId);
				parametersMap.put("TimeZones", AppSettings.getInstance(VoiceComm.this)
						.getTimeZone());
				request.setResponseListener(VoiceComm.this);
				request.execute(parametersMap);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	Timer commandTimer;

	/**
	 * what == 1 reports that the device answered; any other value reports a timeout. Both paths
	 * hide the progress dialog and cancel the 50-second timer so it cannot show a second message.
	 */
	private Handler commandResultHandler = new Handler() {

		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				dismissProgressHandler.sendEmptyMessage(0);
				if (msg.what == 1) {
					Toast.makeText(VoiceComm.this,
							R.string.commandsendsuccess, 3000).show();
					if (commandTimer != null) {
						commandTimer.cancel();
						commandTimer.purge();
					}

				} else {
					Toast.makeText(VoiceComm.this,
							R.string.commandsendtimeout, 3000).show();
					if (commandTimer != null) {
						commandTimer.cancel();
						commandTimer.purge();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Request codes for startActivityForResult, checked again in onActivityResult.
	 */
	private final int cameraRequestCode = 0;
	private final int albumRequestCode = 1;
	private final int cropRequestCode = 2;

	/**
	 * Seconds of the last recording. The length label of sent images and texts is also built from
	 * it, so they show the last clip's length.
	 */
	private float recordLength;

	/**
	 * Sets up the whole screen in order: device id and model, control visibility, handlers, the
	 * first page request, then the list and its adapter.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.voicecomm);
		Intent intent = getIntent();
		if (intent.getIntExtra("deviceId", 0) != 0) {
			deviceId = intent.getIntExtra("deviceId", 0);
		} else {
			deviceId = AppSettings.getInstance(VoiceComm.this).getDeviceId();
		}
		titleView = (TextView) findViewById(R.id.textView_Title);
		
		// With login type 0 the model and name come from the matching entry in Application's
		// device list. JSON errors for one entry are logged and the search moves on. Other login
		// types read both from AppSettings.
		if (AppSettings.getInstance(VoiceComm.this).getLoginType() == 0) {
			for (int j = 0; j < Application.getDeviceList().length(); j++) {
				try {
					JSONObject item = Application.getDeviceList().getJSONObject(j);
					if (deviceId == item.getInt("id")) {
						deviceModel = item.getInt("model");
						titleView.setText(item.getString("name"));
						break;
					}
				} catch (JSONException ex) {
					ex.printStackTrace();
				}
			}
		} else {
			deviceModel = AppSettings.getInstance(VoiceComm.this).getDeviceModel();
			titleView.setText(AppSettings.getInstance(VoiceComm.this).getDeviceName());
		}
		// For model 167 the hold-to-record button is hidden and replaced by a button that sends a
		// RECORD command to the device.
		if (deviceModel == 167) {
			findViewById(R.id.btn_record).setVisibility(View.GONE);
			findViewById(R.id.btn_record_command).setVisibility(View.VISIBLE);

		} else {
			findViewById(R.id.btn_record).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_record_command).setVisibility(View.GONE);
		}
		// Restores the photo file name so that onActivityResult can find the camera or crop output
		// after the activity is recreated.
		if(savedInstanceState!=null){
			photoFileName = savedInstanceState.getString("photoName");
		}

		switchView = (ImageView) findViewById(R.id.iv_switch);
		inputEdit = (EditText) findViewById(R.id.et_input);
		sendButton = (Button) findViewById(R.id.btn_sendq);

		// Hides the soft keyboard before finishing, so it does not stay on the screen that is
		// shown next.
		findViewById(R.id.button_back).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						InputMethodManager inputMethodManager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
						if (inputMethodManager != null
								&& inputMethodManager.isActive()) {
							if (inputEdit != null) {
								inputMethodManager.hideSoftInputFromWindow(
										inputEdit.getWindowToken(), 0);
							}
						}
						finish();
					}
				});
		// After confirmation, asks the server to delete all voice and image records for the
		// device; onResponse clears the local list only when the reply is exactly "1".
		findViewById(R.id.button_del).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						Builder builder = new AlertDialog.Builder(
								VoiceComm.this);
						builder.setMessage(R.string.sure_del_all_record);
						builder.setTitle(R.string.notice_n);
						builder.setPositiveButton(
								R.string.confirm,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
										dialog.dismiss();
										ServerRequest request = new ServerRequest(
												VoiceComm.this, deleteAllType,
												true, "DelDeviceAllVoiceImg");
										HashMap<String, Object> parametersMap = new HashMap<String, Object>();
										parametersMap.put("DevieID", deviceId);
										request.setResponseListener(VoiceComm.this);
										request.execute(parametersMap);
									}
								});
						builder.setNegativeButton(
								R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						builder.create().show();
					}
				});
		findViewById(R.id.btn_photo).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showPhotoDialog();
					}
				});
		// This check reads the model stored in AppSettings, not deviceModel, and only shows the
		// button; nothing here hides it for other models.
		if (AppSettings.getInstance(this).getDeviceModel() == 163) {
			findViewById(R.id.btn_photo).setVisibility(View.VISIBLE);
		}

		recordButton = (RecordButton) findViewById(R.id.btn_record);
		recordButton.setAudioRecord(new AudioRecorder());
		// The path argument is not used; sendVoice reads the recorder's fixed output file instead.
		recordButton.setOnFinish(new RecordButton.OnFinishedRecordListener() {

			@Override
			public void onFinishedRecord(String path, float seconds) {
				sendVoice(seconds);
			}
		});

		loadVoiceList();
		listView = (MListView) findViewById(R.id.listview);
		adapter = new VoiceListAdapter(VoiceComm.this, voiceItems);
		listView.setAdapter(adapter);
		// Scrolls to the end of the list as it is at this moment; list replies scroll again once
		// items arrive.
		listView.setSelection(listView.getCount() - 1);
		// pageNo is raised before the request so that the next page is fetched; the reply handler
		// uses refreshing to end the animation.
		listView.setOnRefreshListener(new MListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				pageNo++;
				loadVoiceList();
				refreshing = true;
			}
		});

		// The listed models start in text mode with the switch available. Model 158 gets text
		// entry only: the switch is INVISIBLE, so it keeps its space but cannot be tapped.
		// voiceInputMode stays false for model 158.
		if (deviceModel == 165 || deviceModel == 166 || deviceModel == 709
				|| deviceModel == 708 || deviceModel == 701
				|| deviceModel == 702 || deviceModel == 705
				|| deviceModel == 706) {
			switchView.setVisibility(View.VISIBLE);
			recordButton.setVisibility(View.GONE);
			inputEdit.setVisibility(View.VISIBLE);
			sendButton.setVisibility(View.VISIBLE);
			voiceInputMode = true;
		} else if (deviceModel == 158) {

			switchView.setVisibility(View.INVISIBLE);
			recordButton.setVisibility(View.GONE);
			inputEdit.setVisibility(View.VISIBLE);
			sendButton.setVisibility(View.VISIBLE);
		}
		// Toggles between text entry and the record button, swapping the icon and hiding the
		// keyboard when it leaves text mode.
		switchView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (voiceInputMode) {
					switchView.setImageResource(R.drawable.btn_voice_normal);
					inputEdit.setVisibility(View.GONE);
					recordButton.setVisibility(View.VISIBLE);
					sendButton.setVisibility(View.GONE);
					voiceInputMode = false;
					InputMethodManager inputMethodManager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
					if (inputMethodManager != null
							&& inputMethodManager.isActive()) {
						if (inputEdit != null) {
							inputMethodManager.hideSoftInputFromWindow(
									inputEdit.getWindowToken(), 0);
						}
					}

				} else {
					switchView.setImageResource(R.drawable.btn_enter_normal);
					inputEdit.setVisibility(View.VISIBLE);
					recordButton.setVisibility(View.GONE);
					sendButton.setVisibility(View.VISIBLE);
					voiceInputMode = true;
				}
			}
		});

		// Content is trimmed, so a message of only spaces is rejected with a toast. The field is
		// cleared before the request is sent, and a successful reply adds the message to the list.
		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String content = inputEdit.getText().toString().trim();
				if (TextUtils.isEmpty(content)) {
					Toast.makeText(VoiceComm.this, R.string.cant_send_empty_msg, Toast.LENGTH_SHORT).show();
					return;
				}
				inputEdit.setText("");
				ServerRequest request = new ServerRequest(VoiceComm.this,
						sendTextType, null, "SendTxt");
				HashMap<String, Object> parametersMap = new HashMap<String, Object>();
				parametersMap.put("DeviceID", deviceId);
				parametersMap.put("Msg", content);
				request.setResponseListener(VoiceComm.this);
				request.execute(parametersMap);
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

				inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});

		// Asks for confirmation, then sends the RECORD command with an empty parameter; the reply
		// starts the command wait in onResponse.
		findViewById(R.id.btn_record_command).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						Builder builder = new AlertDialog.Builder(
								VoiceComm.this);
						builder.setMessage(R.string.sure_send_command);
						builder.setTitle(R.string.notice);
						builder.setPositiveButton(
								R.string.confirm,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
										sendCommand("RECORD", "");
									}
								});
						builder.setNegativeButton(
								R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						builder.create().show();

					}
				});
	}

	/**
	 * Cancels any open sheet before showing a new one, so only one photo chooser is shown at a
	 * time.
	 */
	private void showPhotoDialog() {
		if (photoDialog != null) {
			photoDialog.cancel();
		}
		photoDialog = new ActionSheetDialog(this, R.string.select_photo);
		photoDialog.show();
		photoDialog.firstButton.setText(R.string.camera);
		photoDialog.secondButton.setText(R.string.album);
		photoDialog.cancelButton.setText(R.string.cancel);

		photoDialog.firstButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				photoDialog.cancel();
				// timeStamp has one-second resolution, so two photos taken within the same second
				// get the same name.
				photoFileName = "image" + timeStamp() + ".png";
				ensureDirectory(Environment.getExternalStorageDirectory()
						+ "/ImagePath");
				// The camera writes the full-size picture to the EXTRA_OUTPUT file.
				// onActivityResult then checks that this file exists instead of reading the result
				// intent.
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(
						MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(new File(Environment
								.getExternalStorageDirectory() + "/ImagePath",
								photoFileName)));
				VoiceComm.this.startActivityForResult(intent, cameraRequestCode);
			}

		});

		photoDialog.secondButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				photoDialog.cancel();
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				// The album result carries the picked image's Uri in the intent data, which
				// onActivityResult passes to cropImage.
				VoiceComm.this.startActivityForResult(intent, albumRequestCode);
			}

		});
	}

	/**
	 * Reads the recorded AMR file from the app's files directory in 1024-byte chunks and
	 * hex-encodes it, two characters per byte, so 1024 bytes become 2048 characters. If the file
	 * cannot be opened, the IOException is logged and an empty Voice string is still sent. Length
	 * is truncated to whole seconds: 3.7 becomes 3.
	 */
	private void sendVoice(float seconds) {
		recordLength = seconds;
		String voiceStr = "";
		InputStream in;
		try {
			File filePath = new File(Application.getInstance().getContext().getFilesDir()
					.getAbsolutePath() + "/TestRecord/SendVoice.amr");
			in = new FileInputStream(filePath);

			if (in != null) {
				int bytesRead = 0;
				byte[] buffer = new byte[1024];
				while ((bytesRead = in.read(buffer)) > 0) {
					// Only the bytes actually read are encoded, so a short final read does not
					// repeat old buffer contents.
					voiceStr = voiceStr + bytesToHexRange(buffer, bytesRead);
				}
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		ServerRequest request = new ServerRequest(VoiceComm.this, sendVoiceType,
				null, "SendVoice");
		HashMap<String, Object> parametersMap = new HashMap<String, Object>();
		parametersMap.put("DeviceID", deviceId);
		parametersMap.put("Type", "0");
		parametersMap.put("Voice", voiceStr);
		parametersMap.put("Length", (int) seconds);
		request.setResponseListener(VoiceComm.this);
		request.execute(parametersMap);
	}

	/**
	 * Hex-encodes the first length bytes as lowercase pairs and returns null when the array is
	 * null or empty, or when length is out of 1..bytes.length.
	 */
	public static String bytesToHexRange(byte[] bytes, int length) {
		StringBuilder buffer = new StringBuilder("");
		if (bytes == null || bytes.length <= 0 || length <= 0
				|| length > bytes.length) {
			return null;
		}
		String hex;
		for (int n = 0; n < length; n++) {
			// Masking with 0xFF turns a negative byte into 0..255: -1 gives "ff". A single digit
			// is padded, so 0x0A becomes "0a".
			hex = Integer.toHexString(bytes[n] & 0xFF);
			if (hex.length() < 2)
				buffer.append(0);
			buffer.append(hex);
		}
		return buffer.toString();
	}

	/**
	 * Local send time shown on items this screen sends, in the same pattern as dateFormat.
	 */
	private String formatNow() {
		return dateFormat.format(new Date());
	}

	/**
	 * Fourteen digits with one-second resolution, used only in photo file names.
	 */
	private String timeStamp() {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		return format.format(new Date());

	}

	/**
	 * Requests page pageNo with 30 items per page; the reply is handled in the listRequestType
	 * branch of onResponse.
	 */
	private void loadVoiceList() {
		ServerRequest request = new ServerRequest(VoiceComm.this, listRequestType,
				null, "GetVoiceImgList", true);
		HashMap<String, Object> parametersMap = new HashMap<String, Object>();
		parametersMap.put("DeviceID", deviceId);
		parametersMap.put("PageNo", pageNo);
		parametersMap.put("PageCount", 30);
		request.setResponseListener(VoiceComm.this);
		request.execute(parametersMap);
	}

	/**
	 * Does nothing until a list reply has set maxVoiceId. Afterwards it asks for voice items newer
	 * than maxVoiceId and images newer than maxImgId.
	 */
	private void loadNewVoices() {
		if(maxVoiceId == -1) return;
		ServerRequest request = new ServerRequest(VoiceComm.this, listNewType,
				false, "GetVoiceImgNew");
		HashMap<String, Object> parametersMap = new HashMap<String, Object>();
		parametersMap.put("DeviceID", deviceId);
		parametersMap.put("VoiceId", maxVoiceId);
		parametersMap.put("ImgID", maxImgId);
		request.setResponseListener(VoiceComm.this);
		request.execute(parametersMap);
	}

	/**
	 * Records this device as the active voice device, then starts a new polling thread. The thread
	 * posts to pollHandler every 5 seconds. An interrupt from onPause makes sleep throw, even if
	 * it arrives between posts, and that ends the loop.
	 */
	@Override
	protected void onResume() {
		AppSettings.getInstance(VoiceComm.this).setActiveVoiceDeviceId(deviceId);
		pollThread = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						pollHandler.sendEmptyMessage(0);
						Thread.sleep(5000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		pollThread.start();
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Clearing the active device id and interrupting the thread stops polling while the screen
		// is hidden; onResume starts a new thread.
		AppSettings.getInstance(VoiceComm.this).setActiveVoiceDeviceId(0);
		if (pollThread != null)
			pollThread.interrupt();
		super.onPause();
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// The adapter is released only here, after the list can no longer be shown.
		if (adapter != null)
			adapter.release();
	}

	/**
	 * Sends the hex PNG in imageHex; a successful reply adds a type "2" item in onResponse.
	 */
	private void sendImage() {
		ServerRequest request = new ServerRequest(VoiceComm.this, sendImgType,
				false, "SendImg");
		HashMap<String, Object> parametersMap = new HashMap<String, Object>();
		parametersMap.put("DeviceID", deviceId);
		parametersMap.put("ImgHex", imageHex);
		Log.e("print", "---sendImage---" + parametersMap);

		request.setResponseListener(VoiceComm.this);
		request.execute(parametersMap);
	}

	/**
	 * Sends a command with an empty SN and Model 0; the parameter keys are spelled as the server
	 * expects them here.
	 */
	private void sendCommand(String cmd, String value) {
		ServerRequest request = new ServerRequest(VoiceComm.this,
				sendCommandType, true, "SendCommandByAPP");
		HashMap<String, Object> parametersMap = new HashMap<String, Object>();
		parametersMap.put("SN", "");
		parametersMap.put("DeviceID", deviceId);
		parametersMap.put("CommandType", cmd);
		parametersMap.put("Model", 0);
		parametersMap.put("Paramter", value);
		request.setResponseListener(VoiceComm.this);
		request.execute(parametersMap);
	}

	/**
	 * Parses each reply by request type on the listener's thread. JSON errors are logged and leave
	 * the list unchanged. Every branch that adds items calls notifyDataSetChanged and, except
	 * during a refresh, scrolls to the last row.
	 */
	@Override
	public void onResponse(String url, int requestType, String responseString) {
		try {
			if (requestType == listRequestType) {
				JSONObject jObject = new JSONObject(responseString);
				int state = jObject.getInt("state");
				if (state == 0) {
					// Page items are each inserted at index 0, so they end up in the reverse of
					// the reply order, above everything already loaded.
					JSONArray array = jObject.getJSONArray("arr");
					for (int i = 0; i < array.length(); i++) {
						JSONObject json = array.getJSONObject(i);
						VoiceItem item = new VoiceItem();
						item.setId(json.getString("ID"));
						// While the list is still empty, the first parsed id seeds maxVoiceId; the
						// maxVoiceID field read after the loop replaces it.
						if(voiceItems.size()==0)
							maxVoiceId = Integer.parseInt(item.getId());
						item.setPath(json.getString("Path"));
						item.setCreateTime(json.getString("CreateTime"));
						// The length gets a trailing double quote as a seconds mark, so "5" is
						// shown as 5".
						item.setLength(json.getString("Length") + "\"");
						// Source "1" marks an item sent by the device; every other source counts
						// as sent from this side. Source "3" with Type "1" is then shown as type
						// "3".
						if (json.getString("Source").equals("1")) {
							item.setFromMe(false);
							item.setType(json.getString("Type"));
						} else {
							item.setFromMe(true);
							item.setType(json.getString("Type"));
						}
						if(json.getString("Source").equals("3")&&json.getString("Type").equals("1")){
							item.setType("3");
						}
						if(voiceItems.size()==0)
							maxVoiceId = Integer.parseInt(item.getId());
						voiceItems.add(0, item);
					}
					maxVoiceId = jObject.getInt("maxVoiceID");
					maxImgId = jObject.getInt("maxImgID");
					adapter.notifyDataSetChanged();
					if (refreshing) {
						listView.onRefreshComplete();
						refreshing = false;
					} else
						listView.setSelection(listView.getCount() - 1);
				} else if(state==2002){
					Toast.makeText(VoiceComm.this, R.string.no_result, 3000).show();
					if (refreshing) {
						listView.onRefreshComplete();
						refreshing = false;
					}
					if(maxVoiceId==-1)
						maxVoiceId=0;
				}
			}

			else if (requestType == listNewType) {
				JSONObject jObject = new JSONObject(responseString);
				int state = jObject.getInt("state");
				Log.d("print", "--------------getVoiceImgView-----"
						+ responseString);

				// Polled items are appended in reply order. Type "1" moves maxVoiceId and any
				// other type moves maxImgId, so the next poll starts after the last id of each
				// kind.
				if (state == 0) {
					JSONArray array = jObject.getJSONArray("arr");
					for (int i = 0; i < array.length(); i++) {
						JSONObject json = array.getJSONObject(i);
						VoiceItem item = new VoiceItem();
						item.setId(json.getString("ID"));
						item.setPath(json.getString("Path"));
						item.setCreateTime(json.getString("CreateTime"));
						if (json.getString("Source").equals("1")) {
							item.setFromMe(false);
						} else {
							item.setFromMe(true);
						}
						item.setType(json.getString("Type"));
						item.setLength(json.getString("Length") + "\"");
						if (item.getType().equals("1"))
							maxVoiceId = Integer.parseInt(item.getId());
						else
							maxImgId = Integer.parseInt(item.getId());
						voiceItems.add(item);
					}
					adapter.notifyDataSetChanged();
					listView.setSelection(listView.getCount() - 1);
				}

			} else if (requestType == sendVoiceType) {
				JSONObject jObject = new JSONObject(responseString);
				int state = jObject.getInt("state");
				// The server returns the new clip's id and path; the item is built locally with
				// the current time and the recorded length.
				if (state == 0) {
					VoiceItem item = new VoiceItem();
					item.setId(jObject.getString("id"));
					item.setCreateTime(formatNow());
					item.setPath(jObject.getString("Path"));
					item.setFromMe(true);
					item.setLength((int) recordLength + "\"");
					item.setType("1");
					voiceItems.add(item);
					adapter.notifyDataSetChanged();
					listView.setSelection(listView.getCount() - 1);
					maxVoiceId = Integer.parseInt(item.getId());
				}

			} else if (requestType == sendImgType) {
				JSONObject jObject = new JSONObject(responseString);
				int state = jObject.getInt("state");
				if (state == 0) {
					VoiceItem item = new VoiceItem();
					item.setId(jObject.getString("imgID"));
					item.setCreateTime(formatNow());
					item.setPath(jObject.getString("Path"));
					item.setFromMe(true);
					item.setLength((int) recordLength + "\"");
					item.setType("2");
					voiceItems.add(item);
					adapter.notifyDataSetChanged();
					listView.setSelection(listView.getCount() - 1);
					maxImgId = Integer.parseInt(item.getId());
				}
			} else if (requestType == sendTextType) {
				Log.d("print", "=====talk===" + responseString);
				JSONObject jsonObject = new JSONObject(responseString);
				int state = jsonObject.getInt("state");
				// Text messages are stored as type "3", and their id is written to maxImgId, like
				// images.
				if (state == 0) {
					String path = jsonObject.getString("Path");
					VoiceItem textTalkInfo = new VoiceItem();
					textTalkInfo.setId(jsonObject.getString("id"));
					textTalkInfo.setCreateTime(formatNow());
					textTalkInfo.setFromMe(true);
					textTalkInfo.setLength((int) recordLength + "\"");
					textTalkInfo.setType("3");
					textTalkInfo.setPath(path);
					voiceItems.add(textTalkInfo);
					adapter.notifyDataSetChanged();
					listView.setSelection(listView.getCount() - 1);
					maxImgId = Integer.parseInt(textTalkInfo.getId());
				}
			} else if (requestType == deleteAllType) {
				if (responseString.equals("1")) {
					voiceItems.clear();
					adapter.notifyDataSetChanged();
					Toast.makeText(VoiceComm.this, R.string.del_suc, 3000)
							.show();
				} else
					Toast.makeText(VoiceComm.this, R.string.del_failed, 3000)
							.show();
			} else if (requestType == sendCommandType) {
				// The reply here is plain text, not JSON. "-1" to "-5" map to error messages; any
				// other value is parsed as the command id.
				if (responseString.equals("-1")) {
					Toast.makeText(VoiceComm.this, R.string.device_notexist,
							3000).show();
				} else if (responseString.equals("-2")) {
					Toast.makeText(VoiceComm.this, R.string.device_offline,
							3000).show();
				} else if (responseString.equals("-3")) {
					Toast.makeText(VoiceComm.this, R.string.command_send_failed,
							3000).show();
				} else if (responseString.equals("-4")) {
					Toast.makeText(VoiceComm.this, R.string.command_invalid,
							3000).show();
				} else if (responseString.equals("-5")) {
					Toast.makeText(VoiceComm.this, R.string.commandsave, 3000)
							.show();
				} else {
					// Shows the wait dialog and replaces any earlier timer with a new one that
					// fires once after 50000 ms, 50 seconds. After that, GetResponse is checked
					// right away.
					showProgressHandler.sendEmptyMessage(0);
					if (commandTimer != null) {
						commandTimer.cancel();
						commandTimer.purge();
					}
					commandTimer = new Timer();

					commandTimer.schedule(new TimerTask() {

						@Override
						public void run() {
							// Toast needs a Looper on the calling thread, and the timer thread has
							// none, so the work is posted to the main thread.
							runOnUiThread(new Runnable() {
								public void run() {
									// The timeout message appears only if the dialog is still
									// showing, which means no result has been handled yet.
									if (progressDialog != null) {
										Toast.makeText(VoiceComm.this,
												R.string.commandsendtimeout, 3000)
												.show();
										dismissProgressHandler.sendEmptyMessage(0);
									}
									commandTimer = null;
								}
							});
						}
					}, 50000);
					// Starts the attempt count at 1 for the request sent on the next line.
					retryCount = 1;
					commandId = Integer.parseInt(responseString);
					requestResponseHandler.sendEmptyMessage(0);
				}

			} else if (requestType == getResponseType) {
				JSONObject jsonObject = new JSONObject(responseString);
				int state = jsonObject.getInt("state");
				// With isResponse 0 the check is repeated every 5 seconds: attempt 1 fails, so
				// retryCount becomes 2 and attempt 2 is sent; it fails, so retryCount becomes 3
				// and attempt 3 is sent; when that fails too, the timeout result is reported. Any
				// other isResponse value reports success.
				if (state == 0) {
					if (jsonObject.getInt("isResponse") == 0) {
						if (retryCount < 3) {
							retryCount++;
							requestResponseHandler.sendEmptyMessageDelayed(0, 5 * 1000);
						} else {
							commandResultHandler.sendEmptyMessage(0);
						}
					} else {
						commandResultHandler.sendEmptyMessage(1);
					}
				} else if(state == 2002){
				
					if (commandTimer != null) {
						commandTimer.cancel();
						commandTimer.purge();
					}
					dismissProgressHandler.sendEmptyMessage(0);
					Toast.makeText(VoiceComm.this, R.string.no_result, 3000)
							.show();
				}else {
					if (commandTimer != null) {
						commandTimer.cancel();
						commandTimer.purge();
					}
					dismissProgressHandler.sendEmptyMessage(0);
					Toast.makeText(VoiceComm.this, R.string.getdataerror, 3000)
					.show();
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a non-cancelable dialog whose image spins with the progressdialog animation. The
	 * content is the inflated layout's dialog_view, stretched to fill the dialog.
	 */
	public static Dialog createProgressDialog(Context context,
			String messageContent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.progressdialog, null);
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);
		ImageView img = (ImageView) v.findViewById(R.id.img);
		TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);
		android.view.animation.Animation anim = AnimationUtils
				.loadAnimation(context, R.anim.progressdialog);
		img.startAnimation(anim);
		tipTextView.setText(messageContent);
		Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);
		loadingDialog.setCancelable(false);
		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		return loadingDialog;

	}

	/**
	 * Asks the cropper for a 19:32 frame written as a 380x640 PNG (380/20 = 19, 640/20 = 32) to a
	 * new timestamped file under ImagePath. cropRequestCode sends the result to handleCropResult.
	 */
	public void cropImage(Uri imageUri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(imageUri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 19);
		intent.putExtra("aspectY", 32);
		intent.putExtra("outputX", 380);
		intent.putExtra("outputY", 640);
		intent.putExtra("return-data", false);
		intent.putExtra("noFaceDetection", true);
		// A new name is made for the crop output. handleCropResult reads the file under this name,
		// and onSaveInstanceState saves it.
		photoFileName = "image" + timeStamp() + ".png";
		ensureDirectory(Environment.getExternalStorageDirectory()
				+ "/ImagePath");
		intent.putExtra(
				MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(Environment.getExternalStorageDirectory()
						+ "/ImagePath", photoFileName))); // ImagePath is path
															// of file to save
		intent.putExtra("outputFormat",
				Bitmap.CompressFormat.PNG.toString());

		startActivityForResult(intent, cropRequestCode);
	}

	/** 确保文件路径存在 */
	public static void ensureDirectory(String path) {
		File file;
		try {
			file = new File(path);
			// mkdir creates only the last folder in the path and its result is not checked; any
			// exception is silently ignored.
			if (!file.exists()) {
				file.mkdir();
				System.out.println("no exists");
			} else {
				System.out.println("exists");
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Reads the cropped file named by photoFileName, not the intent, then decodes it, passes it
	 * through ImageUtils, re-encodes it as PNG, hex-encodes it and sends it. Read errors are
	 * logged and nothing is sent.
	 */
	private void handleCropResult(Intent data) {
		try {
			byte[] imgByte = null;
			Bitmap bitmap;
			FileInputStream in = new FileInputStream(
					Environment.getExternalStorageDirectory()
							+ "/ImagePath/" + photoFileName);
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
			bitmap = ImageUtils.processBitmap(bitmap);
			imgByte = bitmapToPng(bitmap);

			imageHex = bytesToHex(imgByte);

			sendImage();
		} catch (IOException e) {

			e.printStackTrace();
		}
	}

	/**
	 * PNG is lossless, and Bitmap.compress ignores the quality value for it, so the 50 has no
	 * effect on the output.
	 */
	public byte[] bitmapToPng(Bitmap bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		int quality = 50;
		bitmap.compress(Bitmap.CompressFormat.PNG, quality, stream);
		return stream.toByteArray();
	}

	/**
	 * Same encoding as bytesToHexRange over the whole array; returns null for a null or empty
	 * array.
	 */
	public static String bytesToHex(byte[] bytes) {
		StringBuilder buffer = new StringBuilder("");
		if (bytes == null || bytes.length <= 0) {
			return null;
		}
		String hex;
		for (int n = 0; n < bytes.length; n++) {
			hex = Integer.toHexString(bytes[n] & 0xFF);
			if (hex.length() < 2)
				buffer.append(0);
			buffer.append(hex);
		}
		return buffer.toString();
	}

	/**
	 * The camera branch checks whether its output file exists instead of checking the result code;
	 * a cancelled capture leaves no file and so nothing happens. The crop branch reads its own
	 * output file, so it runs even when the result intent is null.
	 */
	@Override
	public void onActivityResult(int arg0, int arg1, Intent arg2) {

		if (arg0 == cameraRequestCode) {
			if (new File(Environment.getExternalStorageDirectory()
					+ "/ImagePath/" + photoFileName).exists()) {
				// The captured file is processed by ImageUtils in place before the cropper opens
				// it.
				ImageUtils.processImageFile(photoFileName);
				cropImage(Uri.fromFile(new File(Environment
						.getExternalStorageDirectory() + "/ImagePath/"
						+ photoFileName)));

			}
		}
		// The album result needs the intent, so a null intent skips it. The crop, like the camera,
		// writes to its EXTRA_OUTPUT file.
		if (arg2 != null || arg0 == cropRequestCode) {
			if (arg0 == albumRequestCode) {
				cropImage(arg2.getData());
			} else if (arg0 == cropRequestCode) {

				handleCropResult(arg2);
			}
		}

	}
	
	/**
	 * Keeps the pending photo file name across recreation, so onCreate can restore it for
	 * onActivityResult.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState){
		outState.putString("photoName", photoFileName);
		
		super.onSaveInstanceState(outState);
		
	}



}

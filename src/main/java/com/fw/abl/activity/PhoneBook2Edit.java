/*
 * Edits one phone-book entry for the current device, sends it as a PHBX command and polls the
 * server until the device acknowledges it. onCreate fills the name, phone and avatar from the
 * launching intent. The avatar can be replaced by a camera shot or a gallery pick, which goes
 * through a crop activity and is read back from a file under ImagePath. On submit the entry
 * becomes a comma-joined string, with the avatar as hex-encoded PNG, sent with step 1. onResponse
 * then starts a 50-second timer and polls GetResponse with step 2 up to three times, and the
 * Handlers show or dismiss the progress dialog and finish with RESULT_OK on success.
 */
package com.fw.abl.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.model.XCRoundImageView;
import com.fw.gps.util.ActionSheetDialog;
import com.fw.gps.util.AppSettings;
import com.fw.gps.util.ImageLoader;
import com.fw.gps.util.ImageUtils;
import com.fw.gps.util.ServerRequest;
import com.fw.viditrack.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneBook2Edit extends BaseActivity implements
		OnClickListener, ServerRequest.ResponseListener {

	private EditText nameEdit, phoneEdit;
	private XCRoundImageView avatarView;
	private ImageLoader imageLoader;
	/**
	 * Slot number taken from the launching intent (0 if absent); it becomes the first field of the
	 * command parameter.
	 */
	private int index;
	private String imageUrl;
	String photoName;
	/**
	 * 0 means no avatar, 1 means the server avatar is only shown in the view and must be encoded
	 * at submit, and 2 means a newly cropped avatar whose hex is already in avatarData.
	 */
	private int avatarState;
	private String avatarData;
	/**
	 * Counts GetResponse requests made for the current command; it is reset to 1 when the command
	 * is accepted and stops at 3.
	 */
	private int pollCount;
	/**
	 * Parsed from the send reply and sent as CommandID in every poll.
	 */
	private int commandId;
	private Dialog progressDialog;
	/**
	 * sendStep and pollStep are handed to ServerRequest and come back in onResponse, which is how
	 * a send reply is told apart from a poll reply.
	 */
	private final int modeZero = 0, sendStep = 1, pollStep = 2;
	/**
	 * Overall 50-second timeout for one command; it is cancelled as soon as a poll gives a final
	 * result.
	 */
	Timer timer;
	ActionSheetDialog actionSheet;

	/**
	 * These Handlers are created while the activity is constructed on the main thread, so their
	 * messages run there and may touch the dialog and views.
	 */
	private Handler showDialogHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);

				progressDialog = createProgressDialog(PhoneBook2Edit.this,
						getResources().getString(R.string.commandsendwaitresponse));
				progressDialog.show();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private Handler dismissDialogHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);

				// The field is cleared so that the timeout task's null check treats the dialog as
				// already gone.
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
	 * Each message issues one poll; it is sent once right after the command is accepted and again
	 * with 5-second delays.
	 */
	private Handler requestHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);

				ServerRequest req = new ServerRequest(PhoneBook2Edit.this,
						pollStep, false, "GetResponse");

				HashMap<String, Object> paraMap = new HashMap<String, Object>();
				paraMap.put("CommandID", commandId);
				paraMap.put("TimeZones", AppSettings.getInstance(PhoneBook2Edit.this).getTimeZone());
				req.setResponseListener(PhoneBook2Edit.this);
				req.execute(paraMap);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * what 1 means the device responded; what 0 means three polls passed without a response.
	 */
	private Handler resultHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);

				// The dismiss is queued as its own message and runs after this handler returns.
				dismissDialogHandler.sendEmptyMessage(0);

				if (msg.what == 1) {

					Toast.makeText(PhoneBook2Edit.this,
							R.string.commandsendsuccess, 3000).show();
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					
					Intent data = new Intent();
					// An empty result intent with RESULT_OK tells the caller the entry was stored.
					PhoneBook2Edit.this.setResult(Activity.RESULT_OK, data);
					PhoneBook2Edit.this.finish();
				} else {
					Toast.makeText(PhoneBook2Edit.this,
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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// photoName is restored so that a camera or crop result arriving after the activity was
		// recreated can still find its file.
		if (savedInstanceState != null) {
			photoName = savedInstanceState.getString("photoName");
		}

		setContentView(R.layout.phonebook2_edit);

		imageLoader = ImageLoader.getInstance(this);

		findViewById(R.id.button_back)
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						PhoneBook2Edit.this.finish();
					}
				});

		nameEdit = (EditText) findViewById(R.id.editText_Name);
		phoneEdit = (EditText) findViewById(R.id.editText_Phone);
		avatarView = (XCRoundImageView) findViewById(R.id.imageView_Avatar);

		Intent it = getIntent();

		index = it.getIntExtra("index", 0);
		imageUrl = it.getStringExtra("imgUrl");
		// The avatar is shown only when both the base URL and the avatar name are non-empty; the
		// loaded URL is the base followed by the name.
		if (imageUrl != null && imageUrl.length() > 0
				&& it.getStringExtra("avatar") != null
				&& it.getStringExtra("avatar").length() > 0) {
			avatarState = 1;
			imageLoader.loadImage(avatarView, imageUrl
					+ it.getStringExtra("avatar"), 0);
		}
		nameEdit.setText(it.getStringExtra("name"));
		phoneEdit.setText(it.getStringExtra("phone"));
		findViewById(R.id.btn_submit).setOnClickListener(this);
		avatarView.setOnClickListener(this);

		Log.i("PhoneBook2Edit", "onCreate");
	}

	public void onClick(View v) {
		if (v.getId() == R.id.btn_submit) {
			// For index 2, name "Ann", phone "123" and no avatar, the parameter is "2,Ann,123,"
			// with an empty last field.
			String para = index + "," + nameEdit.getText().toString() + ","
					+ phoneEdit.getText().toString() + ",";
			if (avatarState == 1) {
				// State 1 re-encodes the server image currently in the view, because no hex was
				// made for it.
				Bitmap avatarBitmap = avatarView.getBitmap();
				byte[] png = compressBitmap(avatarBitmap);
				avatarData = toHex(png);
				para += avatarData;
			} else if (avatarState == 2) {
				para += avatarData;
			}
			sendCommand("PHBX", para, sendStep);
		} else if (v.getId() == R.id.imageView_Avatar) {
			showPhotoChooser();
		}
	}

	private byte[] compressBitmap(Bitmap bitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}

	private void showPhotoChooser() {
		// A sheet still open from an earlier tap is cancelled first, so only one is shown.
		if (actionSheet != null) {
			actionSheet.cancel();
		}

		actionSheet = new ActionSheetDialog(this, R.string.select_photo);
		actionSheet.show();

		actionSheet.firstButton.setText(R.string.camera);
		actionSheet.secondButton.setText(R.string.album);
		actionSheet.cancelButton.setText(R.string.cancel);

		actionSheet.firstButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				actionSheet.cancel();
				// The name is stored in the field so onActivityResult can check for the file the
				// camera writes.
				photoName = "image" + createTimeStamp() + ".png";
				ensureDirectory(Environment.getExternalStorageDirectory() + "/ImagePath");
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment
						.getExternalStorageDirectory() + "/ImagePath", photoName)));
				// Request code 0 marks the camera result.
				startActivityForResult(intent, 0);
			}
		});

		actionSheet.secondButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				actionSheet.cancel();
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				// Request code 1 marks the gallery result; the picked image comes back as the
				// intent's data URI.
				startActivityForResult(intent, 1);
			}
		});
	}

	/*
	 * 主要用于动态名称命名
	 */
	private String createTimeStamp() {
		// Produces 14 digits from year to second in the device time zone, so two names made within
		// one second are equal.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		return format.format(new Date());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("PhoneBook2Edit", "onActivityResult");
		// 0 is the camera, 1 the gallery and 2 the crop. The camera and the crop pass the null
		// test because with EXTRA_OUTPUT the result intent may be null, so the saved file is
		// what shows a shot was taken.
		if (requestCode == 0) {
			// The camera result is judged only by whether the expected file now exists.
			boolean fileExist = (new File(Environment
					.getExternalStorageDirectory() + "/ImagePath/" + photoName))
					.exists();
			if (fileExist) {
				ImageUtils.processImageFile(photoName);

				Uri uri = Uri.fromFile(new File(Environment
						.getExternalStorageDirectory() + "/ImagePath/" + photoName));
				cropImage(uri);
			}
		}
		// Request code 2 passes even with null data because loadCroppedImage reads the file named
		// by photoName and ignores the intent.
		if (data != null || requestCode == 2) {
			if (requestCode == 1) {

				cropImage(data.getData());

			} else if (requestCode == 2) {

				loadCroppedImage(data);

			}
		}
	}

	/**
	 * Asks the system crop activity for a square 132 by 132 image written to a new timestamped
	 * file; return-data false keeps the bitmap out of the result intent, and photoName is
	 * overwritten so loadCroppedImage reads the crop output, not the camera file.
	 */
	public void cropImage(Uri uri) {
		// 用于裁切的系统自带Intent
		Intent intent = new Intent("com.android.camera.action.CROP");
		// 设置uri和type
		intent.setDataAndType(uri, "image/*");
		// 设置可裁切
		intent.putExtra("crop", "true");
		// 设置宽高比例
		intent.putExtra("aspectX", 32);
		intent.putExtra("aspectY", 32);
		// 设置裁切图片宽高
		intent.putExtra("outputX", 132);
		intent.putExtra("outputY", 132);
		// 设置是否返回数据
		intent.putExtra("return-data", false);
		intent.putExtra("noFaceDetection", true);
		// 设置选中的路径和名称
		photoName = "image" + createTimeStamp() + ".png";
		ensureDirectory(Environment.getExternalStorageDirectory() + "/ImagePath");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment
				.getExternalStorageDirectory() + "/ImagePath", photoName)));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
		startActivityForResult(intent, 2);
	}

	/**
	 * mkdir creates only the last path level, and any exception is swallowed, so callers go on
	 * even if the folder is absent.
	 */
	public static void ensureDirectory(String dirPath) {
		try {
			File path = new File(dirPath);
			if (!path.exists()) {
				path.mkdir();
				System.out.println("no exists");
			} else {
				System.out.println("exists");
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Decodes the crop output, shows it and stores its hex with state 2 so submit sends it without
	 * encoding again; an IOException, such as a missing file, leaves the earlier avatar state
	 * unchanged.
	 */
	private void loadCroppedImage(Intent picdata) {
		try {
			Bitmap bmp = null;

			FileInputStream in = new FileInputStream(Environment
					.getExternalStorageDirectory() + "/ImagePath/" + photoName);
			bmp = BitmapFactory.decodeStream(in);
			in.close();

			bmp = ImageUtils.processBitmap(bmp);
			avatarView.setImageBitmap(bmp);
			byte[] png = compressBitmap(bmp);
			avatarData = toHex(png);
			avatarState = 2;

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each byte is masked with 0xFF so negatives are not sign-extended, then written as two
	 * lowercase digits; byte -1 gives "ff" and 10 gives "a", padded to "0a". Null or empty input
	 * returns null.
	 */
	public static String toHex(byte[] buffer) {

		StringBuilder sb = new StringBuilder("");

		if (buffer == null || buffer.length <= 0) {
			return null;
		}

		for (int i = 0; i < buffer.length; i++) {
			String hex = Integer.toHexString(buffer[i] & 0xFF);
			if (hex.length() < 2) {
				sb.append(0);
			}
			sb.append(hex);
		}
		return sb.toString();
	}

	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Keeps the pending file name across recreation, such as when the camera app pushes this
		// activity out.
		savedInstanceState.putString("photoName", photoName);

		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void sendCommand(String commandType, String parameter, int step) {
		// SN is sent empty and Model as 0; the device comes from AppSettings.
		ServerRequest req = new ServerRequest(this, step, true, "SendCommandByAPP");

		HashMap<String, Object> paraMap = new HashMap<String, Object>();
		paraMap.put("SN", "");
		paraMap.put("DeviceID", AppSettings.getInstance(this).getDeviceId());
		paraMap.put("CommandType", commandType);
		paraMap.put("Model", 0);
		paraMap.put("Paramter", parameter);

		req.setResponseListener(this);
		req.execute(paraMap);
	}

	@Override
	public void onResponse(String commandType, int step, String result) {

		// Replies -1 to -5 are error codes, each shown as a message; any other reply is taken as
		// the new command id.
		if (step == sendStep) {
			Log.e("print", "------result----" + result);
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

				showDialogHandler.sendEmptyMessage(0);

				// A timer left from an earlier command is cancelled so only one timeout is
				// pending.
				if (timer != null) {
					timer.cancel();
					timer.purge();
				}
				timer = new Timer();
				TimerTask task = new TimerTask() {

					@Override
					public void run() {
						// Toast needs a Looper on the calling thread, and the timer thread has
						// none of its own, so the work is posted to the main thread.
						runOnUiThread(new Runnable() {
							public void run() {
								// A non-null dialog means no final poll result has arrived, so the
								// timeout message is still due.
								if (progressDialog != null) {

									Toast.makeText(PhoneBook2Edit.this,
											R.string.commandsendtimeout, 3000).show();
									dismissDialogHandler.sendEmptyMessage(0);
								}
								timer = null;
							}
						});
					}
				};
				// Polls fire at about 0, 5 and 10 seconds plus request time, so the 50-second
				// timer fires only if replies stall.
				timer.schedule(task, 50 * 1000);

				// Set to 1 because the poll sent just below is the first.
				pollCount = 1;
				commandId = Integer.parseInt(result);
				requestHandler.sendEmptyMessage(0);
			}
		} else if (step == pollStep) {

			try {
				JSONObject json = new JSONObject(result);
				int state = json.getInt("state");

				// state 0 means the query itself succeeded; isResponse 0 means the device has not
				// answered yet.
				if (state == 0) {
					int isResponse = json.getInt("isResponse");

					if (isResponse == 0) {

						// pollCount goes 1 to 2 to 3, so three polls are made before resultHandler
						// gets 0.
						if (pollCount < 3) {
							pollCount++;
							requestHandler.sendEmptyMessageDelayed(0, 5000);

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
					Toast.makeText(this, R.string.no_result, 3000).show();
				} else {
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					dismissDialogHandler.sendEmptyMessage(0);
					Toast.makeText(this, R.string.getdataerror, 3000).show();
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds a non-cancelable dialog with a spinning image and the given text that fills its
	 * window.
	 */
	public static Dialog createProgressDialog(Context context, String message) {

		LayoutInflater inflater = LayoutInflater.from(context);

		View dialog_loading = inflater.inflate(R.layout.progressdialog, null);
		LinearLayout linearLayout = (LinearLayout) dialog_loading
				.findViewById(R.id.dialog_view);
		ImageView hintImg = (ImageView) dialog_loading.findViewById(R.id.img);
		TextView hintTxt = (TextView) dialog_loading
				.findViewById(R.id.tipTextView);
		Animation anim = AnimationUtils.loadAnimation(context,
				R.anim.progressdialog);
		hintImg.startAnimation(anim);
		hintTxt.setText(message);

		Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);

		loadingDialog.setCancelable(false);
		loadingDialog.setContentView(linearLayout, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		return loadingDialog;
	}
}

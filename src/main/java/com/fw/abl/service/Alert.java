/*
 * Polls a server for new warnings and voice messages while running as a foreground service, and
 * posts a notification for each new item. A background thread sends an empty message to a Handler
 * every 10 seconds. If alerts are enabled, the handler issues a "GetNewWarn" and a
 * "GetVoiceNewAlter" request, and onResponse handles both replies, telling them apart by the type
 * code passed to ServerRequest. lastWarnId and lastVoiceId carry the newest id seen from one poll
 * to the next. A warning reply with state 3001 triggers a new login, whose reply refreshes the
 * stored key or ends the process.
 */
package com.fw.abl.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.fw.abl.activity.DeviceMessage;
import com.fw.abl.activity.Main;
import com.fw.abl.activity.VoiceComm;
import com.fw.gps.util.AppSettings;
import com.fw.gps.util.Application;
import com.fw.gps.util.NotificationUtil;
import com.fw.gps.util.ServerRequest;
import com.fw.viditrack.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Alert extends Service implements ServerRequest.ResponseListener {

	/**
	 * Both ids start at 0, are sent as LastID on every poll, and change only when a reply has
	 * state 0.
	 */
	private int lastWarnId;
	private int lastVoiceId;

	private Thread alertThread = null;
	private Handler messageHandler;
	private boolean skipFirstVoiceResponse = true;
	private boolean skipFirstWarnResponse = true;
	private final int WARN_TYPE = 0;
	private final int VOICE_TYPE = 1;
	/**
	 * Login replies use 100, which keeps them distinct from WARN_TYPE 0 and VOICE_TYPE 1 in
	 * onResponse.
	 */
	private static int LOGIN_RESPONSE_TYPE = 100;

	public Alert() {
		// Handler() binds to the looper of the thread that constructs the service, so the requests
		// start there rather than on alertThread.
		messageHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				try{
					super.handleMessage(msg);
					// This is checked on every tick, so turning alerts off stops the requests but
					// leaves the polling thread running.
					if(!AppSettings.getInstance(Alert.this).isAlertEnabled())
						return;

					requestNewWarnings();
					requestVoiceAlerts();
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		};

	}

	public void onCreate(){
		super.onCreate();
		// The thread is only created here; onStart starts it.
		alertThread = new Thread(new Runnable(){
			@Override
			public void run() {
				try{
					while(true){
						messageHandler.sendEmptyMessage(0);
						// The loop ends only when interrupt() in onDestroy wakes this sleep with
						// InterruptedException.
						Thread.sleep(10000);
					}
				}catch(InterruptedException ex){
					ex.printStackTrace();
				}
			}
		});
	}

	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		try{
			// A second start of the service calls start() again on the same thread, which throws
			// IllegalThreadStateException; the catch keeps the first loop running.
			alertThread.start();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Intent notificationIntent = new Intent(this, Main.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

		Notification notification;

		// Android O and later need a channel before a notification can use it; the channel id and
		// its name both come from app_name.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationChannel channel = new NotificationChannel(getString(R.string.app_name), getString(R.string.app_name), NotificationManager.IMPORTANCE_MAX);
			channel.enableLights(false);
			channel.setShowBadge(false);
			channel.enableVibration(false);
			channel.setSound(null, null);
			manager.createNotificationChannel(channel);
			notification = new Notification.Builder(this)
					.setChannelId(getString(R.string.app_name))
					.setAutoCancel(true)
					.setContentIntent(pendingIntent)
					.setWhen(System.currentTimeMillis())
					.build();
		} else {
			notification = new NotificationCompat.Builder(this)
					.setAutoCancel(true)
					.setContentIntent(pendingIntent)
					.setWhen(System.currentTimeMillis())
					.build();
		}

		notification.defaults = Notification.DEFAULT_VIBRATE;

		// Warning and voice notifications add 100000 to their ids, which keeps them away from this
		// id 1 as long as server ids are not negative.
		startForeground(1, notification);
		return super.onStartCommand(intent, flags, startId);
	}

	private void requestVoiceAlerts(){
		ServerRequest request = new ServerRequest(this, VOICE_TYPE, false, "GetVoiceNewAlter");
		HashMap<String, Object> requestHash = new HashMap<String, Object>();
		requestHash.put("DeviceID", AppSettings.getInstance(this).getDeviceId());
		// Login type 0 sends the user id as ID; any other type sends the device id.
		if(AppSettings.getInstance(this).getLoginType() == 0)
			requestHash.put("ID", AppSettings.getInstance(this).getUserId());
		else
			requestHash.put("ID", AppSettings.getInstance(this).getDeviceId());

		requestHash.put("TypeID", AppSettings.getInstance(this).getLoginType());
		requestHash.put("LastID", lastVoiceId);
		requestHash.put("TimeZones",AppSettings.getInstance(this).getTimeZone());
		// Locale.toString gives a form such as "en_US".
		requestHash.put("Language", Locale.getDefault().toString());
		request.setResponseListener(this);
		request.execute(requestHash);
	}

	private void requestNewWarnings(){
		ServerRequest request = new ServerRequest(this, WARN_TYPE, false, "GetNewWarn");
		HashMap<String, Object> requestHash = new HashMap<String, Object>();
		if(AppSettings.getInstance(this).getLoginType() == 0)
			requestHash.put("ID", AppSettings.getInstance(this).getUserId());
		else
			requestHash.put("ID", AppSettings.getInstance(this).getDeviceId());

		requestHash.put("TypeID", AppSettings.getInstance(this).getLoginType());
		requestHash.put("LastID", lastWarnId);
		requestHash.put("TimeZones",AppSettings.getInstance(this).getTimeZone());
		requestHash.put("Language", Locale.getDefault().toString());
		request.setResponseListener(this);
		request.execute(requestHash);
	}

	public void onDestroy(){
		NotificationManager nm = 
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// This also removes every warning and voice notification the app has posted.
		nm.cancelAll();

		if(alertThread != null) alertThread.interrupt();
		super.onDestroy();
	}

	@Override
	public void onResponse(String tag, int type, String response) {
		try{
			JSONObject responseJSON = new JSONObject(response);
			int state;
			if(type == WARN_TYPE){
				// The first warning response, like the first voice response, only keeps its id, so
				// what was there before the start is never posted.
				if(!skipFirstWarnResponse){
					state = responseJSON.getInt("state");
					if(state == 0){
						// The id is stored before the notification is shown, so the next poll asks
						// only for warnings after it; each reply carries one warning, so at most
						// one warning is posted per tick.
						lastWarnId = responseJSON.getInt("id");
						showWarnNotification(responseJSON.getInt("deviceID"), responseJSON.getInt("id"),
								responseJSON.getString("warnTxt"), responseJSON.getString("warnTime"));
					}else if(state == 3001){
						// A new login runs only when a non-empty key is stored.
						if(AppSettings.getInstance(this).getKey() != null && AppSettings.getInstance(this).getKey().length() > 0)
							login();
					}
				}else{
					skipFirstWarnResponse = false;
					if(responseJSON.getInt("state") == 0) lastWarnId = responseJSON.getInt("id");
				}
			}else if(type == VOICE_TYPE){
				if(!skipFirstVoiceResponse){
					JSONObject voice;
					JSONArray voiceArray;
					int i;
					state = responseJSON.getInt("state");
					if(state == 0){
						voiceArray = responseJSON.getJSONArray("arr");
						// The last element's VoiceId becomes the next LastID. For example, entries
						// with VoiceIds 7, 8, 9 set lastVoiceId to 9 and post up to three
						// notifications.
						for(i=0; i<voiceArray.length(); i++){
							voice = voiceArray.getJSONObject(i);
							if(i == voiceArray.length() - 1){
								lastVoiceId = voice.getInt("VoiceId");
							}
							// No notification is posted for the device whose voice screen is
							// currently active.
							if(!(AppSettings.getInstance(this).getActiveVoiceDeviceId() == (voice.getInt("DeviceId")))){
								showVoiceNotification(voice.getInt("DeviceId"), voice.getInt("VoiceId"));	
							}
						}
					}
				}else{
					skipFirstVoiceResponse = false;
					if(responseJSON.getInt("state") == 0) lastVoiceId = responseJSON.getJSONArray("arr").getJSONObject(responseJSON.getJSONArray("arr").length() - 1).getInt("VoiceId");
				}
			}else if(type == LOGIN_RESPONSE_TYPE){
				if(responseJSON.getInt("state") == 0){

					// Login type 0 reads the key from userInfo, and any other type from
					// deviceInfo. A missing field stores "", which the length check before login()
					// treats as no key.
					if(AppSettings.getInstance(this).getLoginType() == 0){
						try{
							JSONObject currentUserObject = new JSONObject(responseJSON.getString("userInfo"));
							if(currentUserObject.has("key2018"))
								AppSettings.getInstance(this).setKey(currentUserObject.getString("key2018"));
							else
								AppSettings.getInstance(this).setKey("");
						}catch(JSONException jsonException){
							jsonException.printStackTrace();
						}
					}else{
						try{
							JSONObject currentUserObject = new JSONObject(responseJSON.getString("deviceInfo"));
							if(currentUserObject.has("key2018"))
								AppSettings.getInstance(this).setKey(currentUserObject.getString("key2018"));
							else
								AppSettings.getInstance(this).setKey("");
						}catch(JSONException jsonException){
							jsonException.printStackTrace();
						}
					}

				}else{
					// Any non-zero login state ends the whole application process.
					android.os.Process.killProcess(android.os.Process.myPid());
					System.exit(0);
				}
			}
		}catch(JSONException ex){
			ex.printStackTrace();
		}
	}

	private void login(){
		Calendar c = Calendar.getInstance();		
		// This is the local offset in minutes, including DST. For example, UTC+5:30 gives 330,
		// offsetHours 5, and GMT "5:30".
		int offsetMinutes = (c.get(Calendar.ZONE_OFFSET) + 
				c.get(Calendar.DST_OFFSET)) / ( 60 * 1000); 
		int offsetHours = offsetMinutes/60;

		ServerRequest request = new ServerRequest(this, LOGIN_RESPONSE_TYPE, false, "Login3");
		HashMap<String, Object> requestHash = new HashMap<String, Object>();
		requestHash.put("Name", AppSettings.getInstance(this).getUserName());
		requestHash.put("Pass", AppSettings.getInstance(this).getPassword());
		requestHash.put("LoginType", AppSettings.getInstance(this).getLoginType());
		// For UTC-3:30, offsetMinutes is -210 and integer division gives offsetHours -3. The
		// remainder is abs(-210 + 180) = 30, so "GMT" is "-3:30".
		requestHash.put("GMT", offsetHours+":"+String.format("%02d", Math.abs(offsetMinutes - offsetHours * 60)));
		requestHash.put("LoginAPP", AppSettings.LOGIN_APP);
		requestHash.put("Language", Locale.getDefault().toString());
		request.setResponseListener(this);
		request.execute(requestHash);

	}

	private void showWarnNotification(int deviceId, int id, String warnTxt, String warnTime){

		Intent intent = new Intent();

		// The name stays empty when no device in the list has a matching id.
		String deviceName = "";
		if(AppSettings.getInstance(this).getLoginType() == 0){
			intent.setClass(this, DeviceMessage.class);
			intent.putExtra("deviceId", deviceId);

			// The cached device list is searched by id; a malformed entry is skipped and the
			// search goes on.
			for(int i=0; i<Application.getDeviceList().length(); i++){
				try{
					if(deviceId == Application.getDeviceList().getJSONObject(i).getInt("id")){
						deviceName = Application.getDeviceList().getJSONObject(i).getString("name");
						break;
					}
				}catch(JSONException ex){
					ex.printStackTrace();
				}
			}
		}else{
			// Other login types use the single stored device name and put no deviceId extra on the
			// intent.
			intent.setClass(this, DeviceMessage.class);
			deviceName = AppSettings.getInstance(this).getDeviceName();
		}

		// Because the id comes from the warning id, a repeated warning replaces its earlier
		// notification instead of adding a new one.
		NotificationUtil.showNotification(this, deviceName, warnTxt + " " + warnTime, intent, id + 100000);
	}

	private void showVoiceNotification(int deviceId, int voiceId){
		Intent intent = new Intent();
		Application app = ((Application) getApplication());
		String deviceName  = "";
		if(AppSettings.getInstance(this).getLoginType() == 0){
			intent.setClass(this, VoiceComm.class);
			intent.putExtra("deviceId", deviceId);
			for(int i=0; i<Application.getDeviceList().length(); i++){
				try{
					if(deviceId == Application.getDeviceList().getJSONObject(i).getInt("id")){
						deviceName = Application.getDeviceList().getJSONObject(i).getString("name");
						String deviceSno = Application.getDeviceList().getJSONObject(i).getString("sn");
						intent.putExtra("deviceName", deviceName);
						break;
					}
				}catch(JSONException ex){
					ex.printStackTrace();
				}
			}
		}else{
			intent.setClass(this, VoiceComm.class);
			deviceName = AppSettings.getInstance(this).getDeviceName();
		}
		// These flags open VoiceComm in a new task, or clear the activities above an existing
		// instance of it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		NotificationUtil.showNotification(this,  deviceName, app.getContext().getResources().getString(R.string.voice), intent, voiceId + 100000);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service runs only when started.
		return null;
	}

}

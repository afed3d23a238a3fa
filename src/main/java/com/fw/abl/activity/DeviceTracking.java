/*
 * Shows a tracked device's latest reported position on a Baidu map next to the phone's own
 * location, with a countdown that refreshes the position. onResume starts a thread that posts to
 * countdownHandler once a second; when the countdown reaches zero, requestTracking sends
 * GetTracking. onResponse parses the reply into trackingInfo, then posts mapUpdateHandler to place
 * the marker, popup and line, and addressHandler to look up a street address. LocationReceiver
 * updates myLocation from the phone's fixes and chooses, by locationType and distance, whether the
 * map point is the device or the phone. For some device models the refresh button sends a locate
 * command instead of an early refresh.
 */
package com.fw.abl.activity;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MapViewLayoutParams;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.utils.DistanceUtil;
import com.fw.gps.model.DeviceInfo;
import com.fw.gps.util.Application;
import com.fw.gps.util.AppSettings;
import com.fw.gps.util.DeviceModelResources;
import com.fw.gps.util.ServerRequest;
import com.fw.viditrack.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实时定位
 */
public class DeviceTracking extends BaseActivity implements ServerRequest.ResponseListener {
	
	private int deviceId = 0;
	private MapView mapView = null;
	private TextView addressText;
	/**
	 * Number of one-second ticks between tracking requests; countdown counts down from this value.
	 */
	private int refreshInterval = 15;
	private int countdown = refreshInterval;
	LocationClient locationClient;
	public LocationReceiver locationListener = new LocationReceiver();	
	BaiduMap map;
	private LatLng myLocation;
	Overlay routeOverlay;
	/**
	 * When this or firstFix is set, the next map update calls fitBounds and then clears both.
	 */
	boolean pendingFit = false;
	/**
	 * Set in onCreate and cleared after the first map update, so the camera is fitted to the
	 * positions only once.
	 */
	boolean firstFix = false;
	private Thread refreshThread = null;
	private TextView timeoutText;
	private TextView popupText = null;
	private View popupView = null;
	/**
	 * Distance in metres from the device to the phone, set by updateDistance. The starting value
	 * of 1000 passes the "far" thresholds (over 500 and over 200), so the device is shown until a
	 * real distance is known.
	 */
	double distance = 1000;
	private ImageView deviceMarker;
	/**
	 * Point where the marker and popup are drawn: either devicePosition or myLocation, chosen by
	 * the proximity rule.
	 */
	private LatLng displayPosition;
	private LatLng devicePosition;
	/**
	 * Device model code; it decides the title text, the refresh button's icon and what the refresh
	 * button does.
	 */
	int model;
	/**
	 * 显示当前页面
	 */
	private boolean resumed;
	int locationType;/* 定位方式，0-LBS，1-GPS，2-WIFI */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		firstFix = true;
		locationType = 0;
		setContentView(R.layout.devicetracking);
		// Login type 0 looks up the model by matching the stored device id against the cached
		// device list. If no entry matches, model stays 0. An entry that fails to parse is logged
		// and skipped.
		if(AppSettings.getInstance(this).getLoginType()==0)
		{
			for(int i = 0; i<Application.getDeviceList().length();i++ )
			{
				JSONObject deviceEntry;
				try {
					deviceEntry = Application.getDeviceList().getJSONObject(i);
					if(AppSettings.getInstance(this).getDeviceId()==deviceEntry.getInt("id"))
					{
						model = deviceEntry.getInt("model");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}else
		{
			model = AppSettings.getInstance(this).getDeviceModel();
		}
		
		if(model == 167 ||model == 160||model == 161)
		{/* 实时定位 */
			((TextView)findViewById(R.id.textView_Title)).setText(R.string.real_time_positioning);
		}
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() 
		{
            @Override
            public void onClick(View v) 
            {
            	finish();
            }
		});
		findViewById(R.id.button_refresh).setOnClickListener(new View.OnClickListener() 
		{
            @Override
            public void onClick(View v) 
            {
            	// These models get a "CR" command sent to the device. For other models, countdown
            	// is set to 1 so the tick posted next decrements it to 0 and requests tracking at
            	// once. The first-request flags are reset so the address label shows loading
            	// again.
            	if(model == 150||model == 152||model == 155||model == 156||model == 157||model == 161||model == 160||model == 167
            			||model == 162||model == 163||model == 165||model == 166)
            	{
            		commandHandler.sendEmptyMessage(0);
            	}else
            	{
            		firstRequest = true;
            		firstAddress = true;
                	countdown = 1;
                	countdownHandler.sendEmptyMessage(0);
            	}
            	
            }
		});
		if(model == 150||model == 152||model == 155||model == 156||model == 157||model == 161||model == 160||model == 162
				||model == 163||model == 165||model == 166||model == 167)
		{
			findViewById(R.id.button_refresh).setBackgroundResource(R.drawable.updata_locat);
		}
		
		addressText = (TextView)findViewById(R.id.textView_address);
		addressText.setText(AppSettings.getInstance(this).getDeviceName()+":"+getResources().getString(R.string.loading));
		timeoutText = (TextView)findViewById(R.id.textView_timeout);
		mapView = (MapView)findViewById(R.id.bmapsView);		
		map = mapView.getMap();
		
		mapView.showScaleControl(true);
	    mapView.showZoomControls(false);
	    MapStatus.Builder mapStatus = new MapStatus.Builder();
	    // Fixed starting view at zoom 5, used until the first fix or tracking reply arrives.
	    mapStatus.target(new LatLng(35.915, 112.4035)).zoom(5.0f);  
		map.setMapStatus(MapStatusUpdateFactory.newMapStatus(mapStatus.build()));
		deviceId = AppSettings.getInstance(this).getDeviceId();
		locationClient = new LocationClient(getApplicationContext());
		locationClient.registerLocationListener(locationListener); // 注册监听函数
		
		LocationClientOption option = new LocationClientOption();
	option.setOpenGps(true);// 打开gps
	option.setCoorType("bd09ll");// 设置坐标类型
		// Scan span is in milliseconds, so the phone's location is reported about every 10
		// seconds.
		option.setScanSpan(10 * 1000);
		locationClient.setLocOption(option);
		
		map.setMyLocationEnabled(true);
		findViewById(R.id.button_zoomin).setOnClickListener(new View.OnClickListener() 
		{
            @Override
            public void onClick(View v) 
            {
            	// Each zoom button steps one level and disables itself at the map's limit, while
            	// re-enabling the opposite button.
            	map.setMapStatus(MapStatusUpdateFactory.zoomTo(map.getMapStatus().zoom+1));
            	if(map.getMapStatus().zoom>=map.getMaxZoomLevel())
            	{
            		findViewById(R.id.button_zoomin).setEnabled(false);
            	}
            	findViewById(R.id.button_zoomout).setEnabled(true);
            }
		});
		findViewById(R.id.button_zoomout).setOnClickListener(new View.OnClickListener() 
		{
            @Override
            public void onClick(View v) 
            {
            	map.setMapStatus(MapStatusUpdateFactory.zoomTo(map.getMapStatus().zoom-1));
            	if(map.getMapStatus().zoom<=map.getMinZoomLevel())
            	{
            		findViewById(R.id.button_zoomout).setEnabled(false);
            	}
            	findViewById(R.id.button_zoomin).setEnabled(true);
            }
		});
		// Neither position is known yet, so this call hides the distance row.
		updateDistance();
		findViewById(R.id.btn_watchlocat).setOnClickListener(new View.OnClickListener() 
		{
            @Override
            public void onClick(View v) 
            {
            	if(displayPosition!=null){
                	MapStatus.Builder mapStatusBuilder = new MapStatus.Builder();
                	mapStatusBuilder.target(displayPosition).zoom(15f); 
                	map.setMapStatus(MapStatusUpdateFactory.newMapStatus(mapStatusBuilder.build()));   
            	}
            }
		});
		findViewById(R.id.btn_mlocat).setOnClickListener(new View.OnClickListener() 
		{
            @Override
            public void onClick(View v) 
            {
            	if(myLocation!=null){
                	MapStatus.Builder mapStatusBuilder = new MapStatus.Builder();
                	mapStatusBuilder.target(myLocation).zoom(15f); 
                	map.setMapStatus(MapStatusUpdateFactory.newMapStatus(mapStatusBuilder.build()));   
            	}
            }
		});
		((CheckBox)findViewById(R.id.checkBox_maptype)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) 
			{
				if(((CheckBox)findViewById(R.id.checkBox_maptype)).isChecked()){
					map.setMapType(BaiduMap.MAP_TYPE_SATELLITE);	
				}else{
					map.setMapType(BaiduMap.MAP_TYPE_NORMAL);
				}
			}
		});
	}
	
	private void updateDistance()
	{
		// Own-location coordinates of 0 or -1 are treated as no fix, and the distance row is
		// hidden.
		if(devicePosition==null||myLocation==null||myLocation.latitude==0||myLocation.longitude==0||myLocation.latitude==-1||myLocation.longitude==-1)
		{
			findViewById(R.id.linearLayout_distance).setVisibility(View.GONE);
		}
		else
		{
			findViewById(R.id.linearLayout_distance).setVisibility(View.VISIBLE);
			// Straight-line distance in metres. It is also stored in the field because the
			// proximity rule elsewhere reads it.
			distance = DistanceUtil.getDistance(devicePosition, myLocation);
	
			// Distances over 3,000,000 m hide the row. Below 1000 m, the row shows metres only
			// when the device counts as far for its location type. For example, type 0 at 400 m
			// shows the nearby text, type 2 at 400 m shows "400m", and type 1 (GPS) always shows
			// metres. At 1000 m or more, the kilometres are truncated, so 2500 m shows "2km".
			if(distance<=3000000)
			{
				if(distance<1000)
				{
					/* 查看附近 */
					if(locationType == 0&&distance>500||locationType == 1||locationType == 2&&distance>200)
					{
						((TextView)findViewById(R.id.textView_distance)).setText(getResources().getString(R.string.distance_between_you_and_car)+" " + (int)distance+"m");
					}else
					{
						((TextView)findViewById(R.id.textView_distance)).setText(R.string.nearby);
					}
				}
				else
				{
					((TextView)findViewById(R.id.textView_distance)).setText(getResources().getString(R.string.distance_between_you_and_car)+" " + (int)(distance/1000)+"km");
				}
				
			}else
			{
				
				findViewById(R.id.linearLayout_distance).setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Draws a single green straight line from the displayed point to the phone. The previous
	 * overlay is removed first, so at most one line exists. Nothing is drawn until both points are
	 * known.
	 */
	public void drawRoute() {
		if(displayPosition!=null&&myLocation!=null){
		if(routeOverlay!=null) 
			routeOverlay.remove();
		List<LatLng> points = new ArrayList<LatLng>();
		points.add(displayPosition);
		points.add(myLocation);
		PolylineOptions lineOptions = new PolylineOptions().points(points).color(Color.rgb(0, 255, 51)).width(5);
		routeOverlay = map.addOverlay(lineOptions);
		}
	}
	private boolean firstRequest = true;
	private boolean firstAddress = true;
	
	
	/**
	 * Sent with task id 0; onResponse uses this id to route the reply. firstRequest is true only
	 * on the very first call, or after the refresh button resets it.
	 */
	private void requestTracking()
	{
		ServerRequest req = new ServerRequest(this, 0, firstRequest, "GetTracking");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", deviceId);
		params.put("Model", 0);
		params.put("TimeZones", AppSettings.getInstance(this).getTimeZone());
		params.put("MapType", "Baidu");
		params.put("Language", getResources().getConfiguration().locale.getLanguage());
		req.setResponseListener(this);
		req.execute(params);
		firstRequest = false;
	}
	/**
	 * The loading text is shown only before the first lookup. Later lookups keep the old address
	 * visible until the new one arrives. The reply comes back as task id 1.
	 */
	private void requestAddress(double lat, double lng)
	{
		if(firstAddress){
			addressText.setText(AppSettings.getInstance(this).getDeviceName()+":"+getResources().getString(R.string.loading));	
		}	
		ServerRequest req = new ServerRequest(this, 1, false, "GetAddressByLatlng");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("Lat", lat + "");
		params.put("Lng", lng + "");
		params.put("MapType", "Baidu");
		params.put("Language", getResources().getConfiguration().locale.getLanguage());
		req.setResponseListener(this);
		req.execute(params);
		firstAddress = false;
	}
	/**
	 * Fits the camera around whichever of the phone's location and the displayed point are known.
	 */
	private void fitBounds(){
		LatLngBounds.Builder boundBuilder = new LatLngBounds.Builder();
		
		if(myLocation!=null)
		{
			boundBuilder.include(myLocation);
		}
		if(displayPosition!=null)
		{
			boundBuilder.include(displayPosition);
		}
		map.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(boundBuilder.build()));	
	}
	@Override
	protected void onDestroy() {		
		mapView.clearAnimation();	
		mapView.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Clearing resumed makes LocationReceiver stop the location client if a fix still arrives.
		// Interrupting the thread breaks it out of sleep, which ends its loop.
		resumed = false;
		if(refreshThread!=null)
			refreshThread.interrupt();
		mapView.onPause();
		if(locationClient != null)
			locationClient.stop();
		super.onPause();
	}

	@Override
	protected void onResume() {		
		resumed = true;
		deviceId = AppSettings.getInstance(this).getDeviceId();
		// Setting countdown to 1 and posting one tick makes that tick request tracking
		// immediately. Each resume then starts a fresh ticking thread.
		countdown = 1;
		countdownHandler.sendEmptyMessage(0);
		refreshThread = new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					while(true){
						countdownHandler.sendEmptyMessage(0);
						Thread.sleep(1000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		refreshThread.start();
		mapView.onResume();
		if(locationClient != null)
			locationClient.start();
		
		super.onResume();
	}
	private Handler countdownHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			try
			{
				// Example: countdown 1 becomes 0, a request is sent, countdown is reset to 15, and
				// the label shows 15. The following ticks show 14, 13 and so on, so a request goes
				// out about every 15 seconds.
				countdown--;
				if(countdown<=0)
				{
					requestTracking();
					countdown = refreshInterval;
				}
				timeoutText.setText(getResources().getString(R.string.refresh_timeout).replace("#n", countdown+""));
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	};
	private Handler addressHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			try
			{
				// If no successful tracking reply has arrived yet, trackingInfo is null. The
				// resulting exception is caught here and no address is requested.
				requestAddress(trackingInfo.latitude, trackingInfo.longitude);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	};
	private Handler mapUpdateHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			
			try
			{
				/* 设备位置 */
				devicePosition = new LatLng(trackingInfo.latitude, trackingInfo.longitude);
				// The distance is recomputed before the proximity rule so the rule uses the new
				// device position.
				updateDistance();
				/* 地图显示的为设备所在位置或我的位置 */
				if(locationType == 0&&distance > 500||locationType == 1||locationType == 2&&distance > 200)
				{/* 地图显示位置点为设备位置点 */
					displayPosition = devicePosition;
				}
				else
				{/* 地图显示位置点为我的位置点 */
					displayPosition = myLocation;
				}
				// course must parse as an integer. If it does not, the exception skips the rest of
				// this update, including the popup and line.
				Drawable marker = getResources().getDrawable(DeviceModelResources.getMarkerIcon(Integer.parseInt(trackingInfo.course),trackingInfo.status));
				MapViewLayoutParams.Builder markerParams = new MapViewLayoutParams.Builder();
				markerParams.position(displayPosition);
				markerParams.align(4, 32);
				markerParams.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode);
				// The marker view is added to the map once and then only repositioned, with its
				// icon swapped on each update.
				if(deviceMarker == null)
				{
					deviceMarker = new ImageView(DeviceTracking.this);
					deviceMarker.setImageDrawable(marker);					
					mapView.addView(deviceMarker, markerParams.build());
				}
				else
				{
					deviceMarker.setImageDrawable(marker);
					mapView.updateViewLayout(deviceMarker, markerParams.build());
				}					
				String status = "";
				// Status codes 0 to 4 map to labels followed by the status suffix from the reply.
				// Any other code leaves the status text empty.
				switch(trackingInfo.status)
				{
					case 0: status = getResources().getString(R.string.notenabled)+" "+ trackingInfo.statusText; break;
					case 1: status = getResources().getString(R.string.movement)+" "+ trackingInfo.statusText;  break;
					case 2: status = getResources().getString(R.string.stationary)+" "+ trackingInfo.statusText; break;
					case 3: status = getResources().getString(R.string.offline)+" "+ trackingInfo.statusText; break;
					case 4: status = getResources().getString(R.string.arrears)+" "+ trackingInfo.statusText; break;							
				}
				String modeName = "";
				switch(trackingInfo.locationMode)
				{
				case 0:
					modeName ="LBS";
					break;
				case 1:
					modeName ="GPS";
					break;
				case 2:
					modeName ="WIFI";
					break;
				default:
					break;
				}
				String deviceLabel = trackingInfo.name + " "+ modeName+" " + status + 
									"\n"+ 
										trackingInfo.positionTime+ 
									"\n" +
										getResources().getString(R.string.speed) + ":" + trackingInfo.speed + "Km/h  " +
										getResources().getString(R.string.course) + ":" +
										getResources().getString(DeviceModelResources.getCourseResId(Integer.parseInt(trackingInfo.course)));
				MapViewLayoutParams.Builder popParams = new MapViewLayoutParams.Builder();
				popParams.position(displayPosition);
				// The popup is anchored at the same point as the marker and lifted by 10 dp.
				popParams.yOffset(-dpToPx(10));
				popParams.align(4, 16);
				popParams.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode);
				if(popupView == null)
				{
					popupView = getLayoutInflater().inflate(R.layout.pop_view, null);
					popupText = (TextView)popupView.findViewById(R.id.textcache);
					popupText.setText(deviceLabel);
					mapView.addView(popupView, popParams.build());
				}
				else
				{
					popupText.setText(deviceLabel);
					mapView.updateViewLayout(popupView, popParams.build());
				}
				// The camera is fitted only on the first update, or when pendingFit is set. Later
				// updates leave the user's view alone.
				if(pendingFit || firstFix){
					pendingFit = false;
					fitBounds();
				}	
				firstFix = false;
				drawRoute();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	};
	@Override
	public void onResponse(String method, int taskid, String response) {
		// Task id 0 is the tracking reply. When state is not 0, trackingInfo is left unchanged,
		// but both handlers are still posted, so the previous data is redrawn and its address
		// looked up again.
		if(taskid == 0)
		{
			try
			{
				JSONObject json = new JSONObject(response);
				if(json.getInt("state") == 0)
				{
					trackingInfo = new DeviceInfo();
					trackingInfo.deviceId = AppSettings.getInstance(this).getDeviceId();
					trackingInfo.name = AppSettings.getInstance(this).getDeviceName();
					trackingInfo.positionTime = json.getString("positionTime");
					trackingInfo.longitude = Double.parseDouble(json.getString("lng"));
					trackingInfo.latitude = Double.parseDouble(json.getString("lat"));
					trackingInfo.course = json.getString("course");
					trackingInfo.speed = Double.parseDouble(json.getString("speed"));
					trackingInfo.stopped = json.getInt("isStop") == 1;
					trackingInfo.locationMode = json.getInt("isGPS");
					// locationType follows the latest reply, so the proximity rule uses the
					// device's current locating method.
					locationType = trackingInfo.locationMode;
					trackingInfo.statusText = "";
					// A status with a dash is split into a code and a text. For example, "1-x"
					// gives status 1 and text "x", while a plain value is read as an integer.
					if(json.getString("status").indexOf("-")>=0)
					{
						String statusParts[] = json.getString("status").split("-");
						trackingInfo.status = Integer.parseInt(statusParts[0]);
						if(statusParts.length>1)trackingInfo.statusText = statusParts[1];
					}
					else
					{
						trackingInfo.status = json.getInt("status");
					}
				}
				mapUpdateHandler.sendEmptyMessage(0);
				addressHandler.sendEmptyMessage(0);
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}
		}
		else if(taskid == 1)
		{
			// An empty address reply leaves the current label unchanged.
			if(response.length() > 0)
			{
				addressText.setText(AppSettings.getInstance(this).getDeviceName()+":"+response);
			}
		}
        else if(taskid == 101)
        {
            // Task id 101 is the locate-command reply. Codes -1 to -4 show a toast, and any other
            // reply is silent.
            if(response.equals("-1"))
            {
            	Toast.makeText(this, R.string.device_notexist, 3000).show();
            }
            else if(response.equals("-2"))
            {
            	Toast.makeText(this, R.string.device_offline, 3000).show();
            }
            else if(response.equals("-3"))
            {
            	Toast.makeText(this, R.string.command_send_failed, 3000).show();
            }
            else if(response.equals("-4"))
            {
            	Toast.makeText(this, R.string.command_invalid, 3000).show();
            }
        }
	}
	
	private DeviceInfo trackingInfo;
	
	public class LocationReceiver implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// A null fix is ignored. Otherwise the phone's location dot gets the reported accuracy
			// radius and a fixed direction of 100.
			if (location == null)
				return;
			MyLocationData locData = new MyLocationData.Builder()
			.accuracy(location.getRadius())
			.direction(100)
			.latitude(location.getLatitude())
			.longitude(location.getLongitude())
			.build();
			map.setMyLocationData(locData);

			myLocation = new LatLng(location.getLatitude(),
					location.getLongitude());
			
			// Fixes are processed only while the screen is resumed. A fix arriving after onPause
			// stops the client instead.
			if(resumed)
			{
				
				updateDistance();
				if(locationType == 0&&distance > 500||locationType == 1||locationType == 2&&distance > 200)
				{/* 地图显示位置点为设备位置点 */
					// This is a reference comparison. If the device is already the displayed
					// point, only the line is redrawn. Otherwise the display switches to the
					// device and a full map update runs.
					if(displayPosition != devicePosition){
						displayPosition = devicePosition;
						mapUpdateHandler.sendEmptyMessage(0);
					}else{
						drawRoute();
					}					
				}
				else
				{/* 地图显示位置点为我的位置点 */
					// When the device counts as near, every fix triggers a full update, so the
					// marker and popup follow the phone.
					displayPosition = myLocation;
					mapUpdateHandler.sendEmptyMessage(0);
				}
				
			}
			else
			{
				if(locationClient != null)
					locationClient.stop();
			}
		}
	}
	
	public int dpToPx(float dp)
	{
        final float scale = getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel. For example, 10 dp at density 2.75 gives 27.5 + 0.5 = 28.
        int px = (int)(dp * scale + 0.5f);
        return px;
	}
	private Handler commandHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			try
			{
				sendLocateCommand();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	};
	private void sendLocateCommand()
	{
		// Sends a "CR" command for the current device, passing the model as text. The outcome
		// arrives in onResponse as task id 101.
		ServerRequest req = new ServerRequest(this, 101, true, "SendCommandByAPP");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("SN", "");
		params.put("DeviceID", AppSettings.getInstance(this).getDeviceId());
		params.put("CommandType", "CR");
		params.put("Model", String.valueOf(model));
		params.put("Paramter", "");
		req.setResponseListener(this);
		req.execute(params);
	}
}

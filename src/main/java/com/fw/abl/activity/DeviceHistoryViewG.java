/*
 * Fetches the selected device's position history between two times from the server, puts one
 * marker per point on a Google map, and replays the track. onCreate wires the controls and sends
 * the request. onResponse fills trackPoints and markers in the same order, so index i in both
 * lists, and marker snippet i, all refer to the same point. The play seek bar's progress is the
 * current index: each change focuses that marker and redraws the route from point 0 up to it.
 * While the play box is checked, a thread started in onResume posts ticks to playHandler, which
 * advances the progress by one until the end; onPause unchecks play and interrupts that thread.
 */
package com.fw.abl.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.model.DeviceInfo;
import com.fw.gps.util.Application;
import com.fw.gps.util.AppSettings;
import com.fw.gps.util.DeviceModelResources;
import com.fw.gps.util.ServerRequest;
import com.fw.viditrack.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceHistoryViewG extends BaseActivity implements ServerRequest.ResponseListener, GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener {

	private ImageButton backButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires a window feature to be requested before setContentView, which is why
		// this call comes ahead of it.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// The start and end strings from the launching intent go unchanged into StartTime and
		// EndTime in requestHistory; a missing extra gives null.
		startTime = getIntent().getStringExtra("start");
		endTime = getIntent().getStringExtra("end");

		// Both lists are created before requestHistory runs and before any seek bar callback can
		// read them.
		trackPoints = new LinkedList<DeviceInfo>();
		markers = new LinkedList<Marker>();

		setContentView(R.layout.devicehistoryviewg);

		// Look up the device model in the device list, or take it from the settings
		int model = 0 ;
		// With login type 0, the model comes from the global device list entry whose id matches
		// the selected device id; other login types read it straight from settings. If no entry
		// matches, model stays 0 and the layout's own title is kept, and an entry that fails to
		// parse is logged and skipped.
		if(AppSettings.getInstance(this).getLoginType()==0){
			for (int x = 0; x <  Application.getDeviceList().length(); x++) {
				try {
					JSONObject jsonObject = ( Application.getDeviceList()).getJSONObject(x);
					if (AppSettings.getInstance(this).getDeviceId() == jsonObject.getInt("id")) {
						model = jsonObject.getInt("model");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}else{
			model = AppSettings.getInstance(this).getDeviceModel();
		}
		// Only these three model numbers switch the title text.
		if(model == 167 || model == 160 || model ==161 ){
			((TextView) findViewById(R.id.textView_Title)).setText(R.string.trajectory_tracking);
		}
		
		backButton = (ImageButton) findViewById(R.id.mylocation_button_back);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DeviceHistoryViewG.this.finish();
			}
		});

		markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.marker);

		playCheckBox = (CheckBox) this.findViewById(R.id.checkBox_play);
		playCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				// Turning play on at the last point rewinds to 0 so the replay starts over, and
				// the seek bar is disabled so the user cannot drag it while the handler advances
				// it; unchecking play, which the handler also does at the end, enables it again.
				if (playCheckBox.isChecked()) {
					if (playSeekBar.getProgress() >= (playSeekBar.getMax())) {
						playSeekBar.setProgress(0);
					}
					playSeekBar.setEnabled(false);
				} else {
					playSeekBar.setEnabled(true);
				}
			}
		});

		// The play box listener above reads this field; it is assigned here, before the user can
		// click anything.
		playSeekBar = (SeekBar) findViewById(R.id.seekBar_play);
		speedSeekBar = (SeekBar) findViewById(R.id.seekBar_Speed);
		playSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Every progress change, whether from dragging, playback or onMarkerClick, centres
				// on that point and rebuilds the route line, so the line always ends at the shown
				// point.
				DeviceHistoryViewG.this.focusMarker(progress);
				DeviceHistoryViewG.this.drawRoute();
			}
		});
		
		CheckBox mapTypeCheckBox = (CheckBox) findViewById(R.id.checkBox_maptype);
		mapTypeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (((CheckBox) findViewById(R.id.checkBox_maptype)).isChecked()) {
					map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				} else {
					map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				}
			}
		});

		this.requestHistory();
	}

	/**
	 * The map is fetched lazily, and setupMap runs once, because later calls find map already set;
	 * if getMap returns null, the next onResume tries again.
	 */
	private void ensureMap() {
		if (map == null) {
			map = ((MapFragment) this.getFragmentManager().findFragmentById(R.id.map)).getMap();
			if (map != null) {
				setupMap();
			}
		}
	}

	private void setupMap() {
		map.setInfoWindowAdapter(new MarkerInfoWindow());
		map.getUiSettings().setMyLocationButtonEnabled(false);
		map.getUiSettings().setZoomControlsEnabled(true);
		map.setOnMarkerClickListener(this);
		map.setOnCameraChangeListener(this);
	}

	/**
	 * The reply reaches onResponse through the listener set below. ShowLBS comes from the intent
	 * extra, with true as the default, and is sent as 1 or 0.
	 */
	private void requestHistory() {
		trackPoints.clear();

		ServerRequest request = new ServerRequest(this, 0, true,
				"GetDevicesHistory", true);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", AppSettings.getInstance(DeviceHistoryViewG.this).getDeviceId());
		params.put("StartTime", startTime);
		params.put("EndTime", endTime);
		params.put("TimeZones", AppSettings.getInstance(DeviceHistoryViewG.this).getTimeZone());
		params.put("ShowLBS", getIntent().getBooleanExtra("showlbs", true) ? 1 : 0);
		params.put("MapType", "Google");
		
		params.put("SelectCount", 10000);

		request.setResponseListener(this);
		request.execute(params);
	}

	@Override
	protected void onPause() {
		// Unchecking stops the handler from advancing, and the interrupt makes the sleep in the
		// playback thread throw, which ends its loop.
		playCheckBox.setChecked(false);
		if (playThread != null) {
			playThread.interrupt();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		// A fresh thread is made on each resume to pair with the interrupt in onPause. It posts a
		// tick whether or not play is checked, and the handler ignores ticks while unchecked. With
		// speed progress 50 the sleep is 20 × 2^2.5, about 113 ms.
		playThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					for (;;) {
						playHandler.sendEmptyMessage(0);
						// Delay ranges from 20 ms (full speed) to 640 ms (lowest speed)
						Thread.sleep((long) (20.0 * Math.pow(2.0, (100.0 - speedSeekBar.getProgress()) / 100.0 * 5.0)));
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});

		playThread.start();
		ensureMap();
		super.onResume();
	}

	@Override
	public void onResponse(String method, int taskid, String result) {
		try {
			JSONObject json = new JSONObject(result);
			trackPoints.clear();
			if (json.getInt("state") == 0) {
				JSONArray array = json.getJSONArray("devices");
				int len = array.length();
				for (int i = 0; i < len; i++) {
					JSONObject pointJson = array.getJSONObject(i);
					DeviceInfo point = new DeviceInfo();
					point.deviceId = AppSettings.getInstance(this).getDeviceId();
					point.name = AppSettings.getInstance(this).getDeviceName();
					point.positionTime = pointJson.getString("pt");
					point.longitude = Double.parseDouble(pointJson.getString("lng"));
					point.latitude = Double.parseDouble(pointJson.getString("lat"));
					point.course = pointJson.getString("c");
					point.speed = Double.parseDouble(pointJson.getString("s"));
					point.stopped = pointJson.getInt("stop") == 1;
					point.locationMode = pointJson.getInt("g");
					point.stopMinutes = pointJson.getString("stm");
					if (point.stopped) {
						point.status = 2;
					} else {
						point.status = 1;
					}
					trackPoints.add(point);
				}
			}

			if (trackPoints.size() == 0) {
				Toast.makeText(this, R.string.no_result, 3000).show();
				this.finish();
			} else {
				// Marker i is built from point i, and its snippet holds i so that onMarkerClick
				// can map a tapped marker back to its index.
				for (int i = 0; i <trackPoints.size(); i++) {
					MarkerOptions markerOptions = new MarkerOptions();
					markerOptions.position(new LatLng(trackPoints.get(i).latitude,
							trackPoints.get(i).longitude));
					String modeName = "";
					// A locationMode other than 0, 1 or 2 leaves the label empty.
					switch (trackPoints.get(i).locationMode) {
					case 0:
						modeName = this.getString(R.string.lbs);
						break;
					case 1:
						modeName = this.getString(R.string.gps);
						break;
					case 2:
						modeName = this.getString(R.string.wifi);
						break;
					}
					// The title has three lines: the name with the location mode label, the
					// position time, then speed and course. The course string is parsed as an int
					// to pick its text resource.
					String title = trackPoints.get(i).name + " " + modeName + "\n"
							+ trackPoints.get(i).positionTime + "\n"
							+ this.getResources().getString(R.string.speed)
							+ ":" + trackPoints.get(i).speed + "Km/h  "
							+ this.getResources().getString(R.string.course)
							+ ":"
							+ this.getResources().getString(DeviceModelResources.getCourseResId(Integer.parseInt(trackPoints.get(i).course)));
					if (trackPoints.get(i).stopped) {
						// Split the parking time in minutes into days, hours and minutes
						int day=Integer.parseInt(trackPoints.get(i).stopMinutes)/1440;
						int hour=Integer.parseInt(trackPoints.get(i).stopMinutes)-day*24*60;
						hour=hour/60;
						int minute=Integer.parseInt(trackPoints.get(i).stopMinutes)-day*24*60-hour*60;
						String dayText=day>0?day+ this.getResources().getString(R.string.day):"";
						String hourText=hour>0||day>0?hour+ this.getResources().getString(R.string.hour):"";	
						title += "\n"
								+ this.getResources().getString(
										R.string.parkingTime)
								+ ":"
								+ dayText
								+ hourText
								+minute
								+ this.getResources().getString(
										R.string.minute);
					}
					markerOptions.title(title);
					markerOptions.icon(markerIcon);
					// The anchor at the bottom centre puts the icon's lower tip on the coordinate.
					markerOptions.anchor(0.5F, 1.0F);
					Marker marker = map.addMarker(markerOptions);
					marker.setSnippet(String.valueOf(i));
					markers.add(marker);
				}

				// A range of 0 to size − 1 keeps every progress value a valid index into
				// trackPoints and markers.
				playSeekBar.setProgress(0);
				playSeekBar.setMax(trackPoints.size() - 1);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private GoogleMap map;

	private List<DeviceInfo> trackPoints;
	private List<Marker> markers;

	private Marker selectedMarker;
	private boolean firstLocate = true;

	private CheckBox playCheckBox;
	private SeekBar playSeekBar;
	private SeekBar speedSeekBar;
	private Thread playThread = null;
	Polyline polyline;
	/**
	 * The Handler is built when the activity is constructed, so its messages run on the main
	 * thread and may touch views. At the last index it unchecks play instead of advancing.
	 */
	private Handler playHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				if (playCheckBox.isChecked()) {
					if (playSeekBar.getProgress() < (playSeekBar.getMax())) {
						playSeekBar.setProgress(playSeekBar.getProgress() + 1);
					} else {
						playCheckBox.setChecked(false);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	BitmapDescriptor markerIcon;

	private String startTime;
	private String endTime;

	/**
	 * Indexes out of range are ignored. The first valid call zooms to 15, and later calls only
	 * pan, keeping the user's zoom. selectedMarker is kept so onCameraChange can reopen its
	 * window.
	 */
	private void focusMarker(int index) {
		if (trackPoints.size() > 0 && index >= 0 && index < trackPoints.size()) {
			LatLng p = new LatLng(trackPoints.get(index).latitude, trackPoints.get(index).longitude);
			if (firstLocate) {
				firstLocate = false;
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(p, 15.0F));
			} else {
				map.moveCamera(CameraUpdateFactory.newLatLng(p));
			}

			selectedMarker = markers.get(index);
			selectedMarker.showInfoWindow();
		}
	}

	/**
	 * The previous line is removed before a new one is drawn through points 0 to the current
	 * progress, in green at width 5. From index 2 on, a point at the same coordinates as the one
	 * before it is left out.
	 */
	public void drawRoute() {
		if (polyline != null)polyline.remove();
		int lineColor = Color.rgb(0, 255, 51);
		PolylineOptions lineOptions = new PolylineOptions();
		for (int i = 0; i <= playSeekBar.getProgress(); i++) {
			LatLng newPoint = new LatLng(trackPoints.get(i).latitude, trackPoints.get(i).longitude);
			if (i > 1) {
				if (trackPoints.get(i - 1).latitude == newPoint.latitude && trackPoints.get(i - 1).longitude == newPoint.longitude) {
					continue;
				}
			}
			lineOptions.add(newPoint);
		}
		polyline = map.addPolyline(lineOptions.color(lineColor).width(5));
	}

	@Override
	public void onCameraChange(CameraPosition arg0) {
		if (selectedMarker != null) {
			selectedMarker.showInfoWindow();
		}
	}

	@Override
	public boolean onMarkerClick(Marker arg0) {
		if (Integer.parseInt(arg0.getSnippet()) != -1) {
			this.focusMarker(Integer.parseInt(arg0.getSnippet()));
			playSeekBar.setProgress(Integer.parseInt(arg0.getSnippet()));
		}
		return true;
	}

	/**
	 * A single inflated view is reused for every marker. Because getInfoWindow returns non-null,
	 * the map uses it as the whole window.
	 */
	class MarkerInfoWindow implements GoogleMap.InfoWindowAdapter {

		private final View infoView;

		public MarkerInfoWindow() {
			infoView = getLayoutInflater()
					.inflate(R.layout.pop_view, null);
		}

		@Override
		public View getInfoWindow(Marker marker) {
			fillInfoWindow(marker, infoView);
			return infoView;
		}

		@Override
		public View getInfoContents(Marker marker) {
			fillInfoWindow(marker, infoView);
			return infoView;
		}

		/**
		 * The colour follows the title text: containing "WIFI" gives yellow with black text, "LBS"
		 * gives red with white text, and anything else the default background. This only matches
		 * when the title holds those exact strings, for example from the mode label.
		 */
		private void fillInfoWindow(Marker marker, View view) {
			TextView textcache = (TextView) view.findViewById(R.id.textcache);
			textcache.setText(marker.getTitle());
			if (marker.getTitle().contains("WIFI")) {
				textcache.setBackgroundResource(R.drawable.map_popup_bg_yellow);
				textcache.setTextColor(getResources().getColor(R.color.black));
			} else if (marker.getTitle().contains("LBS")) {
				textcache.setBackgroundResource(R.drawable.map_popup_bg_red);
				textcache.setTextColor(getResources().getColor(R.color.white));
			} else {
				textcache.setBackgroundResource(R.drawable.map_popup_bg);
				textcache.setTextColor(getResources().getColor(R.color.black));
			}
		}
	}
}

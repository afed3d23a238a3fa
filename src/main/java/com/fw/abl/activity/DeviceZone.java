/*
 * Loads the fence with GetGeofence (code 0) on open and saves it with SaveGeofence (code 1); the
 * single onResponse tells the two apart by that code. The loaded lat and lng are kept as strings
 * and sent back unchanged with the typed radius, so this screen only resizes the fence. Until a
 * load succeeds they stay "0", and a save then sends that centre.
 */
package com.fw.abl.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.AppSettings;
import com.fw.gps.util.ServerRequest;
import com.fw.viditrack.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The watch's electronic fence: shows its centre and radius, and saves a new radius in metres
 * around the same centre.
 */
public class DeviceZone extends BaseActivity implements ServerRequest.ResponseListener {

	private String lat = "0", lng = "0";
	private EditText radiusEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devicezone);
		radiusEdit = (EditText) this.findViewById(R.id.editText_radius);

		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String radius = radiusEdit.getText().toString().trim();
				// Only emptiness is checked; the radius text goes to the server as typed.
				if (radius.length() == 0) {
					Toast.makeText(DeviceZone.this, R.string.no_empty, 3000).show();
					return;
				}
				ServerRequest request = new ServerRequest(DeviceZone.this, 1, true, "SaveGeofence");
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("DeviceID", AppSettings.getInstance(DeviceZone.this).getDeviceId());
				params.put("Lat", lat);
				params.put("Lng", lng);
				params.put("Radius", radius);
				request.setResponseListener(DeviceZone.this);
				request.execute(params);
			}
		});

		ServerRequest request = new ServerRequest(this, 0, true, "GetGeofence");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", AppSettings.getInstance(this).getDeviceId());
		request.setResponseListener(this);
		request.execute(params);
	}

	@Override
	public void onResponse(String method, int code, String result) {
		try {
			JSONObject json = new JSONObject(result);
			// Code 0 is the load reply; any other code is taken as the save result.
			if (code == 0) {
				// A failed load shows nothing and leaves the fields as they were.
				if (json.getInt("state") == 0) {
					lat = json.getString("lat");
					lng = json.getString("lng");
					((TextView) this.findViewById(R.id.textView_center)).setText(
							getString(R.string.sc_fence_center, lat, lng));
					radiusEdit.setText(json.getString("radius"));
				}
			} else if (json.getInt("state") == 0) {
				Toast.makeText(this, R.string.saveSucess, 3000).show();
			} else {
				Toast.makeText(this, R.string.savefailed, 3000).show();
			}
		} catch (JSONException e) {
			// A reply that is not JSON, or lacks state, shows nothing for either request.
			e.printStackTrace();
		}
	}
}

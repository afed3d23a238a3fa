/*
 * Requests GetWarnList once on open, with the stored time zone and the system's language code, and
 * fills the list from the reply. State 0 turns each arr entry into a two-line row, time over text.
 * State 2002 means there are no messages, and any other state shows a load error.
 */
package com.fw.abl.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.fw.gps.util.AppSettings;
import com.fw.gps.util.ServerRequest;
import com.fw.viditrack.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The alarm messages of a watch: the one in the "deviceId" extra (from an alarm notification),
 * else the selected one.
 */
public class DeviceMessage extends BaseActivity implements ServerRequest.ResponseListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devicemessage);

		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		ServerRequest request = new ServerRequest(this, 0, true, "GetWarnList");
		HashMap<String, Object> params = new HashMap<String, Object>();
		// Falls back to the selected device only when the "deviceId" extra is absent.
		params.put("DeviceID", getIntent().getIntExtra("deviceId",
				AppSettings.getInstance(this).getDeviceId()));
		params.put("TimeZones", AppSettings.getInstance(this).getTimeZone());
		// The system locale's language code, for example "en".
		params.put("Language", getResources().getConfiguration().locale.getLanguage());
		request.setResponseListener(this);
		request.execute(params);
	}

	@Override
	public void onResponse(String method, int code, String result) {
		try {
			JSONObject json = new JSONObject(result);
			int state = json.getInt("state");
			if (state == 0) {
				List<Map<String, String>> items = new LinkedList<Map<String, String>>();
				JSONArray arr = json.getJSONArray("arr");
				for (int i = 0; i < arr.length(); i++) {
					Map<String, String> item = new HashMap<String, String>();
					// getString throws when a field is missing, which drops the whole list rather
					// than just that row.
					item.put("warnTime", arr.getJSONObject(i).getString("warnTime"));
					item.put("warnTxt", arr.getJSONObject(i).getString("warnTxt"));
					items.add(item);
				}
				((ListView) this.findViewById(R.id.listView)).setAdapter(new SimpleAdapter(this, items,
						android.R.layout.simple_list_item_2, new String[] { "warnTime", "warnTxt" },
						new int[] { android.R.id.text1, android.R.id.text2 }));
			} else if (state == 2002) {
				Toast.makeText(this, R.string.sc_no_message, 3000).show();
			} else {
				Toast.makeText(this, R.string.getdataerror, 3000).show();
			}
		} catch (JSONException e) {
			// A reply that is not JSON, or lacks state, leaves the list empty with no toast.
			e.printStackTrace();
		}
	}
}

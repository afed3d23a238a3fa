/*
 * Lists the names from Application's shared device array in the same order, so a tapped row's
 * position indexes that array directly. Picking a row writes its id, name, model, sendCommand and
 * showDw into AppSettings and closes the screen.
 */
package com.fw.abl.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fw.gps.util.AppSettings;
import com.fw.gps.util.Application;
import com.fw.viditrack.R;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account's watches; a tap makes one the selected device, stored as Login stores it.
 */
public class DeviceList extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devicelist);

		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		List<String> names = new LinkedList<String>();
		for (int i = 0; i < Application.getDeviceList().length(); i++) {
			// optString gives an empty row for an entry without a name instead of failing.
			names.add(Application.getDeviceList().optJSONObject(i).optString("name"));
		}

		ListView listView = (ListView) this.findViewById(R.id.listView);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// The fields are read strictly; a missing or mistyped one throws before
					// finish, so the screen stays open. Each setter commits on its own, in this
					// order.
					JSONObject dev = Application.getDeviceList().getJSONObject(position);
					AppSettings.getInstance(DeviceList.this).setDeviceId(dev.getInt("id"));
					AppSettings.getInstance(DeviceList.this).setDeviceName(dev.getString("name"));
					AppSettings.getInstance(DeviceList.this).setDeviceModel(dev.getInt("model"));
					AppSettings.getInstance(DeviceList.this).setSendCommand(dev.getString("sendCommand"));
					AppSettings.getInstance(DeviceList.this).setShowDw(dev.getString("showDw"));
					finish();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
}

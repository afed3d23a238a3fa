// Stand-in for the Baidu map SDK class com.baidu.mapapi.map.offline.MKOfflineMap: the city list from
// offlinemap/cities.json on the class path, and downloads that advance 10% every 500 ms while running.
// Downloaded city maps are kept for the process, as the SDK keeps them on the device.
package com.baidu.mapapi.map.offline;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class MKOfflineMap {
	private MKOfflineMapListener listener;
	private static final LinkedHashMap<Integer, MKOLUpdateElement> elements = new LinkedHashMap<Integer, MKOLUpdateElement>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable step = new Runnable() {
		@Override
		public void run() {
			boolean running = false;
			for (MKOLUpdateElement e : new ArrayList<MKOLUpdateElement>(elements.values())) {
				if (e.status == 1) {
					e.ratio = Math.min(100, e.ratio + 10);
					if (e.ratio == 100)
						e.status = 4;
					running |= e.status == 1;
					report(0, e.cityID);
				}
			}
			if (running)
				handler.postDelayed(this, 500);
		}
	};

	public void init(MKOfflineMapListener listener) {
		this.listener = listener;
		// Downloads that an earlier instance left running go on here.
		handler.postDelayed(step, 500);
	}

	public ArrayList<MKOLSearchRecord> getOfflineCityList() {
		try {
			InputStream in = MKOfflineMap.class.getResourceAsStream("/offlinemap/cities.json");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			in.close();
			JSONArray array = new JSONObject(out.toString("UTF-8")).getJSONArray("cities");
			ArrayList<MKOLSearchRecord> list = new ArrayList<MKOLSearchRecord>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				MKOLSearchRecord r = new MKOLSearchRecord();
				r.cityID = o.getInt("id");
				r.cityName = o.getString("name");
				r.size = o.getInt("size");
				list.add(r);
			}
			return list;
		} catch (Exception e) {
			return null;
		}
	}

	/** null when no city map is on the device */
	public ArrayList<MKOLUpdateElement> getAllUpdateInfo() {
		return elements.isEmpty() ? null : new ArrayList<MKOLUpdateElement>(elements.values());
	}

	public MKOLUpdateElement getUpdateInfo(int cityId) {
		return elements.get(cityId);
	}

	/**
	 * Returns nothing here, while the Baidu SDK's start returns a boolean saying whether the
	 * download began.
	 */
	public void start(int cityId) {
		MKOLUpdateElement e = elements.get(cityId);
		if (e == null) {
			ArrayList<MKOLSearchRecord> cities = getOfflineCityList();
			for (int i = 0; cities != null && i < cities.size() && e == null; i++) {
				if (cities.get(i).cityID == cityId) {
					e = new MKOLUpdateElement();
					e.cityID = cityId;
					e.cityName = cities.get(i).cityName;
				}
			}
			if (e == null)
				return;
			elements.put(cityId, e);
			report(6, 1);
		}
		if (e.ratio < 100) {
			e.status = 1;
			handler.removeCallbacks(step);
			handler.postDelayed(step, 500);
			report(0, cityId);
		}
	}

	/**
	 * The Baidu SDK's pause also returns a boolean; here a call on a city that is not downloading
	 * does nothing silently.
	 */
	public void pause(int cityId) {
		MKOLUpdateElement e = elements.get(cityId);
		if (e != null && e.status == 1) {
			e.status = 3;
			report(0, cityId);
		}
	}

	public void remove(int cityId) {
		elements.remove(cityId);
	}

	public void destroy() {
		handler.removeCallbacks(step);
		listener = null;
	}

	private void report(int type, int state) {
		if (listener != null)
			listener.onGetOfflineMapState(type, state);
	}
}

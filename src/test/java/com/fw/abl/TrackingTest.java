package com.fw.abl;

import static com.fw.abl.AppDriver.post;
import static org.junit.Assert.*;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.fw.abl.activity.DeviceTracking;
import com.fw.abl.activity.Login;
import com.fw.abl.activity.Safety;
import com.fw.viditrack.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Live tracking; also holds the small helpers the other tests of these screens share. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

	/** Logs in as parent with map choice 0 (Google) or 1 (Baidu), agrees to the terms: the main screen is on top. */
	static AppDriver start(int map) {
		AppDriver d = new AppDriver();
		((Spinner) d.view("spinner_mapType")).setSelection(map);
		d.settle().type("editText_UserName", "parent").type("editText_Password", "parent1").click("button_login");
		d.until(() -> !(d.current() instanceof Login));
		return d.current() instanceof Safety ? d.click("btn_agree") : d;
	}

	@Test
	public void tracking() throws Exception {
		AppDriver d = start(0).location(22.55, 114.07).tap(R.string.Tracking);
		d.until(() -> d.texts().contains("Distance to the watch: 729m"));
		assertTrue(d.texts(), d.texts().contains("Lily:Elm Street Primary School") && d.texts().contains("Lily GPS Moving"));
		BaiduMap map = ((MapView) d.view("bmapsView")).getMap();
		float zoom = map.getMapStatus().zoom;
		d.click("button_zoomin");
		assertEquals(zoom + 1, map.getMapStatus().zoom, 0);
		d.click("checkBox_maptype");
		assertEquals(0xff2f4f2f, ((ColorDrawable) d.view("bmapsView").getBackground()).getColor());
		String before = post("GetTracking", "DeviceID=101");
		d.click("button_refresh");
		assertNull(d.toast());
		// The CR command makes the watch report its position anew.
		assertNotEquals(before, post("GetTracking", "DeviceID=101"));
	}

	@Test
	public void trackingRules() {
		AppDriver d = start(0).location(22.55, 114.07).tap(R.string.Tracking);
		DeviceTracking t = (DeviceTracking) d.current();
		String[] replies = {"-1", "The device does not exist", "-2", "The device is offline", "-3", "Could not send the command",
				"-4", "Invalid command"};
		for (int i = 0; i < replies.length; i += 2) {
			t.onResponse("SendCommandByAPP", 101, replies[i]);
			assertEquals(replies[i + 1], d.toast());
		}
		// LBS within 500 m is "nearby", WIFI beyond 200 m in metres, GPS from 1 km in whole km, beyond 3000 km none.
		String[] fixes = {"22.552", "0", "The watch is nearby", "22.5525", "2", "Distance to the watch: 277m",
				"22.575", "1", "Distance to the watch: 2km"};
		for (int i = 0; i < fixes.length; i += 3) {
			t.onResponse("GetTracking", 0, "{state:0,positionTime:'t',lat:" + fixes[i] + ",lng:114.07,speed:0,course:90,isStop:0,isGPS:"
					+ fixes[i + 1] + ",status:'3-2h'}");
			d.settle(0);
			assertEquals(fixes[i + 2], ((TextView) d.view("textView_distance")).getText().toString());
		}
		assertTrue(d.texts(), d.texts().contains("Lily GPS Offline 2h\nt\nSpeed:0.0Km/h  Heading:East"));
		t.onResponse("GetTracking", 0, "{state:0,positionTime:'t',lat:60,lng:114.07,speed:0,course:90,isStop:0,isGPS:1,status:1}");
		d.settle(0);
		assertEquals(View.GONE, d.view("linearLayout_distance").getVisibility());
		// Zoom stops at the map's limits.
		for (int i = 0; i < 20; i++) {
			d.view("button_zoomin").performClick();
		}
		assertFalse(d.view("button_zoomin").isEnabled());
		for (int i = 0; i < 20; i++) {
			d.view("button_zoomout").performClick();
		}
		assertFalse(d.view("button_zoomout").isEnabled());
		assertTrue(d.view("button_zoomin").isEnabled());
	}
}

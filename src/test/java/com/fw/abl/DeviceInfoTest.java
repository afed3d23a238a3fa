/*
 * Drives the device details screen from the device settings and checks what it shows, what it
 * saves and how it handles failed server replies. Both tests open the screen through
 * PhoneBookTest.setting, which opens the settings row and waits until no dialog is showing. The
 * second test also passes replies straight to the screen as a ResponseListener.
 */
package com.fw.abl;

import static com.fw.abl.AppDriver.post;
import static com.fw.abl.PhoneBookTest.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;

import com.fw.gps.util.AppSettings;
import com.fw.gps.util.ServerRequest;
import com.fw.viditrack.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The device details screen (DeviceInfo) from the device settings. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

	@Test
	public void detailsEditAndReadBack() {
		AppDriver d = setting(AppDriver.main(), R.string.deviceinfo);
		String t = d.texts();
		// Every seeded detail must appear in the screen's texts, and each value is its own
		// assertion message, so a failure names the missing one.
		for (String v : new String[] {"Lily", "358688000000101", "2030-12-31", "166", "5550111", "Anna Berg", "5550100"}) {
			assertTrue(v, t.contains(v));
		}
		assertTrue(((CheckBox) d.view("checkBox_filter_WIFI")).isChecked());
		// The first save click turns on edit mode. The name already used by the other seeded watch
		// is then refused, and the name field stays visible for another try.
		d.click("button_save").type("editText_devicename", "Tom").click("button_save");
		assertEquals(d.string(R.string.nickname_exists), d.nextToast());
		assertEquals(View.VISIBLE, d.view("editText_devicename").getVisibility());
		d.type("editText_devicename", "Lily B").click("button_save");
		assertEquals(d.string(R.string.saveSucess), d.nextToast());
		assertEquals("Lily B", d.text("textView_devicename"));
		assertEquals("Lily B", AppSettings.getInstance(d.current()).getDeviceName());
		// Going back twice and reopening the row shows that the new name was reloaded, not just
		// left in the open view.
		setting(d.back().back(), R.string.deviceinfo);
		assertEquals("Lily B", d.text("textView_devicename"));
	}

	@Test
	public void filtersOnlyInEditModeAndFailedReplies() throws Exception {
		AppDriver d = setting(AppDriver.main(), R.string.deviceinfo);
		CheckBox lbs = d.view("checkBox_filter_LBS");
		d.click("checkBox_filter_LBS");
		// Outside edit mode, a tap on a filter box only shows a toast and leaves the box checked.
		assertEquals(d.string(R.string.please_open_edit), d.toast());
		assertTrue(lbs.isChecked());
		d.click("button_save").click("checkBox_filter_LBS").click("button_save");
		assertEquals(d.string(R.string.saveSucess), d.nextToast());
		assertFalse(lbs.isEnabled());
		// The server's record shows the unticked LBS box saved as 0.
		assertTrue(post("GetDeviceDetail", "DeviceID=101").contains("\"isLBS\":\"0\""));
		ServerRequest.ResponseListener l = (ServerRequest.ResponseListener) d.current();
		// A failed UpdateDevice reply shows the save-failed toast, and a failed GetDeviceDetail
		// reply shows the data-error toast.
		l.onResponse("UpdateDevice", 1, "{\"state\":1}");
		assertEquals(d.string(R.string.savefailed), d.toast());
		l.onResponse("GetDeviceDetail", 0, "{\"state\":1}");
		assertEquals(d.string(R.string.getdataerror), d.toast());
	}
}

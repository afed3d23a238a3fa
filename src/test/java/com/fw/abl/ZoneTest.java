/*
 * Drives the electronic fence screen: it checks the shown centre and radius, rejects a blank
 * radius, saves 450 and finds it after reopening, then checks how a failed save is reported.
 */
package com.fw.abl;

import static com.fw.abl.TrackingTest.start;
import static org.junit.Assert.*;

import com.fw.abl.activity.DeviceZone;
import com.fw.viditrack.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZoneTest {

	@Test
	public void fence() {
		AppDriver d = start(0).tap(R.string.Electronic);
		assertTrue(d.texts(), d.texts().contains("Fence centre: 22.5489, 114.063 | 300 |"));
		// A single space is treated as empty, so the save is refused with a toast.
		d.type("editText_radius", " ").click("button_save");
		assertEquals("The value must not be empty", d.toast());
		d.type("editText_radius", "450").click("button_save");
		assertEquals("Saved", d.toast());
		d.click("button_back");
		d.tap(R.string.Electronic);
		assertTrue(d.texts(), d.texts().contains("Fence centre: 22.5489, 114.063 | 450"));
		((DeviceZone) d.current()).onResponse("SaveGeofence", 1, "{state:1}");
		// The SaveGeofence response just fed in, with state 1 in its body, must make the screen
		// toast a failed save.
		assertEquals("Save failed", d.toast());
	}
}

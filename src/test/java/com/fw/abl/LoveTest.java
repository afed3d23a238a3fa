package com.fw.abl;

import static com.fw.abl.AppDriver.post;
import static com.fw.abl.TrackingTest.start;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;

import com.fw.abl.activity.Love;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Love reward. Home and More offer it only to model 156 (More also to some 70x models); the seeded watches are 166
 * and 163, so the test opens it from the main screen itself after checking that More hides it.
 */
@RunWith(RobolectricTestRunner.class)
public class LoveTest {

	@Test
	public void love() throws Exception {
		AppDriver d = start(0).click("button_more");
		assertEquals(View.GONE, d.view("rl_love").getVisibility());
		d.back();
		d.current().startActivity(new Intent(d.current(), Love.class));
		d.settle().click("button_send");
		assertEquals("The value must not be empty", d.toast());
		d.type("editText_param", "5").click("button_send");
		d.until(() -> "The device received the command".equals(d.toast()));
		assertTrue(post("GetDeviceSetInfo", "DeviceID=101").contains("\"love\":\"5\""));
	}
}

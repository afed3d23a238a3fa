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

	private static AppDriver openLove() {
		AppDriver d = start(0).click("button_more");
		assertEquals(View.GONE, d.view("rl_love").getVisibility());
		d.back();
		d.current().startActivity(new Intent(d.current(), Love.class));
		return d.settle();
	}

	@Test
	public void love() throws Exception {
		AppDriver d = openLove();
		d.click("button_send");
		assertEquals("The value must not be empty", d.toast());
		d.type("editText_param", "5").click("button_send");
		d.until(() -> "The device received the command".equals(d.toast()));
		assertTrue(post("GetDeviceSetInfo", "DeviceID=101").contains("\"love\":\"5\""));
	}

	@Test
	public void commandReplies() {
		AppDriver d = openLove();
		Love l = (Love) d.current();
		String[] replies = {"-1", "The device does not exist", "-2", "The device is offline", "-3", "Could not send the command",
				"-4", "Invalid command", "-5", "The device is offline; the command is saved and sent when it comes online"};
		for (int i = 0; i < replies.length; i += 2) {
			l.onResponse("SendCommandByAPP", 1, replies[i]);
			assertEquals(replies[i + 1], d.toast());
		}
		// A command id the server does not know: the poll finds no answer.
		l.onResponse("SendCommandByAPP", 1, "999");
		d.until(() -> "No data".equals(d.toast()));
		// No answer after three polls is a timeout; any other state an error.
		for (int i = 0; i < 3; i++) {
			l.onResponse("GetResponse", 2, "{state:0,isResponse:0}");
		}
		assertEquals("The device did not answer in time", d.toast());
		l.onResponse("GetResponse", 2, "{state:1}");
		assertEquals("Could not get the data", d.toast());
	}
}

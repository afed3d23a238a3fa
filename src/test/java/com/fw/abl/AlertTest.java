/*
 * Checks the device message list and the alarm notifications of the Alert service, driving the app
 * through AppDriver. messages opens the message screen and checks the seeded rows, then feeds
 * GetWarnList replies straight to the activity to check its toasts. alarms builds the service by
 * hand and switches alerts off in the alarm settings. It then posts a voice command to the server
 * and runs the service's polling handler with tick. The notification appears only after alerts are
 * back on, and its content intent opens VoiceComm.
 */
package com.fw.abl;

import static com.fw.abl.AppDriver.post;
import static com.fw.abl.TrackingTest.start;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.widget.CompoundButton;

import com.fw.abl.activity.DeviceMessage;
import com.fw.abl.activity.VoiceComm;
import com.fw.abl.service.Alert;
import com.fw.viditrack.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Alarm messages, and the alarm notifications that AlarmSet turns on and off. */
@RunWith(RobolectricTestRunner.class)
public class AlertTest {

	@Test
	public void messages() {
		AppDriver d = start(0).tap(R.string.DeviceMessage);
		// d.texts() joins the shown texts with " | ", so the pattern needs the fence row and then
		// the low battery row, each after a time of digits, dashes, colons and spaces; the texts
		// are the failure message.
		assertTrue(d.texts(), d.texts().matches(".*\\| [-0-9: ]+ \\| Left the electronic fence \\| [-0-9: ]+ \\| Low battery \\| .*"));
		DeviceMessage m = (DeviceMessage) d.current();
		// The replies go straight to onResponse, without the server: state 2002 gives "No
		// messages", state 1 gives "Could not get the data".
		m.onResponse("GetWarnList", 0, "{state:2002}");
		assertEquals("No messages", d.toast());
		m.onResponse("GetWarnList", 0, "{state:1}");
		assertEquals("Could not get the data", d.toast());
	}

	/** Runs the service's 10-second polling tick now, the given number of times. */
	private static void tick(AppDriver d, Alert alert, int times) {
		for (int i = 0; i < times; i++) {
			// Sends message 0 to the private handler, as the timer would; settle lets any request
			// it starts finish before the next tick.
			ReflectionHelpers.<Handler>getField(alert, "messageHandler").sendEmptyMessage(0);
			d.settle();
		}
	}

	/** The first poll only marks where new ones start; a voice that comes while alerts are off is posted once they are on again. */
	@Test
	public void alarms() throws Exception {
		AppDriver d = start(0).tap(R.string.AlarmSetting);
		assertTrue(((CompoundButton) d.view("checkBox_alert")).isChecked());
		// Built outside AppDriver, so the test destroys it itself at the end.
		ServiceController<Alert> service = Robolectric.buildService(Alert.class).create().startCommand(0, 1);
		d.settle();
		d.click("checkBox_alert");
		post("SendCommandByAPP", "DeviceID=102&CommandType=RECORD");
		// Three ticks while alerts are off post no titled notification.
		tick(d, service.get(), 3);
		assertEquals(List.of(), d.notifications());
		d.click("button_back");
		d.tap(R.string.AlarmSetting);
		// Reopening the screen shows the switch still off, so the setting was kept.
		assertFalse(((CompoundButton) d.view("checkBox_alert")).isChecked());
		d.click("checkBox_alert");
		tick(d, service.get(), 1);
		assertEquals(List.of("Tom: New voice message"), d.notifications());
		// Taking the first titled notification skips the service's own, which has no title.
		Notification n = shadowOf((NotificationManager) d.current().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()
				.stream().filter(x -> x.extras.getCharSequence(Notification.EXTRA_TITLE) != null).findFirst().get();
		// Starting the saved intent from the top screen lets settle push it onto the driver's
		// stack.
		d.current().startActivity(shadowOf(n.contentIntent).getSavedIntent());
		d.settle();
		assertTrue(d.current() instanceof VoiceComm);
		service.destroy();
	}
}

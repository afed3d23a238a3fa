package com.fw.abl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.fw.abl.service.Alert;
import com.fw.gps.util.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AlertServiceTest {

	@Test
	public void warningAndVoiceNotifications() {
		AppDriver d = AppDriver.main();
		LoginTest.settings().setActiveVoiceDeviceId(101);
		ServiceController<Alert> service = Robolectric.buildService(Alert.class).create().startCommand(0, 0);
		// the first replies are let go; the next poll, 10 s later, reports what is there
		d.settle(11500);
		NotificationManager nm = (NotificationManager) service.get().getSystemService(Context.NOTIFICATION_SERVICE);
		String shown = "";
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			shown += n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\n";
		}
		// the chat open now (Lily's) gets no voice notification
		assertTrue(shown, shown.contains("Tom: SOS alarm ") && shown.contains("Tom: New voice message\n"));
		assertFalse(shown, shown.contains("Lily: New voice message"));
		service.destroy();
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void reLoginOnExpiredSession() {
		AppDriver d = AppDriver.main();
		AppSettings settings = LoginTest.settings();
		String key = settings.getKey();
		ServiceController<Alert> service = Robolectric.buildService(Alert.class).create().startCommand(0, 0);
		d.settle(1500);
		service.get().onResponse("GetNewWarn", 0, "{state:3001}");
		d.settle();
		assertFalse(settings.getKey().isEmpty());
		assertFalse(key.equals(settings.getKey()));

		settings.setKey("");
		service.get().onResponse("GetNewWarn", 0, "{state:3001}");
		d.settle();
		assertEquals("", settings.getKey());
		service.destroy();
	}
}

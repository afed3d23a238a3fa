package com.fw.abl;

import static com.fw.abl.AppDriver.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.fw.abl.activity.DeviceMessage;
import com.fw.abl.service.Alert;
import com.fw.gps.util.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlertServiceTest {

	@Test
	public void onlyNewAlertsNotified() throws Exception {
		AppDriver d = AppDriver.main();
		LoginTest.settings().setActiveVoiceDeviceId(101);
		ServiceController<Alert> service = Robolectric.buildService(Alert.class).create().startCommand(0, 0);
		// the first replies only mark where new ones start; the next poll, 10 s later, reports what came since
		d.settle();
		post("SendCommandByAPP", "DeviceID=101&CommandType=RECORD");
		post("SendCommandByAPP", "DeviceID=102&CommandType=RECORD");
		d.settle(10500).settle();
		// no old warning or message; the chat open now (Lily's) gets no voice notification
		assertEquals(List.of("Tom: New voice message"), d.notifications());
		// a new warning is posted and opens the device's messages
		service.get().onResponse("GetNewWarn", 0, "{state:0,id:5000,deviceID:102,warnTxt:'SOS alarm',warnTime:'2026-01-01 08:00:00'}");
		assertEquals(List.of("Tom: SOS alarm 2026-01-01 08:00:00"), d.notifications());
		NotificationManager nm = (NotificationManager) service.get().getSystemService(Context.NOTIFICATION_SERVICE);
		d.current().startActivity(shadowOf(shadowOf(nm).getNotification(105000).contentIntent).getSavedIntent());
		assertTrue(d.settle().current() instanceof DeviceMessage);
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

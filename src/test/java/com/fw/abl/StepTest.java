package com.fw.abl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import com.fw.abl.activity.Step;
import com.fw.abl.activity.StepNew;
import com.fw.abl.activity.StepNewSetting;
import com.fw.gps.util.AppSettings;
import com.fw.gps.util.ServerRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
public class StepTest {

	/** Nothing in the app opens Step (the old step screen); the test starts it from the screen on top. */
	static AppDriver open(AppDriver d, Class<? extends Activity> screen) {
		d.current().startActivity(new Intent(d.current(), screen));
		return d.settle();
	}

	static void time(AppDriver d, String button, int hour, int minute) {
		d.click(button);
		((TimePickerDialog) d.dialog()).updateTime(hour, minute);
		d.dialog("positive");
	}

	@Test
	public void stepsByDayAndSettings() throws Exception {
		AppDriver d = AppDriver.main().click("button_more").click("rl_device_step");
		assertTrue(d.current() instanceof StepNew);
		LocalDate today = LocalDate.now();
		assertEquals(today.format(DataSheetTest.DAY), d.text("tv_date"));
		assertEquals("4230", d.text("tv_walk"));
		d.click("ll_date");
		LocalDate yesterday = today.minusDays(1);
		((DatePickerDialog) d.dialog()).updateDate(yesterday.getYear(), yesterday.getMonthValue() - 1, yesterday.getDayOfMonth());
		d.dialog("positive");
		assertEquals(yesterday.format(DataSheetTest.DAY), d.text("tv_date"));
		assertEquals("8811", d.text("tv_walk"));
		d.click("button_setting");
		assertEquals("50", d.text("et_pace_cm"));
		assertEquals("28", d.text("et_weight_kg"));
		assertEquals("08:00-12:00", d.text("tv_period"));
		// A period that starts after it ends is refused and the editor stays open.
		d.click("rl_period");
		time(d, "btn_start_a", 13, 0);
		d.click("btn_OK");
		assertEquals("The time is not right", d.toast());
		time(d, "btn_start_a", 9, 15);
		d.click("btn_OK").settle(1500);
		assertEquals("The device received the command", d.toast());
		d.click("cb_pace").settle(1500);
		assertEquals("The device received the command", d.toast());
		d.type("et_pace_cm", "60").type("et_weight_kg", "30").click("button_back");
		d.click("button_setting");
		assertEquals("60", d.text("et_pace_cm"));
		assertEquals("30", d.text("et_weight_kg"));
		assertEquals("09:15-12:00", d.text("tv_period"));
		assertFalse(((CheckBox) d.view("cb_pace")).isChecked());
		assertTrue(AppDriver.post("GetDeviceSetInfo", "DeviceID=101").contains("\"jbqTime\":\"09:15-12:00,13:00-17:00,18:00-21:00\""));
	}

	@Test
	public void oldStepScreen() throws Exception {
		AppDriver d = open(AppDriver.main(), Step.class);
		CheckBox pedo = d.view("checkBox_jbq");
		assertTrue(pedo.isChecked());
		assertEquals("4230\u6b69", d.text("textView_step"));
		d.click("checkBox_jbq").settle(1500);
		assertEquals("The device received the command", d.toast());
		assertTrue(AppDriver.post("GetDeviceSetInfo", "DeviceID=101").contains("\"pedo\":\"0\""));
		d.click("button_back");
		assertFalse(((CheckBox) open(d, Step.class).view("checkBox_jbq")).isChecked());
	}

	@Test
	public void commandReplies() throws Exception {
		AppDriver d = AppDriver.main();
		// A watch the server does not know: nothing loads and its commands get -1, which puts the switch back.
		AppSettings.getInstance(d.current()).setDeviceId(999);
		open(d, Step.class).click("checkBox_jbq");
		assertEquals("The device does not exist", d.toast());
		assertFalse(((CheckBox) d.view("checkBox_jbq")).isChecked());
		PhoneBookTest.replies(d, 1, 2);
		PhoneBookTest.replies(open(d, StepNewSetting.class), 2, 3);
		// The day's figures: an empty value leaves the one shown.
		StepNew steps = (StepNew) open(d, StepNew.class).current();
		steps.onResponse("GetSteps2", 0, "{\"state\":0,\"step\":\"5\",\"ka\":\"\",\"distance\":\"\"}");
		steps.onResponse("GetSteps2", 0, "{\"state\":0,\"step\":\"\",\"ka\":\"1\",\"distance\":\"2\"}");
		assertEquals("5", d.text("tv_walk"));
		assertEquals("1", d.text("tv_energy"));
		// Another date, which the server has no figures for: the last date's figures go.
		d.click("ll_date");
		((DatePickerDialog) d.dialog()).updateDate(2025, 0, 1);
		d.dialog("positive");
		assertEquals("0", d.text("tv_walk"));
		assertEquals("0", d.text("tv_energy"));
		// Walk periods: empty ones are kept in their place, and an empty value leaves the defaults.
		StepNewSetting setting = (StepNewSetting) open(d, StepNewSetting.class).current();
		setting.onResponse("GetDeviceSetInfo", 0, "{\"state\":0,\"buju\":\"\",\"tizhong\":\"\",\"pedo\":\"\",\"jbqTime\":\"07:30-08:00,,\"}");
		assertEquals("07:30-08:00", d.text("tv_period"));
		setting.onResponse("GetDeviceSetInfo", 0, "{\"state\":0,\"buju\":\"\",\"tizhong\":\"\",\"pedo\":\"\",\"jbqTime\":\"\"}");
		assertEquals("07:30-08:00", d.text("tv_period"));
	}

	/**
	 * After a command id, the third "not yet" poll reply ends in a timeout instead of polling on; each reply only
	 * schedules the next poll, so the screen is not held for the 5 s between polls.
	 */
	static void unanswered(ServerRequest.ResponseListener screen, int send, int poll) {
		screen.onResponse("SendCommandByAPP", send, "99999999");
		ShadowToast.reset();
		long start = System.currentTimeMillis();
		for (int i = 0; i < 3; i++) {
			screen.onResponse("GetResponse", poll, "{\"state\":0,\"isResponse\":0}");
		}
		assertTrue(System.currentTimeMillis() - start < 5000);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.showedToast("The device did not answer in time"));
	}

	@Test
	public void pollingEndsAfterThreeUnansweredPolls() throws Exception {
		AppDriver d = open(AppDriver.main(), Step.class);
		unanswered((Step) d.current(), 1, 2);
		unanswered((StepNewSetting) open(d, StepNewSetting.class).current(), 2, 3);
	}
}

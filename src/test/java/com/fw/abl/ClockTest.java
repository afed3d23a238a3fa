/*
 * Checks the alarm clock and medicine reminder screens of watch 101, opened through
 * PhoneBookTest.setting. Each save test sets one slot in ClockEdit and checks its row in Clock. It
 * then leaves the screen and opens it again, so the rows are read back from the server, and checks
 * that the seeded slots are unchanged. The third test opens the editor with a touch and checks its
 * replies and a back without saving.
 */
package com.fw.abl;

import static com.fw.abl.PhoneBookTest.replies;
import static com.fw.abl.PhoneBookTest.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TimePicker;

import com.fw.abl.activity.Clock;
import com.fw.abl.activity.ClockEdit;
import com.fw.viditrack.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Alarm clocks and medicine reminders (Clock, ClockEdit) of watch 101 (model 166). */
@RunWith(RobolectricTestRunner.class)
public class ClockTest {

	/**
	 * Must run while ClockEdit is on top, since d.view looks only on the current screen or dialog.
	 */
	private static void time(AppDriver d, int hour, int minute) {
		TimePicker picker = d.view("tp");
		picker.setHour(hour);
		picker.setMinute(minute);
	}

	@Test
	public void alarmClockSavesAndReadsBack() {
		AppDriver d = setting(AppDriver.main(), R.string.clock_remind);
		assertEquals("07:00", d.text("tv_time1"));
		assertEquals(d.string(R.string.single_clock), d.text("tv_description1"));
		// Clicking the third time opens the editor for that slot.
		d.click("tv_time3");
		time(d, 19, 5);
		d.click("cb_mon").click("cb_fri").click("btn_submit");
		assertEquals("19:05", d.text("tv_time3"));
		// The repeat text keeps a trailing space after the last day.
		assertEquals("Repeat: Mon Fri ", d.text("tv_description3"));
		// rl3 turns the slot on, which shows tv_open3 after the reload; nextToast waits for the
		// send to be confirmed.
		d.click("rl3").click("btn_save");
		assertEquals(d.string(R.string.commandsendsuccess), d.nextToast());
		setting(d.back(), R.string.clock_remind);
		assertEquals("19:05", d.text("tv_time3"));
		assertEquals("Repeat: Mon Fri ", d.text("tv_description3"));
		assertEquals(View.VISIBLE, d.view("tv_open3").getVisibility());
		// Slot 1 keeps its seeded time and single-alarm text.
		assertEquals("07:00", d.text("tv_time1"));
		assertEquals(d.string(R.string.single_clock), d.text("tv_description1"));
	}

	@Test
	public void medicineReminderSavesAndReadsBack() {
		AppDriver d = setting(AppDriver.main(), R.string.medicine_remind);
		// This screen has no save button; the editor's submit sends the command, which the toast
		// confirms.
		assertEquals(View.GONE, d.view("btn_save").getVisibility());
		assertEquals("08:00", d.text("tv_time1"));
		d.click("tv_time2");
		time(d, 12, 15);
		d.type("editText_alert", "Lunch").click("rl1").click("btn_submit");
		assertEquals(d.string(R.string.commandsendsuccess), d.nextToast());
		// Waits for the editor to finish and Clock to come back on top.
		d.until(() -> d.current() instanceof Clock);
		assertEquals("12:15", d.text("tv_time2"));
		// Clock has no save here: going back makes the settings reload.
		setting(d.back().back(), R.string.medicine_remind);
		assertEquals("12:15", d.text("tv_time2"));
		assertEquals(View.VISIBLE, d.view("tv_open2").getVisibility());
		assertEquals("08:00", d.text("tv_time1"));
		// Opening slot 2's editor again shows the saved text.
		assertEquals("Lunch", d.click("tv_time2").text("editText_alert"));
	}

	@Test
	public void medicineIconOpensTheEditorAndCommandReplies() {
		AppDriver d = setting(AppDriver.main(), R.string.medicine_remind);
		// A touch on the on/off icon opens the editor instead of switching.
		d.view("rl1").dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// settle lets the driver follow the start of ClockEdit.
		d.settle();
		assertTrue(d.current() instanceof ClockEdit);
		assertEquals("Vitamin D", d.text("editText_alert"));
		replies(d, 1, 2);
		// The editor stays on top through replies 1 and 2.
		assertTrue(d.current() instanceof ClockEdit);
		StepTest.unanswered((ClockEdit) d.current(), 1, 2);
		d.back();
		// Going back without saving leaves slot 1 at its seeded 08:00 and on.
		assertEquals("08:00", d.text("tv_time1"));
		assertEquals(View.VISIBLE, d.view("tv_open1").getVisibility());
	}
}

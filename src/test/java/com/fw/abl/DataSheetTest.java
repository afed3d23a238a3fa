package com.fw.abl;

import static com.fw.abl.AppDriver.post;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ViewFlipper;

import com.fw.abl.activity.DataSheet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

@RunWith(RobolectricTestRunner.class)
public class DataSheetTest {
	static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy/MM/dd");

	/** The first view under root of the class. */
	static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = find(((ViewGroup) root).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static EditText dialogEdit(AppDriver d) {
		return find(d.dialog().getWindow().getDecorView(), EditText.class);
	}

	static void upload(AppDriver d, int choice, String minutes) {
		((Spinner) find(d.dialog().getWindow().getDecorView(), Spinner.class)).setSelection(choice);
		dialogEdit(d).setText(minutes);
		d.dialog("positive");
	}

	@Test
	public void healthByDayAndWeekAndHeartInterval() throws Exception {
		AppDriver d = AppDriver.main().tap("Heart rate & BP");
		assertTrue(d.current() instanceof DataSheet);
		assertTrue(d.view("linearLayout_hypertension").isShown());
		LocalDate today = LocalDate.now();
		// The week shown holds today, so its cell is the one selected (also on the 7th, 14th, 21st or 28th of a
		// month that starts on a Sunday, the grid's first column).
		assertEquals(today.format(DAY), d.text("tv_date"));
		// Week view: the previous week, then this week again when the seeded 24.5-hour-old reading is in it.
		d.click("iv_before");
		assertEquals(today.minusDays(7).format(DAY), d.text("tv_date"));
		LocalDate old = LocalDateTime.now().minusMinutes(1470).toLocalDate();
		if (!old.isBefore(today.minusDays(today.getDayOfWeek().getValue() % 7))) {
			d.click("iv_next");
		}
		// Day view: that day's cell in the grid (first column Sunday).
		AdapterView<?> grid = (AdapterView<?>) ((ViewFlipper) d.view("flipper1")).getChildAt(0);
		int column = old.getDayOfWeek().getValue() % 7;
		grid.performItemClick(grid.getChildAt(column), column, column);
		d.settle(1500);
		assertEquals(old.format(DAY), d.text("tv_date"));
		assertTrue(d.texts(), d.texts().contains("Heart rate 78 bpm  Blood pressure 110/70 mmHg"));
		assertFalse(d.texts().contains("Heart rate 82 bpm"));
		// Upload interval: the seeded 600 s shows as 10 minutes; 3 minutes is refused and the dialog comes back.
		d.click("btn_right");
		assertEquals("10", dialogEdit(d).getText().toString());
		upload(d, 1, "3");
		assertEquals("10", dialogEdit(d).getText().toString());
		assertTrue(post("GetDeviceSetInfo", "DeviceID=101").contains("\"hrtstart\":\"600\""));
		upload(d, 1, "30");
		d.settle(1500);
		assertEquals("The device received the command", d.toast());
		assertTrue(post("GetDeviceSetInfo", "DeviceID=101").contains("\"hrtstart\":\"1800\""));
		d.click("btn_left");
		d.tap("Heart rate & BP").click("btn_right");
		assertEquals("30", dialogEdit(d).getText().toString());
	}

	@Test
	public void repliesAndUnknownWatch() throws Exception {
		// Without a login the watch is unknown (id 0, model 0): plain title, no pressure rows, and commands get -1.
		AppDriver d = new AppDriver(DataSheet.class, null);
		DataSheet sheet = (DataSheet) d.current();
		assertEquals("Heart rate", d.text("textView_Title"));
		assertFalse(d.view("linearLayout_hypertension").isShown());
		d.toast();
		// An empty interval and one over 720 minutes bring the dialog back and send nothing; upload off sends.
		d.click("btn_right");
		upload(d, 1, "");
		upload(d, 1, "721");
		assertNotNull(d.dialog());
		assertNull(d.toast());
		upload(d, 0, "");
		assertEquals("The device does not exist", d.toast());
		sheet.onResponse("GetJiankang", 0, "{\"state\":0,\"arr\":[]}");
		assertEquals(View.INVISIBLE, d.view("fragment_container").getVisibility());
		assertEquals("No data", d.toast());
		PhoneBookTest.replies(d, 1, 2);
		StepTest.unanswered(sheet, 1, 2);
	}

	static int field(DataSheet sheet, String name, int value) throws Exception {
		Field f = DataSheet.class.getDeclaredField(name);
		f.setAccessible(true);
		if (value >= 0) {
			f.setInt(sheet, value);
		}
		return f.getInt(sheet);
	}

	/** One step back from the first week of year/month: the year, month and week shown then. */
	static int[] back(DataSheet sheet, int year, int month) throws Exception {
		field(sheet, "displayYear", year);
		field(sheet, "displayMonth", month);
		field(sheet, "weekIndex", 0);
		field(sheet, "monthWeekCount", sheet.getWeekCountOfMonth(year, month));
		sheet.normalizeWeekIndex();
		return new int[] {field(sheet, "displayYear", -1), field(sheet, "displayMonth", -1), field(sheet, "weekIndex", -1)};
	}

	/** The week grid's rows (first column Sunday), checked against java.time. */
	@Test
	public void weekRows() throws Exception {
		DataSheet sheet = new DataSheet();
		// 29 February 2024 was a Thursday (4), whatever year initMonth saw last.
		sheet.initMonth(2023, 2);
		assertEquals(LocalDate.of(2024, 2, 29).getDayOfWeek().getValue(), sheet.getLastDayWeekday(2024, 2));
		// Back from March 2026: 28 February is a Saturday, so February's last row (22-28) is its own week 4.
		assertEquals(DayOfWeek.SATURDAY, LocalDate.of(2026, 2, 28).getDayOfWeek());
		assertArrayEquals(new int[] {2026, 2, 4}, back(sheet, 2026, 3));
		// Back from December 2026: 30 November is a Monday, so November's last row (29 Nov-5 Dec) is
		// December's week 1, and the step lands on November's week 4 of 5.
		assertEquals(DayOfWeek.MONDAY, LocalDate.of(2026, 11, 30).getDayOfWeek());
		assertArrayEquals(new int[] {2026, 11, 4}, back(sheet, 2026, 12));
	}
}

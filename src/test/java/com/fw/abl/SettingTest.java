package com.fw.abl;

import static com.fw.abl.AppDriver.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.TimePickerDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fw.abl.activity.PhoneBook;
import com.fw.abl.activity.PhoneBook2;
import com.fw.abl.activity.Setting;
import com.fw.gps.util.Application;
import com.fw.viditrack.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import trackserver.TrackingServer;

/** Setting's rows: each kind of row sends its command, waits for the watch, and reloads the settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
	static final String NOT_YET = "{\"state\":0,\"isResponse\":0}";

	/** Logs in as the account and opens the settings of the device. */
	static AppDriver settings(int device) {
		return open(AppDriver.main(), device);
	}

	/** From the main screen: selects watch 102 from More's device list if asked, then opens "Device settings". */
	static AppDriver open(AppDriver d, int device) {
		if (device == 102) {
			d.click("button_more").click("rl_device_list").row("listView", 1).back();
		}
		return d.tap(R.string.Command).until(() -> d.current() instanceof Setting && d.dialog() == null);
	}

	/** Taps Setting's row with the label. */
	static void row(AppDriver d, int label) {
		ListView list = d.view("listView");
		for (int i = 0; i < list.getCount(); i++) {
			View item = list.getAdapter().getView(i, null, list);
			if (d.string(label).contentEquals(((TextView) item.findViewById(R.id.textView_name)).getText())) {
				d.row("listView", i);
				return;
			}
		}
		throw new AssertionError("no row " + d.string(label));
	}

	/** The views of a type in the dialog showing. */
	static <T extends View> List<T> views(AppDriver d, Class<T> type) {
		List<T> found = new ArrayList<>();
		collect(d.dialog().getWindow().getDecorView(), type, found);
		return found;
	}

	private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			collect(((ViewGroup) view).getChildAt(i), type, found);
		}
	}

	/** Types the keys into the view, as a keyboard does. */
	static void keys(View view, int... codes) {
		for (int code : codes) {
			view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		}
	}

	static String edit(AppDriver d, int n) {
		return views(d, EditText.class).get(n).getText().toString();
	}

	static JSONObject set(int device) throws Exception {
		return new JSONObject(post("GetDeviceSetInfo", "DeviceID=" + device));
	}

	/** Confirms the dialog and waits for the watch's answer and the reload. */
	static void confirm(AppDriver d) {
		d.dialog("positive");
		assertEquals(d.string(R.string.commandsendsuccess), d.nextToast());
		d.settle(1000);
	}

	@Test
	public void textRowSendsTypedValueAndShowsTheReloadedOne() throws Exception {
		AppDriver d = settings(101);
		row(d, R.string.center_number);
		assertEquals("5550100", edit(d, 0));
		views(d, EditText.class).get(0).setText("5550199");
		confirm(d);
		assertEquals("5550199", set(101).getString("centerPhone"));
		row(d, R.string.center_number);
		assertEquals("5550199", edit(d, 0));
		d.dialog("negative");

		// language and time zone: an empty time zone reopens the dialog and sends nothing
		row(d, R.string.languageAndTimeZone);
		assertEquals("8", edit(d, 0));
		views(d, EditText.class).get(0).setText("");
		d.dialog("positive");
		assertTrue(d.texts().contains("[dialog]" + d.string(R.string.languageAndTimeZone)));
		assertNull(d.toast());
		assertEquals("0,8", set(101).getString("lz"));
		views(d, Spinner.class).get(0).setSelection(1);
		// The time zone takes a signed decimal number and nothing else.
		views(d, EditText.class).get(0).setText("");
		keys(views(d, EditText.class).get(0), KeyEvent.KEYCODE_MINUS, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_PERIOD, KeyEvent.KEYCODE_5,
				KeyEvent.KEYCODE_X);
		assertEquals("-5.5", edit(d, 0));
		views(d, EditText.class).get(0).setText("2");
		confirm(d);
		assertEquals("5,2", set(101).getString("lz"));
		row(d, R.string.languageAndTimeZone);
		assertEquals(1, views(d, Spinner.class).get(0).getSelectedItemPosition());
		assertEquals("2", edit(d, 0));
	}

	@Test
	public void choiceRowOnTheSecondWatchSendsTheChosenInterval() throws Exception {
		AppDriver d = settings(102);
		row(d, R.string.Working_mode);
		Spinner spinner = views(d, Spinner.class).get(0);
		assertEquals(3, spinner.getSelectedItemPosition()); // 300 s
		spinner.setSelection(2);
		confirm(d);
		assertEquals("180", set(102).getString("uploadTime"));
		row(d, R.string.Working_mode);
		assertEquals(2, views(d, Spinner.class).get(0).getSelectedItemPosition());
	}

	/** A model 151 watch's interval: "other" takes the seconds typed, digits only. */
	@Test
	public void otherIntervalTakesDigitsOnly() throws Exception {
		AppDriver d = AppDriver.main();
		Application.getDeviceList().getJSONObject(0).put("model", 151);
		open(d, 101).row("listView", 0);
		views(d, Spinner.class).get(0).setSelection(2);
		EditText seconds = views(d, EditText.class).get(0);
		seconds.setText("");
		keys(seconds, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_PLUS);
		confirm(d);
		assertEquals("12", set(101).getString("uploadTime"));
	}

	@Test
	public void onOffRowSendsBothFlags() throws Exception {
		AppDriver d = settings(101);
		row(d, R.string.fall_down_alarm);
		List<CheckBox> boxes = views(d, CheckBox.class);
		assertTrue(boxes.get(0).isChecked());
		assertFalse(boxes.get(1).isChecked());
		boxes.get(0).setChecked(false);
		boxes.get(1).setChecked(true);
		confirm(d);
		assertEquals("0,1", set(101).getString("falldown"));
		row(d, R.string.fall_down_alarm);
		assertFalse(views(d, CheckBox.class).get(0).isChecked());
		assertTrue(views(d, CheckBox.class).get(1).isChecked());
	}

	@Test
	public void timePickerRowSendsFourRangesAndClearsAnIncompleteOne() throws Exception {
		AppDriver d = settings(101);
		row(d, R.string.Do_Not_Disturb);
		assertEquals("13:30", edit(d, 2));
		for (int i = 4; i < 6; i++) {
			views(d, EditText.class).get(i).performClick();
			((TimePickerDialog) d.dialog()).updateTime(19 + i - 4, 30);
			d.dialog("positive");
		}
		assertEquals("20:30", edit(d, 5));
		views(d, EditText.class).get(6).setText("21:00"); // no end time
		confirm(d);
		assertEquals("08:00-12:00,13:30-16:00,19:30-20:30,-", set(101).getString("silencetime"));
	}

	@Test
	public void screenRowOpensTheModelsPhoneBookAndSendsItsResult() throws Exception {
		AppDriver d = settings(101);
		row(d, R.string.phonebook);
		assertTrue(d.current() instanceof PhoneBook2);
		d.back().back();
		open(d, 102);
		row(d, R.string.phonebook);
		assertTrue(d.current() instanceof PhoneBook);
		// Model 163 has 15 entries.
		assertEquals(View.VISIBLE, d.view("linearLayout_phonebook15").getVisibility());
		assertEquals(View.GONE, d.view("linearLayout_phonebook16").getVisibility());
		assertEquals("Dad", ((EditText) d.view("et_name2")).getText().toString());
		d.type("et_phone3", "5550133").type("et_name3", "Gran").click("button_confirm");
		assertEquals(d.string(R.string.commandsendsuccess), d.nextToast());
		assertTrue(set(102).getString("dhb").startsWith("5550100,Mum-5550102,Dad-5550133,Gran-,-"));
		d.settle(1000);
		row(d, R.string.phonebook);
		assertEquals("Gran", ((EditText) d.view("et_name3")).getText().toString());
	}

	@Test
	public void confirmRowWaitsForTheWatchButFireAndForgetRowOnlyToasts() throws Exception {
		AppDriver d = settings(102);
		int photos = new JSONObject(post("GetDevicePhoto", "DeviceID=102")).optJSONArray("photos").length();
		row(d, R.string.photo);
		confirm(d);
		assertEquals(photos + 1, new JSONObject(post("GetDevicePhoto", "DeviceID=102")).getJSONArray("photos").length());

		row(d, R.string.shutdown);
		d.dialog("positive");
		assertEquals(d.string(R.string.commandsending), d.nextToast());
		assertNull(d.dialog());
		assertTrue(set(102).has("poweroff"));
	}

	@Test
	public void commandRepliesAndPollErrors() throws Exception {
		AppDriver d = settings(101);
		row(d, R.string.find_watch);
		confirm(d);
		assertTrue(set(101).has("find"));
		PhoneBookTest.replies(d, 1, 2);
		PhoneBookTest.replies(d, 10, 2);
	}

	@Test
	public void pollingStopsWithTheTimeoutAfterTheThirdPoll() throws Exception {
		AppDriver d = settings(101);
		row(d, R.string.find_watch); // a command first: the accepted reply reads which one it was
		confirm(d);
		Setting setting = (Setting) d.current();
		// While the test holds the server, the app's own polls get no answer; the replies come from here.
		synchronized (TrackingServer.start(AppDriver.PORT)) {
			setting.onResponse("SendCommandByAPP", 1, "99999");
			d.settle(600);
			// Each "not yet" reply only schedules the next poll: the screen is not held for the 5 s.
			long start = System.currentTimeMillis();
			for (int i = 0; i < 2; i++) {
				setting.onResponse("GetResponse", 2, NOT_YET);
				d.settle(100);
				assertNull(d.toast());
				assertTrue(d.texts().contains(d.string(R.string.commandsendwaitresponse)));
			}
			setting.onResponse("GetResponse", 2, NOT_YET);
			d.settle(100);
			assertEquals(d.string(R.string.commandsendtimeout), d.toast());
			assertNull(d.dialog());
			assertTrue(System.currentTimeMillis() - start < 5000);
		}
		d.settle(1000);
	}

	@Test
	public void aPollThatNeverComesBackEndsInTheTimeout() throws Exception {
		AppDriver d = settings(101);
		row(d, R.string.find_watch);
		confirm(d);
		Setting setting = (Setting) d.current();
		// the server held: the poll is never answered, Setting's 50 s timer ends the wait
		synchronized (TrackingServer.start(AppDriver.PORT)) {
			setting.onResponse("SendCommandByAPP", 1, "99999");
			d.settle(51000);
		}
		assertTrue(ShadowToast.showedToast(d.string(R.string.commandsendtimeout)));
		assertNull(d.dialog());
		// The timer's thread is not left waiting in a message loop.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			String frames = Arrays.toString(stack);
			assertFalse(frames.contains("java.util.TimerThread") && frames.contains("android.os.Looper.loop"));
		}
		d.settle(1000);
	}
}

/*
 * Checks the main menu, its status line and alarm bar, the More page, the device list, logout and
 * exit, the user profile and the instructions page. Menu rows depend on the watch model and on
 * whether an account or a single watch is logged in. The tests therefore compare the full text
 * dump from texts(), where each entry ends with " | ". Alarm dates and times vary, so they are
 * matched as \S+ \S+ in regular expressions. Status replies are passed straight to Home.onResponse
 * to cover each status code.
 */
package com.fw.abl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Process;
import android.webkit.WebView;

import com.fw.abl.activity.DeviceList;
import com.fw.abl.activity.DeviceMessage;
import com.fw.abl.activity.Home;
import com.fw.abl.activity.Login;
import com.fw.abl.activity.More;
import com.fw.abl.activity.UserInfo;
import com.fw.abl.activity.Web;
import com.fw.abl.activity.WMainG;
import com.fw.abl.service.Alert;
import com.fw.viditrack.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * Logs in on the watch tab with a serial and password, and returns the driver without handling
	 * any terms page.
	 */
	static AppDriver watchLogin(String sn, String password) {
		AppDriver d = new AppDriver().tab(0);
		return d.type("editText_UserName", sn).type("editText_Password", password).click("button_login");
	}

	/**
	 * The class name of the next service Robolectric recorded as stopped, checked right after
	 * logout or exit.
	 */
	static String stoppedService() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName();
	}

	@Test
	public void menuPerModelStatusLineAndAlarmBar() {
		AppDriver d = AppDriver.main();
		// The account login shows Account, the alarm bar with the latest alarm, and a Heart rate &
		// BP row that the second watch's menu does not have.
		assertTrue(d.texts(), d.texts().matches("Lily Moving  \\| Account \\| More \\| \\S+ \\S+ Left the electronic fence \\| Tracking \\| Voice chat \\| "
				+ "History \\| Geofence \\| Device settings \\| Heart rate & BP \\| Messages \\| Alarm settings \\| Instructions \\| "));
		// Tapping the alarm bar opens the message list, where each alarm has its own date and
		// time.
		d.click("linearlayout_alarm");
		assertEquals(DeviceMessage.class, d.current().getClass());
		assertTrue(d.texts(), d.texts().matches("Back \\| Messages \\| \\S+ \\S+ \\| Left the electronic fence \\| \\S+ \\S+ \\| Low battery \\| "));

		// A watch login has no Account entry, and Log out moves onto the main menu itself.
		d = watchLogin("358688000000102", "watch102");
		assertTrue(d.texts(), d.texts().matches("Tom Stopped  \\| More \\| \\S+ \\S+ SOS alarm \\| Tracking \\| Voice chat \\| History \\| "
				+ "Geofence \\| Device settings \\| Messages \\| Alarm settings \\| Instructions \\| Log out \\| "));
	}

	@Test
	public void statusLineReplies() {
		AppDriver d = AppDriver.main();
		Home home = (Home) d.current();
		// status is a code with an optional time after a dash. 0-12:30 shows Not activated plus
		// the time, 3 shows Offline and 4 shows Service expired. The unknown code 9 shows no
		// status and shows warnTime then warnTxt on the alarm bar.
		home.onResponse("GetDeviceStatus", 0, "{state:0,status:'0-12:30',url:'',warnTxt:'',warnTime:''}");
		assertTrue(d.texts(), d.texts().startsWith("Lily Not activated 12:30 | Account | More | Tracking |"));
		home.onResponse("GetDeviceStatus", 0, "{state:0,status:'3',url:'',warnTxt:'',warnTime:''}");
		assertTrue(d.texts(), d.texts().startsWith("Lily Offline  | "));
		home.onResponse("GetDeviceStatus", 0, "{state:0,status:'4',url:'',warnTxt:'',warnTime:''}");
		assertTrue(d.texts(), d.texts().startsWith("Lily Service expired  | "));
		home.onResponse("GetDeviceStatus", 0, "{state:0,status:'9',url:'',warnTxt:'w',warnTime:'t'}");
		assertTrue(d.texts(), d.texts().startsWith("Lily  | Account | More | t w | "));
		// A failing state leaves the status line as it was.
		home.onResponse("GetDeviceStatus", 0, "{state:1}");
		assertTrue(d.texts(), d.texts().startsWith("Lily  | Account | More | t w | "));
		// After these replies, all of which had an empty url, tapping Instructions stays on
		// WMainG.
		d.tap(R.string.instructions);
		assertEquals(WMainG.class, d.current().getClass());
	}

	@Test
	public void logoutAndExit() {
		AppDriver d = AppDriver.main();
		Activity main = d.current();
		// Log out asks first, and Cancel keeps the More page.
		d.click("button_more").click("btn_logout");
		assertTrue(d.texts(), d.texts().endsWith("[dialog]Notice | Log out now? | Cancel | OK | "));
		d.dialog("negative");
		assertEquals(More.class, d.current().getClass());
		// OK returns to Login, destroys the main screen, stops the Alert service and kills the
		// process.
		d.click("btn_logout").dialog("positive");
		assertEquals(Login.class, d.current().getClass());
		assertTrue(main.isDestroyed());
		assertEquals(Alert.class.getName(), stoppedService());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));

		// Clearing the recorded kill lets the exit path be checked on its own.
		ShadowProcess.clearKilledProcesses();
		// Back on the main screen asks before exiting. OK stops the same service and kills the
		// process again.
		d = AppDriver.login("parent", "parent1").back();
		assertTrue(d.texts(), d.texts().endsWith("[dialog]Notice | Exit the app? | Cancel | OK | "));
		d.dialog("positive");
		assertEquals(Alert.class.getName(), stoppedService());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void moreRowsPerModelAndLoginType() {
		AppDriver d = AppDriver.main().click("button_more");
		// Devices and Monitor appear only for the account login. Take a photo depends on the watch
		// model, as choosing the second watch below shows.
		assertEquals("Back | More | Geofence | Alarm settings | Messages | Devices | Monitor | Heart rate & BP | Device settings | "
				+ "Instructions | Steps | Log out | ", d.texts());
		d = watchLogin("358688000000102", "watch102").click("button_more");
		assertEquals("Back | More | Geofence | Alarm settings | Messages | Device settings | Instructions | Take a photo | Steps | Log out | ", d.texts());
	}

	@Test
	public void chooseWatch() {
		AppDriver d = AppDriver.main().click("button_more").click("rl_device_list");
		assertEquals(DeviceList.class, d.current().getClass());
		assertTrue(d.texts(), d.texts().endsWith("Lily | Tom | "));
		// Choosing the second watch switches the More page to that model's rows, and the account
		// rows Devices and Monitor stay.
		d.row("listView", 1);
		assertTrue(d.texts(), d.texts().contains("Messages | Devices | Monitor | Device settings | Instructions | Take a photo |"));
		d.click("btn_left");
		assertTrue(d.texts(), d.texts().matches("Tom Stopped  \\| Account \\| More \\| \\S+ \\S+ SOS alarm \\| .* Device settings \\| Messages \\| .*"));

		// The choice persists, so a new login opens on that watch.
		d = AppDriver.login("parent", "parent1");
		assertTrue(d.texts(), d.texts().startsWith("Tom Stopped  | "));
	}

	@Test
	public void userProfile() {
		AppDriver d = AppDriver.main().click("button_userinfo");
		// The profile fields come from the server. A failing GetUserInfo reply shows the
		// data-error toast.
		assertTrue(d.texts(), d.texts().matches(".* Anna Berg \\| .* parent \\| .* Anna Berg \\| .* 5550100 \\| .* anna@example.com \\| .* 12 Elm Street \\| "));
		((UserInfo) d.current()).onResponse("GetUserInfo", 1, "{state:2002}");
		assertEquals("Could not get the data", d.toast());
		d.click("button_back");
		assertEquals(WMainG.class, d.current().getClass());
	}

	@Test
	public void webPage() {
		AppDriver d = AppDriver.main().tap(R.string.instructions);
		assertEquals(Web.class, d.current().getClass());
		assertEquals("Back | Instructions | ", d.texts());
		// The main menu entry and the More row load the same guide URL.
		String url = shadowOf(d.<WebView>view("webView")).getLastLoadedUrl();
		assertTrue(url, url.endsWith("/files/guide.html"));
		d.back().click("button_more").click("rl_instructions");
		assertEquals(url, shadowOf(d.<WebView>view("webView")).getLastLoadedUrl());
	}
}

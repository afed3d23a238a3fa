/*
 * Tests the login screen and what comes after it: account and watch logins, remembered credentials
 * and map type, the new-version prompt, the terms page (Safety) and the forced password change
 * (Pwd). Most steps go through the AppDriver UI. Others pass a prepared reply straight to a
 * screen's onResponse, which reaches branches the server cannot be made to produce on request.
 * AppSettings is a singleton tied to the application, so a new AppDriver later in the same test
 * sees what an earlier login stored. The tests use this to check remembered values and the
 * one-time terms page. post sets up or checks state on the test server directly.
 */
package com.fw.abl;

import static com.fw.abl.AppDriver.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.webkit.WebView;
import android.widget.ViewFlipper;

import com.fw.abl.activity.Login;
import com.fw.abl.activity.Pwd;
import com.fw.abl.activity.Safety;
import com.fw.abl.activity.WMain;
import com.fw.abl.activity.WMainG;
import com.fw.gps.util.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * The app-wide settings, read after logins to check what was stored.
	 */
	static AppSettings settings() {
		return AppSettings.getInstance(RuntimeEnvironment.getApplication());
	}

	/** Shows the menu's second page (a swipe) and returns the screen's texts. */
	static String page2(AppDriver d) {
		// Showing the flipper's next page brings up the menu rows that only appear on the second
		// page.
		d.<ViewFlipper>view("viewFlipper").showNext();
		return d.texts();
	}

	/** A login reply as the server's, with the version and url given. */
	static String reply(String version) {
		// userInfo is a JSON string quoted with single quotes inside the reply. The tests vary
		// only version: "2" brings up the update prompt, and "1" goes straight to the terms page.
		return "{\"state\":0,\"userInfo\":\"{'userID':1,'timeZone':'8:00','version':'" + version
				+ "','url':'http://localhost/app.apk','warnStr':'','txturl':'http://localhost/t.html','key2018':'k'}\"}";
	}

	@Test
	public void logInByAccountAndByWatch() {
		AppDriver d = new AppDriver();
		// Empty fields are caught before any request is sent.
		d.click("button_login");
		assertEquals("Please enter the user name", d.toast());
		d.type("editText_UserName", "parent").type("editText_Password", "wrong1").click("button_login");
		assertEquals("Wrong user name or password", d.toast());
		// With the right password the terms page comes up, so btn_agree must be clicked to reach
		// the main screen.
		d.type("editText_Password", "parent1").click("button_login").click("btn_agree");
		assertEquals(WMainG.class, d.current().getClass());
		assertTrue(d.texts(), d.texts().startsWith("Lily Moving  | Account | More |"));

		// tab(0) selects the watch login. Its messages refer to the watch number, and its main
		// menu has no Account entry.
		d = new AppDriver().tab(0);
		d.type("editText_UserName", "").type("editText_Password", "watch101").click("button_login");
		assertEquals("Please enter the watch number", d.toast());
		d.type("editText_UserName", "358688000000101").type("editText_Password", "watch102").click("button_login");
		assertEquals("Wrong watch number or password", d.toast());
		d.type("editText_Password", "watch101").click("button_login");
		assertEquals(WMainG.class, d.current().getClass());
		assertTrue(d.texts(), d.texts().startsWith("Lily Moving  | More |"));
		// A watch login stores login type 1 and that watch's own device id.
		assertEquals(1, settings().getLoginType());
		assertEquals(101, settings().getDeviceId());
	}

	@Test
	public void rememberPasswordAndMapType() {
		AppDriver d = new AppDriver();
		// Ticking Remember and choosing map type 1 leads to WMain, whose second menu page adds
		// Offline map and Nearby.
		d.<CheckBox>view("checkBox_Remember").setChecked(true);
		d.<Spinner>view("spinner_mapType").setSelection(1);
		d.settle().type("editText_UserName", "parent").type("editText_Password", "parent1").click("button_login").click("btn_agree");
		assertEquals(WMain.class, d.current().getClass());
		assertTrue(page2(d).endsWith("Log out | Offline map | Nearby | "));

		// A new driver relaunches Login, which must show the remembered name, password, checkbox
		// and map type.
		d = new AppDriver();
		assertEquals("parent", d.<EditText>view("editText_UserName").getText().toString());
		assertEquals("parent1", d.<EditText>view("editText_Password").getText().toString());
		assertTrue(d.<CheckBox>view("checkBox_Remember").isChecked());
		assertEquals(1, d.<Spinner>view("spinner_mapType").getSelectedItemPosition());
		d.<Spinner>view("spinner_mapType").setSelection(0);
		d.<CheckBox>view("checkBox_Remember").setChecked(false);
		// The password is already filled in, so a click on login is enough. Map type 0 leads to
		// WMainG, and the terms were accepted earlier in this test.
		d.settle().click("button_login");
		assertEquals(WMainG.class, d.current().getClass());
		assertTrue(page2(d).endsWith("Log out | "));

		// With Remember unticked the stored name is cleared, but map type 0 is kept.
		d = new AppDriver();
		assertEquals("", d.<EditText>view("editText_UserName").getText().toString());
		assertEquals(0, d.<Spinner>view("spinner_mapType").getSelectedItemPosition());
	}

	@Test
	public void newVersionPromptAndDownload() {
		AppDriver d = new AppDriver();
		Login login = (Login) d.current();
		// Version "2" brings up the update prompt. Accepting it queues exactly one DownloadManager
		// request for the reply's url and stays on Login.
		login.onResponse("Login2", 0, reply("2"));
		d.settle();
		assertTrue(d.texts(), d.texts().contains("A new version is available. Download it now?"));
		d.dialog("positive");
		DownloadManager dm = (DownloadManager) login.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(dm).getRequestCount());
		assertEquals("http://localhost/app.apk", shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
		assertEquals(Login.class, d.current().getClass());

		// Declining the same prompt moves on to the terms page, and the request count stays at
		// one.
		login.onResponse("Login2", 0, reply("2"));
		d.settle().dialog("negative");
		assertEquals(Safety.class, d.current().getClass());
		assertEquals(1, shadowOf(dm).getRequestCount());
	}

	@Test
	public void loginRepliesAndBack() {
		AppDriver d = new AppDriver();
		Login login = (Login) d.current();
		// State 2002 on the device list means the account has no watch. Any other failing state
		// shows the generic data error.
		login.onResponse("GetDeviceList", 1, "{\"state\":2002}");
		assertEquals("No watch in this account", d.toast());
		login.onResponse("GetDeviceList", 1, "{\"state\":1}");
		assertEquals("Could not get the data", d.toast());
		login.onResponse("Login2", 0, reply("1"));
		d.settle();
		assertEquals(Safety.class, d.current().getClass());

		// Back on the login screen asks before exiting. Cancel closes the dialog and stays on
		// Login.
		d = new AppDriver().back();
		assertTrue(d.texts(), d.texts().contains("Exit the app?"));
		d.dialog("negative");
		assertNull(d.dialog());
		assertEquals(Login.class, d.current().getClass());
	}

	@Test
	public void safetyAgreeAndDisagree() {
		AppDriver d = AppDriver.login("parent", "parent1");
		assertEquals(Safety.class, d.current().getClass());
		// The terms page loads terms.html from the server's files path.
		assertTrue(shadowOf(d.<WebView>view("webView")).getLastLoadedUrl().endsWith("/files/terms.html"));
		// Disagreeing leaves no current activity, and the terms page stays due for the next login.
		d.click("btn_disagree");
		assertNull(d.current());
		assertTrue(settings().isShowSafety());

		d = AppDriver.login("parent", "parent1");
		// Agreeing clears the flag, so the next login goes straight to WMainG.
		d.click("btn_agree");
		assertEquals(WMainG.class, d.current().getClass());
		assertFalse(settings().isShowSafety());
		d = AppDriver.login("parent", "parent1");
		assertEquals(WMainG.class, d.current().getClass());
	}

	@Test
	public void forcedChangeOfDefaultPassword() throws Exception {
		AppDriver d = new AppDriver();
		// The server password is set to 123456, which the app then makes the user change right
		// after logging in.
		assertEquals("1", post("UpdateUserPass", "UserID=1&OldPass=parent1&NewPass=123456"));
		d.type("editText_UserName", "parent").type("editText_Password", "123456").click("button_login").click("btn_agree");
		assertEquals(Pwd.class, d.current().getClass());
		// The checks run in a fixed order: too simple, then length 6 to 12, then the two entries
		// matching. Only then is the change sent.
		d.type("editText_newpassword", "123456").type("editText_newpassword2", "123456").click("button_save");
		assertEquals("The password is too simple", d.toast());
		d.type("editText_newpassword", "abc").type("editText_newpassword2", "abc").click("button_save");
		assertEquals("The new password must be 6 to 12 characters", d.toast());
		d.type("editText_newpassword", "secret7").type("editText_newpassword2", "secret8").click("button_save");
		assertEquals("The two new passwords differ", d.toast());
		d.type("editText_newpassword2", "secret7").click("button_save");
		assertEquals("Password changed", d.toast());
		assertEquals(WMainG.class, d.current().getClass());
		// Both the stored settings and the server accept the new password.
		assertEquals("secret7", settings().getPassword());
		assertTrue(post("Login2", "Name=parent&Pass=secret7&LoginType=0").startsWith("{\"state\":0"));
	}

	@Test
	public void pwdRepliesAndWatchLogin() throws Exception {
		// Switching off the terms page lets the watch login land directly on Pwd.
		settings().setShowSafety(false);
		AppDriver d = new AppDriver().tab(0);
		assertEquals("1", post("UpdateDevicePass", "DeviceID=102&OldPass=watch102&NewPass=123456"));
		d.type("editText_UserName", "358688000000102").type("editText_Password", "123456").click("button_login");
		Pwd pwd = (Pwd) d.current();
		// A ConnError reply and a "0" reply each show their own toast and leave Pwd open.
		pwd.onResponse("UpdateDevicePass", 0, "ConnError");
		assertEquals("Network error, the password was not changed", d.toast());
		pwd.onResponse("UpdateDevicePass", 0, "0");
		assertEquals("Could not change the password", d.toast());
		assertEquals(Pwd.class, d.current().getClass());
		d.type("editText_newpassword", "tom2024").type("editText_newpassword2", "tom2024").click("button_save");
		assertEquals(WMainG.class, d.current().getClass());
		assertTrue(post("Login2", "Name=358688000000102&Pass=tom2024&LoginType=1").startsWith("{\"state\":0"));
	}
}

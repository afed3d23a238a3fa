/*
 * Tests the device-settings password screen for an account login and for a watch login. It checks
 * the result against what the login screen and the server then accept. Both tests log in through
 * PhoneBookTest.login and open the row through PhoneBookTest.setting. change fills in the old
 * password and both new fields, then saves.
 */
package com.fw.abl;

import static com.fw.abl.AppDriver.post;
import static com.fw.abl.PhoneBookTest.login;
import static com.fw.abl.PhoneBookTest.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fw.abl.activity.Password;
import com.fw.abl.activity.Setting;
import com.fw.abl.activity.WMain;
import com.fw.viditrack.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Changing the password (Password) from the device settings. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

	private static AppDriver change(AppDriver d, String old, String new1, String new2) {
		return d.type("editText_password", old).type("editText_newpassword", new1).type("editText_newpassword2", new2).click("button_save");
	}

	@Test
	public void newPasswordIsWhatLoginAccepts() {
		// Remember is ticked so that after logout the login screen shows the stored password.
		AppDriver d = setting(login(new AppDriver().click("checkBox_Remember"), "parent", "parent1"), R.string.change_password);
		// A wrong old password fails only after the request is answered, while mismatched new
		// entries fail at once.
		change(d, "wrong1", "secret7", "secret7");
		assertEquals(d.string(R.string.change_password_fail), d.nextToast());
		change(d, "parent1", "secret7", "secret8");
		assertEquals(d.string(R.string.confirm_password_error), d.toast());
		change(d, "parent1", "secret7", "secret7");
		assertEquals(d.string(R.string.change_password_success), d.nextToast());
		// A successful change returns to the settings list.
		assertTrue(d.current() instanceof Setting);
		d.back().tap(R.string.logout).dialog("positive");
		// The remembered password is the new one.
		assertEquals("secret7", d.text("editText_Password"));
		// The old password no longer logs in.
		d.type("editText_Password", "parent1").click("button_login");
		assertEquals(d.string(R.string.username_or_password_error), d.nextToast());
		assertTrue(login(d, "parent", "secret7").current() instanceof WMain);
	}

	@Test
	public void checksBeforeSendingAndWatchPassword() throws Exception {
		AppDriver d = setting(login(new AppDriver().tab(0), "358688000000101", "watch101"), R.string.change_password);
		// The arrays pair up by index: an empty old password, an empty new one, a five-character
		// one and the all-digit 123456. Each gives its own error before anything is sent, so the
		// screen stays open.
		String[] olds = {"", "watch101", "watch101", "watch101"}, news = {"secret7", "", "abc12", "123456"};
		int[] errors = {R.string.old_password_cannot_be_empty, R.string.new_password_cannot_be_empty, R.string.new_password_length_error,
				R.string.pwd_too_simple};
		for (int i = 0; i < 4; i++) {
			assertEquals(d.string(errors[i]), change(d, olds[i], news[i], news[i]).toast());
		}
		assertTrue(d.current() instanceof Password);
		change(d, "watch101", "watch999", "watch999");
		assertEquals(d.string(R.string.change_password_success), d.nextToast());
		// The server now accepts the watch's new password.
		assertTrue(post("Login2", "LoginType=1&Name=358688000000101&Pass=watch999").contains("\"state\":0"));
	}
}

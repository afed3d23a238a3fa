package com.fw.abl;

import static com.fw.abl.AppDriver.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.ImageView;

import com.fw.abl.activity.Login;
import com.fw.abl.activity.PhoneBook2;
import com.fw.abl.activity.PhoneBook2Edit;
import com.fw.abl.activity.Safety;
import com.fw.abl.activity.WMain;
import com.fw.gps.util.ServerRequest;
import com.fw.viditrack.R;

import java.io.File;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** PhoneBook2, opened from the device settings (SettingTest tests the other kind); the helpers serve the other settings tests too. */
@RunWith(RobolectricTestRunner.class)
public class PhoneBookTest {

	/** Logs in on the Login screen on top, agrees to the terms if asked, and waits for the main screen. */
	static AppDriver login(AppDriver d, String name, String pass) {
		d.type("editText_UserName", name).type("editText_Password", pass).click("button_login");
		d.until(() -> !(d.current() instanceof Login));
		if (d.current() instanceof Safety) {
			d.click("btn_agree");
		}
		return d.until(() -> d.current() instanceof WMain);
	}

	/** From the main screen: "Device settings", then the settings row with the label, once loaded. */
	static AppDriver setting(AppDriver d, int label) {
		SettingTest.row(SettingTest.open(d, 0), label);
		return d.until(() -> d.dialog() == null);
	}

	/** The command replies -1..-5 each show their message; a poll reply in state 2002 shows "no data", another state the error. */
	static void replies(AppDriver d, int send, int poll) {
		int[] errors = {R.string.device_notexist, R.string.device_offline, R.string.command_send_failed, R.string.command_invalid,
				R.string.commandsave};
		ServerRequest.ResponseListener l = (ServerRequest.ResponseListener) d.current();
		for (int i = 0; i < 5; i++) {
			l.onResponse("SendCommandByAPP", send, "-" + (i + 1));
			assertEquals(d.string(errors[i]), d.toast());
		}
		l.onResponse("GetResponse", poll, "{\"state\":2002}");
		assertEquals(d.string(R.string.no_result), d.toast());
		l.onResponse("GetResponse", poll, "{\"state\":1}");
		assertEquals(d.string(R.string.getdataerror), d.toast());
	}

	@Test
	public void phoneBook2EditsAnEntry() throws Exception {
		AppDriver d = setting(AppDriver.main(), R.string.phonebook);
		assertTrue(d.texts().contains("Mum | 5550100 | Dad | 5550102 | Not set"));
		d.row("listView", 2);
		assertEquals("", d.text("editText_Name"));
		// The camera gets a folder to save the shot in.
		d.click("imageView_Avatar").dialog("Camera");
		assertTrue(new File(Environment.getExternalStorageDirectory(), "ImagePath").isDirectory());
		d.type("editText_Name", "Gran").type("editText_Phone", "5550133").click("btn_submit");
		assertEquals(d.string(R.string.commandsendsuccess), d.nextToast());
		d.until(() -> d.current() instanceof PhoneBook2 && d.texts().contains("Gran"));
		assertTrue(d.texts().contains("Dad | 5550102 | Gran | 5550133"));
		assertTrue(post("GetDeviceSetInfo", "DeviceID=101").contains("\"PHBX3\":\"3,Gran,5550133,\""));
	}

	@Test
	public void phoneBook2ResendsTheAvatarItShows() throws Exception {
		AppDriver d = AppDriver.main();
		String photo = new JSONObject(post("GetDevicePhoto", "DeviceID=102")).getJSONArray("photos").getJSONObject(0).getString("photoName");
		byte[] png = new URL("http://localhost:" + AppDriver.PORT + "/files/" + photo).openStream().readAllBytes();
		post("SendCommandByAPP", "DeviceID=101&CommandType=PHBX&Paramter=1,Mum,5550100," + PhoneBook2Edit.toHex(png));
		String before = new JSONObject(post("GetDeviceSetInfo", "DeviceID=101")).getString("PHBX1");
		setting(d, R.string.phonebook).row("listView", 0);
		ImageView avatar = d.view("imageView_Avatar");
		d.until(() -> avatar.getDrawable() != null);
		d.type("editText_Name", "Mama").click("btn_submit");
		d.until(() -> d.current() instanceof PhoneBook2);
		String entry = new JSONObject(post("GetDeviceSetInfo", "DeviceID=101")).getString("PHBX1");
		// A new file from the image the editor showed.
		assertTrue(entry, entry.matches("1,Mama,5550100,f\\d+\\.png"));
		assertFalse(entry.endsWith(before.split(",")[3]));
	}

	@Test
	public void commandRepliesAndListReplies() {
		AppDriver d = setting(AppDriver.main(), R.string.phonebook).row("listView", 0);
		replies(d, 1, 2);
		assertTrue(d.current() instanceof PhoneBook2Edit);
		StepTest.unanswered((PhoneBook2Edit) d.current(), 1, 2);
		d.back();
		ServerRequest.ResponseListener list = (ServerRequest.ResponseListener) d.current();
		// Another state refills the list from what was loaded before.
		list.onResponse("GetDeviceSetInfo", 0, "{\"state\":1}");
		assertTrue(d.settle().texts().contains("Mum | 5550100"));
		// An entry goes to the slot its own index names; one whose index names no slot is left out.
		list.onResponse("GetDeviceSetInfo", 0, "{\"state\":0,\"PHBX1\":\"5,Gran,5550155,\",\"PHBX2\":\"0,Zero,5550100,\",\"PHBX3\":\"x,Ex,5550101,\"}");
		String t = d.settle().texts();
		assertTrue(t, t.contains("Not set | Phone number  | Gran | 5550155") && !t.contains("Mum") && !t.contains("Zero") && !t.contains("Ex"));
		d.back();
		replies(d, 1, 2);
	}
}

package com.fw.abl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.abl.activity.VoiceComm;
import com.fw.gps.model.VoiceItem;
import com.fw.gps.util.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VoiceCommTest {

	/** Logs in (by account, or by watch when sn is given), agrees to the terms and opens the Home row with the label. */
	static AppDriver open(String sn, String pass, String row) {
		return (sn == null ? AppDriver.main() : PhoneBookTest.login(new AppDriver().tab(0), sn, pass)).tap(row);
	}

	static List<String> rows(AppDriver d) {
		ListView list = d.view("listview");
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			VoiceItem item = (VoiceItem) list.getAdapter().getItem(i);
			if (item != null) {
				rows.add(item.getType() + (item.isFromMe() ? "me:" : "watch:") + (item.getType().equals("1") ? item.getLength() : item.getType().equals("3") ? item.getPath() : ""));
			}
		}
		return rows;
	}

	static VoiceItem last(AppDriver d) {
		ListView list = d.view("listview");
		return (VoiceItem) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
	}

	static void touch(View v, int action) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	/** History, voice (a cancelled touch sends nothing), photo from the album, playing a voice, delete all; read back. */
	@Test
	public void watchChatVoicePhotoPlayAndDelete() throws Exception {
		AppDriver d = open("358688000000102", "watch102", "Voice chat");
		VoiceComm vc = (VoiceComm) d.current();
		assertEquals("[2watch:, 1me:4\"]", rows(d).toString());
		assertTrue(d.texts().contains("Tom"));

		File voice = new File(vc.getFilesDir(), "TestRecord/SendVoice.amr");
		touch(d.view("btn_record"), MotionEvent.ACTION_DOWN);
		touch(d.view("btn_record"), MotionEvent.ACTION_CANCEL);
		d.settle();
		assertEquals(2, rows(d).size());
		touch(d.view("btn_record"), MotionEvent.ACTION_DOWN);
		byte[] amr = "#!AMR\n\u0004\u00ff".getBytes("ISO-8859-1");
		Files.write(voice.toPath(), amr);
		touch(d.view("btn_record"), MotionEvent.ACTION_UP);
		d.settle();
		assertEquals("1me:0\"", rows(d).get(2));
		// The next poll doesn't bring the voice back.
		d.settle(5500);
		assertEquals(3, rows(d).size());
		try (InputStream in = new URL(last(d).getPath()).openStream()) {
			assertArrayEquals(amr, in.readAllBytes());
		}

		// The camera gets a folder to save the shot in.
		d.click("btn_photo").dialog("Camera");
		assertTrue(new File(Environment.getExternalStorageDirectory(), "ImagePath").isDirectory());
		d.click("btn_photo").dialog("Album");
		vc.onActivityResult(1, -1, new Intent().setData(Uri.parse("content://media/external/images/1")));
		Uri out = shadowOf(vc).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		try (FileOutputStream o = new FileOutputStream(out.getPath())) {
			red.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		vc.onActivityResult(2, -1, new Intent());
		d.settle();
		assertEquals("2me:", rows(d).get(3));
		try (InputStream in = new URL(last(d).getPath()).openStream()) {
			assertEquals(Color.RED, BitmapFactory.decodeStream(in).getPixel(39, 29));
		}

		List<DataSource> played = new ArrayList<>();
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			played.add(ds);
			return new ShadowMediaPlayer.MediaInfo(1000, 0);
		});
		AppDriver.withText(d.view("listview"), "0\"").performClick();
		d.settle();
		ListView list = d.view("listview");
		assertEquals(DataSource.toDataSource(((VoiceItem) list.getItemAtPosition(3)).getPath()), played.get(0));

		d.back().tap("Voice chat");
		assertEquals("[2watch:, 1me:4\", 1me:0\", 2me:]", rows(d).toString());
		d.click("button_del").dialog("negative");
		assertEquals(4, rows(d).size());
		d.click("button_del").dialog("positive");
		assertEquals("All records deleted", d.toast());
		assertEquals(0, rows(d).size());
		d.back().tap("Voice chat");
		assertEquals("No data", d.toast());
		assertEquals(0, rows(d).size());
	}

	/** Text (empty refused) read back; then as a model 167 watch, remote record, and the watch's answer arrives by polling. */
	@Test
	public void textRemoteRecordAndNewItems() throws Exception {
		AppDriver d = open(null, null, "Voice chat");
		assertEquals("[1watch:3\", 3me:Are you at school?, 3watch:Yes, almost there, 1me:2\"]", rows(d).toString());
		d.type("et_input", "  ").click("btn_sendq");
		assertEquals("Cannot send an empty message", d.toast());
		d.type("et_input", "Hello Lily").click("btn_sendq");
		assertEquals("3me:Hello Lily", rows(d).get(4));
		assertEquals("", d.<TextView>view("et_input").getText().toString());
		d.settle(5500);
		assertEquals(5, rows(d).size());

		Application.getDeviceList().getJSONObject(0).put("model", 167);
		d.back().tap("Voice chat");
		assertEquals("3me:Hello Lily", rows(d).get(4));
		assertEquals(View.GONE, d.view("btn_record").getVisibility());
		d.click("btn_record_command").dialog("positive");
		assertEquals("The device received the command", d.toast());
		assertNull(d.dialog());
		d.settle(5500);
		assertEquals("1watch:10\"", rows(d).get(5));
	}

	/** Lily's watch (model 166) opens with the text box; the first tap of the switch shows the record button. */
	@Test
	public void switchToVoice() {
		AppDriver d = open(null, null, "Voice chat").click("iv_switch");
		assertEquals(View.VISIBLE, d.view("btn_record").getVisibility());
		assertEquals(View.GONE, d.view("et_input").getVisibility());
	}

	/** The command replies -1..-5, GetResponse's answered/2002/error states, a failed delete, and a source-3 voice shown as text. */
	@Test
	public void repliesAndErrors() throws Exception {
		AppDriver d = open(null, null, "Voice chat");
		VoiceComm vc = (VoiceComm) d.current();
		PhoneBookTest.replies(d, 5, 6);
		vc.onResponse("GetResponse", 6, "{\"state\":0,\"isResponse\":1}");
		assertEquals("The device received the command", d.settle(50).toast());
		vc.onResponse("DelDeviceAllVoiceImg", 7, "0");
		assertEquals("Could not delete the records", d.toast());
		assertEquals(4, rows(d).size());
		vc.onResponse("GetVoiceImgList", 0, "{\"state\":0,\"maxVoiceID\":5,\"maxImgID\":0,\"arr\":[{\"ID\":\"5\",\"Path\":\"Hi\","
				+ "\"CreateTime\":\"\",\"Length\":\"1\",\"Source\":\"3\",\"Type\":\"1\"}]}");
		assertEquals("3me:Hi", rows(d).get(0));
	}

	/** An unanswered command is polled 3 times (the first GetResponse and 2 retries), then takes the timeout path. */
	@Test
	public void commandPollingStopsAfterThreePolls() throws Exception {
		AppDriver d = open(null, null, "Voice chat");
		VoiceComm vc = (VoiceComm) d.current();
		String waiting = "{\"state\":0,\"isResponse\":0}", timeout = "The device did not answer in time";
		vc.onResponse("SendCommandByAPP", 5, "99999");
		// Each "not yet" reply only schedules the next poll: the screen is not held for the 5 s.
		long start = System.currentTimeMillis();
		vc.onResponse("GetResponse", 6, waiting);
		vc.onResponse("GetResponse", 6, waiting);
		assertTrue(System.currentTimeMillis() - start < 5000);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowToast.showedToast(timeout));
		vc.onResponse("GetResponse", 6, waiting);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.showedToast(timeout));
		assertNull(d.dialog());
	}
}

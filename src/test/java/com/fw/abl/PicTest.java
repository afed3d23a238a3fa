/*
 * Robolectric tests of the device photo screen (Pic) and the full-screen image view (ImageShow),
 * run through AppDriver against the local server. openPhotos logs in as watch 102 and sends two
 * capture commands, so the server holds four photos before the list opens. photos() reads the
 * server's own list, and the tests compare the screen with it. The tests also feed replies
 * straight into Pic.onResponse and check pixel colours taken from the shown bitmaps.
 */
package com.fw.abl;

import static com.fw.abl.AppDriver.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.fw.abl.activity.ImageShow;
import com.fw.abl.activity.Pic;
import com.fw.abl.activity.VoiceComm;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PicTest {

	/**
	 * Asks the server directly, not through the app, so a test can see what the server keeps after
	 * the screen has acted.
	 */
	static JSONArray photos() throws Exception {
		return new JSONObject(post("GetDevicePhoto", "DeviceID=102")).getJSONArray("photos");
	}

	/** Opens Tom's photos from More (the first load waits for the window's focus). */
	static AppDriver openPhotos() throws Exception {
		AppDriver d = VoiceCommTest.open("358688000000102", "watch102", "More");
		// Each rcapture adds one photo; together with Tom's two, this gives the four that fill two
		// pages of three.
		post("SendCommandByAPP", "DeviceID=102&CommandType=rcapture");
		post("SendCommandByAPP", "DeviceID=102&CommandType=rcapture");
		d.click("rl_device_photo");
		// Robolectric gives no window focus on its own, so the load that waits for it only starts
		// here; settle then lets it finish.
		d.current().onWindowFocusChanged(true);
		return d.settle();
	}

	static int pixel(AppDriver d, String id) {
		// The view's drawable must be a BitmapDrawable or the cast throws; (1,1) samples one pixel
		// of the loaded picture.
		return ((BitmapDrawable) d.<ImageView>view(id).getDrawable()).getBitmap().getPixel(1, 1);
	}

	/** Four photos on two pages of three: next/previous, pick one, delete it; gone on reload and on the server. */
	@Test
	public void browseAndDeletePhotos() throws Exception {
		AppDriver d = openPhotos();
		JSONArray photos = photos();
		ViewFlipper flipper = d.view("viewFlipper");
		assertEquals(4, photos.length());
		// Four photos at three per page need two pages: three on the first and one on the second.
		assertEquals(2, flipper.getChildCount());
		assertTrue(d.texts().contains("Tom | Refresh | Delete | " + photos.getJSONObject(0).getString("createTime")));
		d.click("button_next");
		assertEquals(1, flipper.getDisplayedChild());
		d.click("button_pre");
		assertEquals(0, flipper.getDisplayedChild());

		// The thumbnail with id 2 is the third photo, matching index 2 of the server list checked
		// below.
		flipper.findViewById(2).performClick();
		d.settle();
		assertEquals(photos.getJSONObject(2).getString("createTime"), d.<TextView>view("textView_Time").getText().toString());
		assertEquals(0xFFCC6633, pixel(d, "imageView_Main"));
		// Cancelling must leave the server untouched; the count of 4 below proves it.
		d.click("button_del").dialog("negative");
		assertEquals(4, photos().length());
		d.click("button_del").dialog("positive");
		assertEquals("Deleted", d.toast());
		assertEquals(3, photos().length());
		assertFalse(photos().toString().contains("\"id\":" + photos.getJSONObject(2).getInt("id")));
		// With three photos left, one page of three holds them all.
		assertEquals(1, flipper.getChildCount());
		assertEquals(3, ((android.view.ViewGroup) flipper.getChildAt(0)).getChildCount());
	}

	/** Deleting Tom's two photos leaves no photo on screen, and Delete then asks nothing. */
	@Test
	public void deleteLastPhotos() throws Exception {
		AppDriver d = VoiceCommTest.open("358688000000102", "watch102", "More").click("rl_device_photo");
		d.current().onWindowFocusChanged(true);
		d.settle().click("button_del").dialog("positive").click("button_del").dialog("positive");
		assertEquals(0, d.<ViewFlipper>view("viewFlipper").getChildCount());
		assertEquals("", d.text("textView_Time"));
		d.click("button_del");
		assertNull(d.dialog());
	}

	/** A failed delete, a server error that keeps the photos, and no photos (2002). */
	@Test
	public void repliesAndErrors() throws Exception {
		AppDriver d = openPhotos();
		Pic pic = (Pic) d.current();
		// A delete reply of "0" counts as a failure.
		pic.onResponse("DelDevicePhoto", 100, "0");
		assertEquals("Delete failed", d.toast());
		pic.onResponse("GetDevicePhoto", 0, "{\"state\":1}");
		assertEquals("Could not get the data", d.toast());
		// The error reply keeps the two pages already shown.
		assertEquals(2, d.<ViewFlipper>view("viewFlipper").getChildCount());
		pic.onResponse("GetDevicePhoto", 0, "{\"state\":2002}");
		assertEquals("No data", d.toast());
	}

	/** A chat image row opens the picture full screen at its address; a tap closes it. */
	@Test
	public void imageShowFromChatRow() throws Exception {
		AppDriver d = VoiceCommTest.open("358688000000102", "watch102", "Voice chat");
		d.click("iv_voice_image");
		assertTrue(d.current() instanceof ImageShow);
		assertEquals("http://localhost:" + AppDriver.PORT + "/files/f1020.png", d.current().getIntent().getStringExtra("url"));
		d.settle();
		assertEquals(0xFF8899AA, pixel(d, "iv"));
		d.click("iv");
		assertTrue(d.current() instanceof VoiceComm);
	}
}

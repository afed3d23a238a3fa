package com.fw.abl;

import static com.fw.abl.TrackingTest.start;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fw.abl.activity.DeviceHistory;
import com.fw.abl.activity.DeviceHistoryViewG;
import com.fw.viditrack.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	/** Confirms the span from 2000 to the screen's own end (now) and waits for the points. */
	private static SeekBar replay(AppDriver d, String end, int points) {
		d.type("editText_start", "2000-01-01 00:00").type("editText_end", end).click("button_confirm");
		d.until(() -> d.current() instanceof DeviceHistoryViewG && ((SeekBar) d.view("seekBar_play")).getMax() == points - 1);
		return d.view("seekBar_play");
	}

	@Test
	public void playback() {
		AppDriver d = start(0).tap(R.string.History);
		String now = ((TextView) d.view("editText_end")).getText().toString();
		// Without LBS: Lily's 4 GPS and WiFi points.
		SeekBar bar = replay(d, now, 4);
		assertTrue(d.texts(), d.texts().contains("Lily WIFI\n") && d.texts().contains("Speed:0.0Km/h  Heading:Northeast\nStopped for:10 min"));
		d.click("checkBox_play");
		d.until(() -> !((CompoundButton) d.view("checkBox_play")).isChecked());
		assertEquals(3, bar.getProgress());
		assertTrue(d.texts(), d.texts().contains("Lily GPS\n") && d.texts().contains("Speed:3.0Km/h  Heading:Northeast"));
	}

	@Test
	public void historyRules() {
		AppDriver d = start(0).tap(R.string.History);
		String now = ((TextView) d.view("editText_end")).getText().toString();
		d.type("editText_start", "today").click("button_confirm");
		assertEquals("The time is not right", d.toast());
		// A span without points: the replay screen says so and closes.
		d.type("editText_start", "2020-01-01 00:00").type("editText_end", "2020-01-02 00:00").click("button_confirm");
		d.until(() -> "No data".equals(d.toast()));
		assertTrue(d.current() instanceof DeviceHistory);
		// LBS shown: 5 points; the info window's colour tells WiFi, LBS and GPS apart.
		d.click("checkBox_lbs");
		SeekBar bar = replay(d, now, 5);
		int[] colours = {R.drawable.map_popup_bg_yellow, R.drawable.map_popup_bg, R.drawable.map_popup_bg,
				R.drawable.map_popup_bg_red, R.drawable.map_popup_bg};
		for (int i = 0; i < 5; i++) {
			bar.setProgress(i);
			assertEquals(i + " " + d.texts(), colours[i], shadowOf(d.view("textcache").getBackground()).getCreatedFromResId());
		}
		// Playing from the last point starts again at the first.
		d.view("checkBox_play").performClick();
		assertEquals(0, bar.getProgress());
		assertFalse(bar.isEnabled());
	}
}

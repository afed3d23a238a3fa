/*
 * Covers the offline map manager and the nearby search, both reached from the main menu after
 * start(1). wait advances the main looper's fake clock so timed work, such as download progress or
 * a location fix, can run. The driver is then settled before its texts are read. Expected texts
 * are the screen's own strings, compared exactly.
 */
package com.fw.abl;

import static com.fw.abl.TrackingTest.start;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.abl.activity.Web;
import com.fw.viditrack.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Offline maps and nearby search: on the main menu only with the Baidu map. */
@RunWith(RobolectricTestRunner.class)
public class MapToolsTest {

	/**
	 * Runs the main looper tasks that fall due within the given number of fake seconds.
	 */
	private static void wait(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/**
	 * A text view in the first row of the local map list. Only one map is downloaded, so that row
	 * is it.
	 */
	private static TextView local(AppDriver d, int id) {
		return ((ListView) d.view("localmaplist")).getChildAt(0).findViewById(id);
	}

	@Test
	public void offlineMap() {
		AppDriver d = start(1).tap(R.string.offlinemap);
		assertTrue(d.texts(), d.texts().contains("北京市 | 8.5M | 上海市 | 7.0M"));
		// Declining the first offer leaves the local list empty. Accepting the second one starts
		// the download.
		d.row("allcitylist", 0);
		d.dialog("negative");
		d.click("localButton");
		assertEquals(0, ((ListView) d.view("localmaplist")).getCount());
		d.click("clButton").row("allcitylist", 0);
		assertTrue(d.texts(), d.texts().contains("确定要下载北京市的离线地图吗"));
		d.dialog("positive").click("localButton");
		wait(1);
		d.settle(0);
		// After one second the progress must be a nonzero multiple of ten percent. A click pauses
		// it, so ten more seconds keep the same ratio. A second click resumes it to 100%, after
		// which the start button is disabled.
		String ratio = local(d, R.id.ratio).getText().toString();
		assertTrue(d.texts(), ratio.matches("[1-9]0%") && d.texts().contains("北京市 | 最新 | " + ratio + " | 暂停"));
		local(d, R.id.start).performClick();
		wait(10);
		d.settle(0);
		assertTrue(d.texts(), d.texts().contains("北京市 | 最新 | " + ratio + " | 开始"));
		local(d, R.id.start).performClick();
		wait(10);
		d.settle(0);
		assertTrue(d.texts(), d.texts().contains("北京市 | 最新 | 100% | 更新"));
		assertFalse(local(d, R.id.start).isEnabled());
		// Removing the map empties the local list.
		local(d, R.id.remove).performClick();
		d.settle(0);
		assertEquals(0, ((ListView) d.view("localmaplist")).getCount());
	}

	@Test
	public void nearby() {
		AppDriver d = start(1).tap(R.string.Navigation);
		d.click("button_hospital");
		// Before a location fix the search only shows a toast. After the fix it opens Web with a
		// 1500 m search around the fix's coordinates.
		assertEquals("等待定位,请稍候再试", d.toast());
		d.location(22.5, 114.25);
		wait(10);
		assertEquals("定位完成", d.toast());
		d.click("button_hospital");
		assertTrue(d.current() instanceof Web);
		assertEquals("http://api.map.baidu.com/place/search?query=Hospital&location=22.5,114.25&coord_type=bd09ll&radius=1500&output=html",
				d.current().getIntent().getStringExtra("url"));
		assertEquals("Hospital", d.current().getIntent().getStringExtra("title"));
	}
}

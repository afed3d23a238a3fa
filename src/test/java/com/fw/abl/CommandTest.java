/*
 * Checks the Command screen of watch 101, opened from settings. The first test checks that a blank
 * command type is refused and stores nothing. It then checks that VOLUME with parameter 7 reaches
 * the server's settings. The second test feeds replies straight to onResponse to check the wait
 * text, the timeout after a third not-yet reply, and the 50-second timeout when no reply comes at
 * all.
 */
package com.fw.abl;

import static com.fw.abl.SettingTest.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fw.abl.activity.Command;
import com.fw.viditrack.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import trackserver.TrackingServer;

/** The Command screen: a command typed by the user, sent and followed like Setting's. */
@RunWith(RobolectricTestRunner.class)
public class CommandTest {

	@Test
	public void typedCommandReachesTheServer() throws Exception {
		AppDriver d = settings(101);
		d.click("button_send");
		assertTrue(d.current() instanceof Command);
		d.back().click("button_list");
		assertTrue(d.current() instanceof Command);
		// A single space counts as empty; the parameter 7 stays typed for the later send.
		d.type("editText_type", " ").type("editText_param", "7").click("button_send");
		assertEquals(d.string(R.string.no_empty), d.toast());
		assertNull(d.dialog());
		// Nothing was stored on the server under an empty name.
		assertFalse(SettingTest.set(101).has(""));
		d.type("editText_type", "VOLUME").click("button_send");
		assertEquals(d.string(R.string.commandsendsuccess), d.nextToast());
		assertNull(d.dialog());
		assertEquals("7", SettingTest.set(101).getString("volume"));
	}

	@Test
	public void commandRepliesPollsAndTimeouts() throws Exception {
		AppDriver d = settings(101).click("button_list");
		Command command = (Command) d.current();
		PhoneBookTest.replies(d, 1, 2);
		// While the test holds the server, the app's own polls get no answer.
		synchronized (TrackingServer.start(AppDriver.PORT)) {
			// A reply of 99999 to the send starts the wait for the device's answer.
			command.onResponse("SendCommandByAPP", 1, "99999");
			for (int i = 0; i < 2; i++) {
				command.onResponse("GetResponse", 2, SettingTest.NOT_YET);
				// settle with a time does not wait on requests, which the held server would keep
				// running for up to 20 s.
				d.settle(100);
				assertNull(d.toast());
				assertTrue(d.texts().contains(d.string(R.string.commandsendwaitresponse)));
			}
			command.onResponse("GetResponse", 2, SettingTest.NOT_YET);
			assertEquals(d.string(R.string.commandsendtimeout), d.toast());
			assertNull(d.dialog());
			// no answer at all: the wait ends after 50 s
			command.onResponse("SendCommandByAPP", 1, "99999");
			// The looper clock moves 49 s with no toast, and one second more, 50 s in all, gives
			// the timeout.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(49));
			assertNull(d.toast());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertEquals(d.string(R.string.commandsendtimeout), d.toast());
			assertNull(d.dialog());
		}
		// Run after releasing the server, so the app's held polls can finish before the test ends.
		d.settle(1000);
	}
}

package com.fw.abl;

import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowProcess;

import java.util.List;

/**
 * Starts the app from its launcher screen against the stand-in server and does the steps given in the
 * system property "steps", separated by ';': type:ID=TEXT, click:ID, tap:TEXT (a view by its text), row:ID:N, dialog:positive|negative|TEXT,
 * tab:N, back, wait:MS, location:LAT,LNG (the phone's last known location). It starts the services that the app starts.
 * After each step it prints the screen's class and visible texts and the notifications posted, and saves target/screens/NN.png.
 * Run by the README's start command; not a test (its name keeps it out of the test run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void run() throws Exception {
		AppDriver driver = new AppDriver().runServices();
		report(driver, 0, "start", true);
		String steps = System.getProperty("steps", "");
		int n = 0;
		for (String step : steps.split(";")) {
			step = step.trim();
			if (step.isEmpty()) {
				continue;
			}
			int colon = step.indexOf(':');
			String verb = colon < 0 ? step : step.substring(0, colon);
			String arg = colon < 0 ? "" : step.substring(colon + 1);
			int started = driver.started();
			if (verb.equals("type")) {
				driver.type(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
			} else if (verb.equals("click")) {
				driver.click(arg);
			} else if (verb.equals("row")) {
				driver.row(arg.substring(0, arg.lastIndexOf(':')), Integer.parseInt(arg.substring(arg.lastIndexOf(':') + 1)));
			} else if (verb.equals("dialog")) {
				driver.dialog(arg);
			} else if (verb.equals("tap")) {
				driver.tap(arg);
			} else if (verb.equals("tab")) {
				driver.tab(Integer.parseInt(arg));
			} else if (verb.equals("back")) {
				driver.back();
			} else if (verb.equals("wait")) {
				driver.settle(Long.parseLong(arg));
			} else if (verb.equals("location")) {
				driver.location(Double.parseDouble(arg.substring(0, arg.indexOf(','))), Double.parseDouble(arg.substring(arg.indexOf(',') + 1)));
			} else {
				throw new IllegalArgumentException("unknown step " + step);
			}
			if (!report(driver, ++n, step, driver.started() != started)) {
				return;
			}
		}
	}

	/**
	 * Prints the screen after the step; false when the app has no screen left (its last one finished, or it killed its
	 * process without starting a screen first). A screen started before the kill (More's Log out) is where the app goes on.
	 */
	private static boolean report(AppDriver driver, int n, String step, boolean screenStarted) throws Exception {
		String toast = driver.toast();
		List<String> notifications = driver.notifications();
		boolean killed = ShadowProcess.wasKilled(Process.myPid());
		if (driver.current() == null || killed && !screenStarted) {
			System.out.println("== " + n + " " + step + " -> no screen left: the app has ended");
			return false;
		}
		ShadowProcess.clearKilledProcesses();
		System.out.println("== " + n + " " + step + " -> " + driver.current().getClass().getSimpleName());
		System.out.println("   texts: " + driver.texts());
		if (toast != null) {
			System.out.println("   toast: " + toast);
		}
		for (String notification : notifications) {
			System.out.println("   notification: " + notification);
		}
		System.out.println("   png: " + driver.screenshot(String.format("%02d", n)));
		return true;
	}
}

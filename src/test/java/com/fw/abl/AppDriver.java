package com.fw.abl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.TabActivity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fw.abl.activity.Login;
import com.fw.abl.activity.Safety;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import trackserver.TrackingServer;

/**
 * Runs the app as a user would under Robolectric: starts the activities the app starts, finishes the ones it
 * finishes, hands results back, and lets the main looper and the background requests run between steps.
 */
public class AppDriver {
	public static final int PORT = 18080;

	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final List<Integer> requestCodes = new ArrayList<>();
	private final List<Intent> requestIntents = new ArrayList<>();
	private int toastCount;
	private boolean runServices;
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private int startId;
	private final List<Notification> notified = new ArrayList<>();
	private int started;

	/** Starts (once) and reseeds the stand-in server, then opens the launcher screen. */
	public AppDriver() {
		this(Login.class, null);
	}

	public AppDriver(Class<? extends Activity> first, Intent intent) {
		TrackingServer.start(PORT);
		TrackingServer.reset();
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		toastCount = ShadowToast.shownToastCount();
		push(first, intent, -1);
		settle();
	}

	/** The phone's media scanner, as far as a camera intent with a file to save to needs it: the file gets a content uri. */
	public static class MediaScanner extends ContentProvider {
		private long scanned;

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), ++scanned));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/** Logs in by account with the seeded account and waits for the main screen. */
	public static AppDriver login(String name, String password) {
		AppDriver driver = new AppDriver();
		driver.type("editText_UserName", name).type("editText_Password", password).click("button_login");
		driver.until(() -> !(driver.current() instanceof Login));
		return driver;
	}

	/** Logs in with the seeded account and agrees to the terms: the main screen is on top. */
	public static AppDriver main() {
		AppDriver driver = login("parent", "parent1");
		if (driver.current() instanceof Safety) {
			driver.click("btn_agree");
		}
		return driver;
	}

	@SuppressWarnings("unchecked")
	private void push(Class<? extends Activity> cls, Intent intent, int requestCode) {
		if (!stack.isEmpty()) {
			top().pause().stop();
		}
		if (intent == null) {
			intent = new Intent(RuntimeEnvironment.getApplication(), cls);
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true);
		stack.add(controller);
		started++;
		requestCodes.add(requestCode);
		requestIntents.add(intent);
	}

	private ActivityController<? extends Activity> top() {
		return stack.get(stack.size() - 1);
	}

	public Activity current() {
		return stack.isEmpty() ? null : top().get();
	}

	/** How many screens have been started so far. */
	public int started() {
		return started;
	}

	/** Runs the main looper for the given time, following the screens that the app starts and finishes. */
	public AppDriver settle(long millis) {
		return settle(millis, false);
	}

	/** Runs the main looper for a while, and on while a request to the server is under way (at most 20 s more). */
	public AppDriver settle() {
		return settle(600, true);
	}

	private AppDriver settle(long millis, boolean waitForRequests) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			follow();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			long now = System.currentTimeMillis();
			if (now >= end + 20000 || (now >= end && !(waitForRequests && requestRunning()))) {
				shadowOf(Looper.getMainLooper()).idle();
				follow();
				if (!(waitForRequests && requestRunning()) || now >= end + 20000) {
					return this;
				}
			}
		}
	}

	/** Whether a ServerRequest thread is still waiting for the server. */
	private static boolean requestRunning() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().startsWith("com.fw.gps.util.ServerRequest")) {
					return true;
				}
			}
		}
		return false;
	}

	/** From now on starts the services that the app starts and stops those it stops, as the phone does (the start command). */
	public AppDriver runServices() {
		runServices = true;
		return this;
	}

	@SuppressWarnings("unchecked")
	private void services() {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
			ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
			if (service != null) {
				service.destroy();
			}
		}
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			ServiceController<? extends Service> service = services.get(intent.getComponent().getClassName());
			if (service == null) {
				try {
					service = Robolectric.buildService((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent).create();
				} catch (ClassNotFoundException e) {
					throw new RuntimeException(e);
				}
				services.put(intent.getComponent().getClassName(), service);
			}
			service.startCommand(0, ++startId);
		}
	}

	@SuppressWarnings("unchecked")
	private void follow() {
		if (runServices) {
			services();
		}
		boolean changed = true;
		while (changed && !stack.isEmpty()) {
			changed = false;
			Activity activity = current();
			ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
			// Each start stands in both queues: the activity's (with its request code) and the application's.
			Intent plain = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (started == null && plain != null) {
				started = new ShadowActivity.IntentForResult(plain, -1);
			}
			if (started != null && started.intent.getComponent() != null) {
				try {
					Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(started.intent.getComponent().getClassName());
					push(cls, started.intent, started.requestCode);
				} catch (ClassNotFoundException e) {
					throw new RuntimeException(e);
				}
				changed = true;
			}
			for (int i = stack.size() - 1; i >= 0; i--) {
				Activity a = stack.get(i).get();
				if (a.isFinishing()) {
					boolean wasTop = i == stack.size() - 1;
					int resultCode = shadowOf(a).getResultCode();
					Intent result = shadowOf(a).getResultIntent();
					int requestCode = requestCodes.get(i);
					Intent request = requestIntents.get(i);
					ActivityController<? extends Activity> gone = stack.remove(i);
					requestCodes.remove(i);
					requestIntents.remove(i);
					if (wasTop) {
						gone.pause().stop();
					}
					gone.destroy();
					if (wasTop && !stack.isEmpty()) {
						if (requestCode >= 0) {
							shadowOf(current()).receiveResult(request, resultCode, result);
						}
						top().restart().start().resume().windowFocusChanged(true);
					}
					changed = true;
				}
			}
		}
	}

	private View find(String idName) {
		int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(idName, "id", "com.fw.viditrack");
		if (id == 0) {
			id = RuntimeEnvironment.getApplication().getResources().getIdentifier(idName, "id", "android");
		}
		Dialog dialog = dialog();
		View view = dialog != null ? dialog.findViewById(id) : null;
		if (view == null) {
			view = current().findViewById(id);
		}
		if (view == null) {
			throw new AssertionError("no view " + idName + " on " + current().getClass().getSimpleName());
		}
		return view;
	}

	public <T extends View> T view(String idName) {
		@SuppressWarnings("unchecked")
		T view = (T) find(idName);
		return view;
	}

	public AppDriver type(String idName, String text) {
		((EditText) find(idName)).setText(text);
		return this;
	}

	public AppDriver click(String idName) {
		View view = find(idName);
		if (!view.performClick() && !(view instanceof CompoundButton)) {
			throw new AssertionError(idName + " has no click action");
		}
		return settle();
	}

	/** Clicks the row at the position in the list (or grid, or spinner item) with the id. */
	public AppDriver row(String idName, int position) {
		AdapterView<?> list = (AdapterView<?>) find(idName);
		if (list instanceof Spinner) {
			// A Spinner ignores item clicks: it takes the selection.
			list.setSelection(position);
			return settle();
		}
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
		return settle();
	}

	/** The dialog that is showing, if any. */
	public Dialog dialog() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (dialogs.get(i).isShowing()) {
				return dialogs.get(i);
			}
		}
		return null;
	}

	/** Chooses a button of the dialog that is showing: positive, negative, neutral, or a button's text. */
	public AppDriver dialog(String button) {
		Dialog dialog = dialog();
		if (dialog == null) {
			throw new AssertionError("no dialog showing");
		}
		View target = null;
		if (dialog instanceof AlertDialog) {
			int which = "positive".equals(button) ? AlertDialog.BUTTON_POSITIVE : "negative".equals(button) ? AlertDialog.BUTTON_NEGATIVE
					: "neutral".equals(button) ? AlertDialog.BUTTON_NEUTRAL : 0;
			target = which != 0 ? ((AlertDialog) dialog).getButton(which) : null;
		}
		if (target == null) {
			target = withText(dialog.getWindow().getDecorView(), button, true);
		}
		if (target == null) {
			throw new AssertionError("no button " + button + " in the dialog");
		}
		target.performClick();
		return settle();
	}

	/** The first TextView under root with the text, a shown one if any (list rows built off the screen are never shown). */
	public static View withText(View root, String text) {
		View found = withText(root, text, true);
		return found != null ? found : withText(root, text, false);
	}

	private static View withText(View view, String text, boolean shown) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && (!shown || view.isShown())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = withText(((ViewGroup) view).getChildAt(i), text, shown);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Clicks the text on the screen (e.g. a main menu cell, which has no id, on either page). */
	public AppDriver tap(String text) {
		View view = withText(current().getWindow().getDecorView(), text);
		if (view == null) {
			throw new AssertionError("no text " + text + " on " + current().getClass().getSimpleName());
		}
		view.performClick();
		return settle();
	}

	public AppDriver tap(int res) {
		return tap(string(res));
	}

	public String string(int res) {
		return current().getString(res);
	}

	/** The text of the TextView with the id. */
	public String text(String idName) {
		return ((TextView) find(idName)).getText().toString();
	}

	/** Chooses a tab of the TabActivity on top (Robolectric keeps its tabs off the screen). */
	public AppDriver tab(int index) {
		((TabActivity) current()).getTabHost().setCurrentTab(index);
		return settle();
	}

	public AppDriver back() {
		Dialog dialog = dialog();
		if (dialog != null) {
			dialog.onBackPressed();
		} else {
			current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		}
		return settle();
	}

	/** The toast shown since the last call, or null. */
	public String toast() {
		if (ShadowToast.shownToastCount() != toastCount) {
			toastCount = ShadowToast.shownToastCount();
			return ShadowToast.getTextOfLatestToast();
		}
		return null;
	}

	/** The title and text ("title: text") of each alert notification posted since the last call. */
	public List<String> notifications() {
		List<String> posted = new ArrayList<>();
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(manager).getAllNotifications()) {
			// The service's own foreground notification has neither title nor text.
			if (!notified.contains(n) && n.extras.containsKey(Notification.EXTRA_TITLE)) {
				notified.add(n);
				posted.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
			}
		}
		return posted;
	}

	/** Gives the phone a last known location (from GPS, the provider that Robolectric enables). */
	public AppDriver location(double lat, double lng) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		return settle();
	}

	/** Waits for the next toast (see until). */
	public String nextToast() {
		String[] text = new String[1];
		until(() -> (text[0] = toast()) != null);
		return text[0];
	}

	/** Settles until the condition holds; fails after some 20 s (the host may be slow). */
	public AppDriver until(BooleanSupplier condition) {
		for (int i = 0; !condition.getAsBoolean(); i++) {
			if (i >= 80) {
				throw new AssertionError("timed out on " + texts());
			}
			settle(250);
		}
		return this;
	}

	/** The reply of the stand-in server to a plain POST. */
	public static String post(String method, String form) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + PORT + "/" + method).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The visible texts of the screen and of the dialog showing. */
	public String texts() {
		StringBuilder builder = new StringBuilder();
		collect(current().getWindow().getDecorView(), builder);
		Dialog dialog = dialog();
		if (dialog != null) {
			builder.append("[dialog]");
			collect(dialog.getWindow().getDecorView(), builder);
		}
		return builder.toString();
	}

	private void collect(View view, StringBuilder builder) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			builder.append(((TextView) view).getText()).append(" | ");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), builder);
			}
		}
	}

	/** Saves a PNG of the screen (and of the dialog showing) under target/screens/. */
	public File screenshot(String name) throws Exception {
		View decor = current().getWindow().getDecorView();
		Dialog dialog = dialog();
		if (dialog != null) {
			decor = dialog.getWindow().getDecorView();
		}
		Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}

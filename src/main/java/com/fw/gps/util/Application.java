package com.fw.gps.util;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * The application object: keeps the account's device list from GetDeviceList and the open
 * screens, so that exit() can finish them all.
 */
public class Application extends android.app.Application {
	private static Application instance;
	private JSONArray deviceList = new JSONArray();
	private List<Activity> activities = new ArrayList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static Application getInstance() {
		return instance;
	}

	public Context getContext() {
		return getApplicationContext();
	}

	/**
	 * Keeps the "arr" of a GetDeviceList reply; text is the whole reply it came from.
	 */
	public void storeDevices(JSONArray devices, String text) {
		deviceList = devices;
	}

	public static JSONArray getDeviceList() {
		return instance.deviceList;
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	public void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	/**
	 * Finishes every open screen.
	 */
	public void exit() {
		for (Activity activity : new ArrayList<Activity>(activities)) {
			activity.finish();
		}
		activities.clear();
	}
}

package com.fw.gps.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's saved settings (SharedPreferences "settings"): the login, the selected device, the
 * map type and the flags the server sends at login.
 */
public class AppSettings {
	/** Sent as LoginAPP with every login. */
	public static final int LOGIN_APP = 1;

	private SharedPreferences preferences;

	private AppSettings(Context context) {
		preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	public static AppSettings getInstance(Context context) {
		return new AppSettings(context);
	}

	private void putInt(String key, int value) {
		preferences.edit().putInt(key, value).commit();
	}

	private void putString(String key, String value) {
		preferences.edit().putString(key, value).commit();
	}

	private void putBoolean(String key, boolean value) {
		preferences.edit().putBoolean(key, value).commit();
	}

	/** 0 account (user name), 1 device (plate). */
	public int getLoginType() {
		return preferences.getInt("loginType", 0);
	}

	public void setLoginType(int loginType) {
		putInt("loginType", loginType);
	}

	public boolean isRemember() {
		return preferences.getBoolean("remember", false);
	}

	public void setRemember(boolean remember) {
		putBoolean("remember", remember);
	}

	public String getUserName() {
		return preferences.getString("userName", "");
	}

	public void setUserName(String userName) {
		putString("userName", userName);
	}

	public String getPassword() {
		return preferences.getString("password", "");
	}

	public void setPassword(String password) {
		putString("password", password);
	}

	public int getUserId() {
		return preferences.getInt("userId", 0);
	}

	public void setUserId(int userId) {
		putInt("userId", userId);
	}

	public String getTimeZone() {
		return preferences.getString("timeZone", "");
	}

	public void setTimeZone(String timeZone) {
		putString("timeZone", timeZone);
	}

	/** 0 not chosen yet, 1 Google, 2 Baidu. */
	public int getMapType() {
		return preferences.getInt("mapType", 0);
	}

	public void setMapType(int mapType) {
		putInt("mapType", mapType);
	}

	public int getIconStyle() {
		return preferences.getInt("iconStyle", 0);
	}

	/** The selected device; 0 when none. */
	public int getDeviceId() {
		return preferences.getInt("deviceId", 0);
	}

	public void setDeviceId(int deviceId) {
		putInt("deviceId", deviceId);
	}

	public String getDeviceName() {
		return preferences.getString("deviceName", "");
	}

	public void setDeviceName(String deviceName) {
		putString("deviceName", deviceName);
	}

	public int getDeviceModel() {
		return preferences.getInt("deviceModel", 0);
	}

	public void setDeviceModel(int deviceModel) {
		putInt("deviceModel", deviceModel);
	}

	public void setSendCommand(String sendCommand) {
		putString("sendCommand", sendCommand);
	}

	public void setShowDw(String showDw) {
		putString("showDw", showDw);
	}

	public void setAlarmOne(boolean alarm) {
		putBoolean("alarmOne", alarm);
	}

	public void setAlarmTwo(boolean alarm) {
		putBoolean("alarmTwo", alarm);
	}

	public void setAlarmThree(boolean alarm) {
		putBoolean("alarmThree", alarm);
	}

	/**
	 * Four "0"/"1" flags from the login's warnStr, "1" where a kind of warning is turned off; sent
	 * back as GetDeviceStatus's FilterWarn.
	 */
	public void setFilterWarn(String flags) {
		putString("displayFlags", flags);
	}

	public String getFilterWarn() {
		return preferences.getString("displayFlags", "");
	}

	/** The session key (key2018) of the last login. */
	public String getKey() {
		return preferences.getString("key", "");
	}

	public void setKey(String key) {
		putString("key", key);
	}

	/** Whether the safety (terms) page comes after login: true until the user agrees. */
	public boolean isShowSafety() {
		return preferences.getBoolean("showSafety", true);
	}

	public void setShowSafety(boolean showSafety) {
		putBoolean("showSafety", showSafety);
	}

	/** The safety page's address (the login's txturl); null before the first login. */
	public String getSafetyUrl() {
		return preferences.getString("safetyUrl", null);
	}

	public void setSafetyUrl(String safetyUrl) {
		putString("safetyUrl", safetyUrl);
	}

	/** The instructions page's address (GetDeviceStatus url). */
	public String getInstructionsUrl() {
		return preferences.getString("instructionsUrl", "");
	}

	public void setInstructionsUrl(String instructionsUrl) {
		putString("instructionsUrl", instructionsUrl);
	}

	/** The device whose chat is open now (no alert for it); 0 when none. */
	public int getActiveVoiceDeviceId() {
		return preferences.getInt("activeVoiceDeviceId", 0);
	}

	public void setActiveVoiceDeviceId(int deviceId) {
		putInt("activeVoiceDeviceId", deviceId);
	}

	/** Whether the Alert service asks for new warnings and voices. */
	public boolean isAlertEnabled() {
		return preferences.getBoolean("alertEnabled", true);
	}

	public void setAlertEnabled(boolean alertEnabled) {
		putBoolean("alertEnabled", alertEnabled);
	}

	public String getMonitorNumber() {
		return preferences.getString("monitorNumber", "");
	}

	public void setMonitorNumber(String monitorNumber) {
		putString("monitorNumber", monitorNumber);
	}

	public String getCallCenterNumber() {
		return preferences.getString("callCenterNumber", "");
	}

	public void setCallCenterNumber(String callCenterNumber) {
		putString("callCenterNumber", callCenterNumber);
	}
}

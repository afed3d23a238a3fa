package com.fw.gps.model;

/**
 * One position of a device, as the tracking and history screens read it from the server.
 */
public class DeviceInfo {
	public int deviceId;
	public String name;
	public String positionTime;
	public double latitude;
	public double longitude;
	/** Heading in degrees, as the server sends it. */
	public String course;
	public double speed;
	public boolean stopped;
	/** 0 LBS, 1 GPS, 2 WIFI. */
	public int locationMode;
	/** 0 not enabled, 1 moving, 2 stationary, 3 offline, 4 arrears. */
	public int status;
	public String statusText;
	/** Parking time in minutes. */
	public String stopMinutes;
}

// Stand-in for the Baidu location SDK class com.baidu.location.LocationClientOption.
package com.baidu.location;

public class LocationClientOption {
	boolean openGps;
	String coorType;
	int scanSpan;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	/** Kept only; fixes are reported in the coordinates the system gives. */
	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	/** Milliseconds between reports; 0 reports once. */
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}
}

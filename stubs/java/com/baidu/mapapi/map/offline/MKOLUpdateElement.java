// Stand-in for the Baidu map SDK class com.baidu.mapapi.map.offline.MKOLUpdateElement: a city map on this device.
package com.baidu.mapapi.map.offline;

public class MKOLUpdateElement {
	public int cityID;
	public String cityName;
	/** percent downloaded */
	public int ratio;
	/** a newer map is there to download (never, in this stand-in) */
	public boolean update;
	/** 1 downloading, 3 paused, 4 finished */
	public int status;
}

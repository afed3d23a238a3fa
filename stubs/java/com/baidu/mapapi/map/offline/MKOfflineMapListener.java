// Stand-in for the Baidu map SDK interface com.baidu.mapapi.map.offline.MKOfflineMapListener.
package com.baidu.mapapi.map.offline;

public interface MKOfflineMapListener {
	/** type 0: a download moved on, state = its city id; type 6: maps added, state = how many. */
	void onGetOfflineMapState(int type, int state);
}

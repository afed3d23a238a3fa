// Stand-in for the Baidu map SDK class com.baidu.mapapi.map.MapStatusUpdate: a change that BaiduMap.setMapStatus applies.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatusUpdate {
	/** null keeps the centre, NaN keeps the zoom. */
	final LatLng target;
	final float zoom;

	MapStatusUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}

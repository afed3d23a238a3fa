// Stand-in for the Baidu map SDK class com.baidu.mapapi.utils.DistanceUtil.
package com.baidu.mapapi.utils;

import com.baidu.mapapi.model.LatLng;

public class DistanceUtil {
	/** Great-circle distance in metres (haversine formula, mean earth radius). */
	public static double getDistance(LatLng a, LatLng b) {
		double dLat = Math.toRadians(b.latitude - a.latitude);
		double dLng = Math.toRadians(b.longitude - a.longitude);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(a.latitude)) * Math.cos(Math.toRadians(b.latitude)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * 6371000.0 * Math.asin(Math.sqrt(h));
	}
}

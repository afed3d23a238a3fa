// Stand-in for the Baidu map SDK class com.baidu.mapapi.map.MapStatusUpdateFactory.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public class MapStatusUpdateFactory {
	public static MapStatusUpdate newMapStatus(MapStatus status) {
		return new MapStatusUpdate(status.target, status.zoom);
	}

	public static MapStatusUpdate zoomTo(float zoom) {
		return new MapStatusUpdate(null, zoom);
	}

	/** Centres the map on the bounds, keeping the zoom. */
	public static MapStatusUpdate newLatLngBounds(LatLngBounds bounds) {
		if (bounds.northeast == null)
			return new MapStatusUpdate(null, Float.NaN);
		return new MapStatusUpdate(new LatLng((bounds.northeast.latitude + bounds.southwest.latitude) / 2,
				(bounds.northeast.longitude + bounds.southwest.longitude) / 2), Float.NaN);
	}
}

// Stand-in for the Google Maps class com.google.android.gms.maps.CameraUpdate: a camera move that GoogleMap.moveCamera applies.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdate {
	final LatLng target;
	/** NaN keeps the zoom */
	final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}

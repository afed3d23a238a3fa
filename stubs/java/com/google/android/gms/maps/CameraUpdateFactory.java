// Stand-in for the Google Maps class com.google.android.gms.maps.CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Works before any map is ready, unlike Google Maps, whose factory throws until maps are
 * initialised.
 */
public class CameraUpdateFactory {
	public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
		return new CameraUpdate(target, zoom);
	}

	public static CameraUpdate newLatLng(LatLng target) {
		return new CameraUpdate(target, Float.NaN);
	}
}

// Stand-in for the Google Maps class com.google.android.gms.maps.model.BitmapDescriptorFactory.
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {
	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}

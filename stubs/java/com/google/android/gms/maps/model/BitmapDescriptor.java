// Stand-in for the Google Maps class com.google.android.gms.maps.model.BitmapDescriptor: a marker image (a resource id).
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}

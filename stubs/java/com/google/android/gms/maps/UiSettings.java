// Stand-in for the Google Maps class com.google.android.gms.maps.UiSettings: kept flags (this map draws no buttons).
package com.google.android.gms.maps;

public class UiSettings {
	boolean myLocationButtonEnabled = true;
	boolean zoomControlsEnabled = true;

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}
}

// Stand-in for the Google Maps class com.google.android.gms.maps.model.Marker: a point on a GoogleMap.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public class Marker {
	private final GoogleMap map;
	final LatLng position;
	final String title;
	final BitmapDescriptor icon;
	/**
	 * Starts null here, whatever the options hold; a Google Maps marker starts with the snippet
	 * from its MarkerOptions.
	 */
	private String snippet;

	public Marker(GoogleMap map, MarkerOptions options) {
		this.map = map;
		position = options.position;
		title = options.title;
		icon = options.icon;
	}

	public String getTitle() {
		return title;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public String getSnippet() {
		return snippet;
	}

	public void showInfoWindow() {
		map.showInfoWindow(this);
	}
}

// Stand-in for the Google Maps class com.google.android.gms.maps.model.PolylineOptions.
package com.google.android.gms.maps.model;

import android.graphics.Color;

import java.util.ArrayList;

public class PolylineOptions {
	final ArrayList<LatLng> points = new ArrayList<LatLng>();
	int color = Color.BLACK;
	float width = 10;

	public PolylineOptions add(LatLng point) {
		points.add(point);
		return this;
	}

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

	public PolylineOptions width(float width) {
		this.width = width;
		return this;
	}
}

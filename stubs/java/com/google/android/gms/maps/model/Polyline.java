// Stand-in for the Google Maps class com.google.android.gms.maps.model.Polyline: a line on a GoogleMap.
package com.google.android.gms.maps.model;

import java.util.List;

public class Polyline {
	private final List<Polyline> owner;
	final PolylineOptions options;

	/** owner: the map's list of polylines, which remove() leaves */
	public Polyline(List<Polyline> owner, PolylineOptions options) {
		this.owner = owner;
		this.options = options;
	}

	public void remove() {
		owner.remove(this);
	}
}

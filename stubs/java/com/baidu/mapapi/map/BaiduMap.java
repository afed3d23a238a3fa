// Stand-in for the Baidu map SDK class com.baidu.mapapi.map.BaiduMap: keeps the map's status, type,
// my location and overlays, and has its MapView show them.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;

public class BaiduMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	final MapView view;
	final ArrayList<Overlay> overlays = new ArrayList<Overlay>();
	private MapStatus status = new MapStatus(new LatLng(39.915, 116.404), 12f);
	int mapType;
	boolean myLocationEnabled;
	MyLocationData myLocationData;

	BaiduMap(MapView view) {
		this.view = view;
	}

	public void setMapStatus(MapStatusUpdate update) {
		float zoom = Float.isNaN(update.zoom) ? status.zoom : Math.max(getMinZoomLevel(), Math.min(getMaxZoomLevel(), update.zoom));
		status = new MapStatus(update.target != null ? update.target : status.target, zoom);
		view.requestLayout();
		view.invalidate();
	}

	public MapStatus getMapStatus() {
		return status;
	}

	public float getMaxZoomLevel() {
		return 21f;
	}

	public float getMinZoomLevel() {
		return 3f;
	}

	public void setMapType(int mapType) {
		this.mapType = mapType;
		// Only the view's background colour changes here; the Baidu SDK switches the map tiles
		// between normal and satellite imagery.
		view.setBackgroundColor(mapType == MAP_TYPE_SATELLITE ? 0xff2f4f2f : 0xfff2efe9);
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		view.invalidate();
	}

	public void setMyLocationData(MyLocationData data) {
		myLocationData = data;
		view.invalidate();
	}

	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = new Overlay(this, options);
		overlays.add(overlay);
		view.invalidate();
		return overlay;
	}
}

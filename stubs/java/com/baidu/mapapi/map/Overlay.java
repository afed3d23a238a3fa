// Stand-in for the Baidu map SDK class com.baidu.mapapi.map.Overlay: one thing drawn on a BaiduMap.
package com.baidu.mapapi.map;

public class Overlay {
	private final BaiduMap map;
	final OverlayOptions options;

	Overlay(BaiduMap map, OverlayOptions options) {
		this.map = map;
		this.options = options;
	}

	public void remove() {
		map.overlays.remove(this);
		map.view.invalidate();
	}
}

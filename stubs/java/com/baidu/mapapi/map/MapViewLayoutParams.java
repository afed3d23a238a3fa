// Stand-in for the Baidu map SDK class com.baidu.mapapi.map.MapViewLayoutParams: where MapView places a child view.
package com.baidu.mapapi.map;

import android.view.ViewGroup;

import com.baidu.mapapi.model.LatLng;

public class MapViewLayoutParams extends ViewGroup.LayoutParams {
	public enum ELayoutMode {
		/**
		 * Only mapMode exists here; the Baidu SDK also has absoluteMode, which places a child at a
		 * screen point.
		 */
		mapMode
	}

	final LatLng position;
	final int alignX, alignY, yOffset;
	final ELayoutMode layoutMode;

	MapViewLayoutParams(Builder b) {
		super(WRAP_CONTENT, WRAP_CONTENT);
		position = b.position;
		alignX = b.alignX;
		alignY = b.alignY;
		yOffset = b.yOffset;
		layoutMode = b.layoutMode;
	}

	public static class Builder {
		private LatLng position;
		private int alignX, alignY, yOffset;
		private ELayoutMode layoutMode = ELayoutMode.mapMode;

		public Builder position(LatLng position) {
			this.position = position;
			return this;
		}

		public Builder align(int alignX, int alignY) {
			this.alignX = alignX;
			this.alignY = alignY;
			return this;
		}

		public Builder layoutMode(ELayoutMode layoutMode) {
			this.layoutMode = layoutMode;
			return this;
		}

		public Builder yOffset(int yOffset) {
			this.yOffset = yOffset;
			return this;
		}

		public MapViewLayoutParams build() {
			return new MapViewLayoutParams(this);
		}
	}
}

// Stand-in for the Baidu map SDK class com.baidu.mapapi.map.OverlayOptions: what BaiduMap.addOverlay takes.
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Paint;

public abstract class OverlayOptions {
	abstract void draw(Canvas canvas, MapView view, Paint paint);
}

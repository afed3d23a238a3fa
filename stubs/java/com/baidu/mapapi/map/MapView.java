// Stand-in for the Baidu map SDK class com.baidu.mapapi.map.MapView: a ViewGroup that places the views
// added with MapViewLayoutParams at their points and draws the map's overlays, my location and a scale (no tiles).
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.mapapi.model.LatLng;

public class MapView extends ViewGroup {
	private final BaiduMap map = new BaiduMap(this);
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	boolean scaleControl = true;
	boolean zoomControls = true;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		map.setMapType(BaiduMap.MAP_TYPE_NORMAL);
	}

	public BaiduMap getMap() {
		return map;
	}

	public void showScaleControl(boolean show) {
		scaleControl = show;
		invalidate();
	}

	/** Kept only: this map draws no zoom buttons. */
	public void showZoomControls(boolean show) {
		zoomControls = show;
	}

	/** Nothing runs in the background to pause or resume. */
	public void onPause() {
	}

	public void onResume() {
	}

	public void onDestroy() {
		removeAllViews();
		map.overlays.clear();
	}

	/** Screen position of a point: Web Mercator, the map status target at the middle of the view. */
	PointF toScreen(LatLng p) {
		MapStatus s = map.getMapStatus();
		double world = 256 * getResources().getDisplayMetrics().density * Math.pow(2, s.zoom);
		return new PointF((float) (getWidth() / 2 + (x(p) - x(s.target)) * world),
				(float) (getHeight() / 2 + (y(p) - y(s.target)) * world));
	}

	private static double x(LatLng p) {
		return p.longitude / 360;
	}

	private static double y(LatLng p) {
		return -Math.log(Math.tan(Math.PI / 4 + Math.toRadians(p.latitude) / 2)) / (2 * Math.PI);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight(), x = 0, y = 0;
			if (child.getLayoutParams() instanceof MapViewLayoutParams && ((MapViewLayoutParams) child.getLayoutParams()).position != null) {
				MapViewLayoutParams lp = (MapViewLayoutParams) child.getLayoutParams();
				PointF p = toScreen(lp.position);
				// align x 4: centred on the point; align y 16: bottom edge on the point, 32: centred on it
				x = (int) p.x - (lp.alignX == 4 ? w / 2 : 0);
				y = (int) p.y + lp.yOffset - (lp.alignY == 16 ? h : lp.alignY == 32 ? h / 2 : 0);
			}
			child.layout(x, y, x + w, y + h);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float d = getResources().getDisplayMetrics().density;
		for (Overlay o : map.overlays) {
			o.options.draw(canvas, this, paint);
		}
		paint.setStyle(Paint.Style.FILL);
		if (map.myLocationEnabled && map.myLocationData != null) {
			PointF p = toScreen(new LatLng(map.myLocationData.latitude, map.myLocationData.longitude));
			paint.setColor(Color.BLUE);
			canvas.drawCircle(p.x, p.y, 6 * d, paint);
		}
		if (scaleControl) {
			// metres on 100 dp at the target's latitude
			MapStatus s = map.getMapStatus();
			double metres = 100 * 40075016.686 * Math.cos(Math.toRadians(s.target.latitude)) / (256 * Math.pow(2, s.zoom));
			paint.setColor(Color.BLACK);
			paint.setTextSize(12 * d);
			canvas.drawText(metres >= 1000 ? (int) (metres / 1000) + " km" : (int) metres + " m", 10 * d, getHeight() - 10 * d, paint);
		}
	}
}

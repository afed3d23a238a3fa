/*
 * Each draw rebuilds one reused Path as a circle centred in the view, with a radius of half the
 * shorter side. It clips the canvas to that circle and then lets ImageView draw, which cuts off
 * anything outside. Example: a 200x120 view gets a circle of radius 60 at (100, 60).
 */
package com.fw.gps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its picture clipped to a circle.
 */
public class XCRoundImageView extends ImageView {

	private Path clipPath = new Path();

	public XCRoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The bitmap shown now, unclipped.
	 */
	public Bitmap getBitmap() {
		// Works only when the drawable is a BitmapDrawable; any other drawable makes the cast
		// fail.
		return ((BitmapDrawable) getDrawable()).getBitmap();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		clipPath.reset();
		clipPath.addCircle(getWidth() / 2f, getHeight() / 2f,
				Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
	}
}

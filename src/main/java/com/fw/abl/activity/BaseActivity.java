package com.fw.abl.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.fw.gps.util.Application;

/**
 * Superclass of the screens. It sets no content, so a subclass may still call requestWindowFeature
 * after super.onCreate. Each screen is kept in Application's list until it is destroyed, so that
 * Application.exit() can finish them all.
 */
public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((Application) getApplication()).addActivity(this);
	}

	@Override
	protected void onDestroy() {
		((Application) getApplication()).removeActivity(this);
		super.onDestroy();
	}

	/**
	 * Whether a touch falls outside the focused EditText, the case in which a screen hides the
	 * keyboard. Without a focused EditText it is false.
	 */
	public boolean isTouchOutside(View v, MotionEvent ev) {
		if (v != null && (v instanceof EditText)) {
			int[] location = { 0, 0 };
			v.getLocationInWindow(location);
			int left = location[0];
			int top = location[1];
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
			return !(ev.getX() > left && ev.getX() < right && ev.getY() > top && ev.getY() < bottom);
		}
		return false;
	}
}

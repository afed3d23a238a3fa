package com.fw.abl.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.fw.gps.util.Application;

/**
 * Superclass of the screens that hold support fragments, kept in Application's list like
 * BaseActivity.
 */
public class BaseFragmentActivity extends FragmentActivity {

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
}

package com.fw.abl.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.fw.gps.util.AppSettings;
import com.fw.viditrack.R;

/**
 * The main screen after login (Baidu map type): Home's menu, plus buttons over the right end of
 * its title bar that open More and, for an account login, UserInfo.
 */
public class WMain extends Home {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View bar = this.getLayoutInflater().inflate(R.layout.wmain_title, null);
		this.addContentView(bar, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));

		bar.findViewById(R.id.button_more).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						startActivity(new Intent(WMain.this, More.class));
					}
				});

		// Only an account login (type 0) has user details to show.
		if (AppSettings.getInstance(this).getLoginType() == 0) {
			bar.findViewById(R.id.button_userinfo).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							startActivity(new Intent(WMain.this, UserInfo.class));
						}
					});
		} else {
			bar.findViewById(R.id.button_userinfo).setVisibility(View.GONE);
		}
	}
}

package com.fw.abl.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.fw.gps.util.AppSettings;
import com.fw.viditrack.R;

/**
 * The main screen after login (Baidu map type): Home's menu, plus buttons at the right end of its
 * title bar that open More and, for an account login, UserInfo.
 */
public class WMain extends Home {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.getLayoutInflater().inflate(R.layout.wmain_title, (ViewGroup) titleText.getParent());

		findViewById(R.id.button_more).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						startActivity(new Intent(WMain.this, More.class));
					}
				});

		// Only an account login (type 0) has user details to show.
		if (AppSettings.getInstance(this).getLoginType() == 0) {
			findViewById(R.id.button_userinfo).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							startActivity(new Intent(WMain.this, UserInfo.class));
						}
					});
		} else {
			findViewById(R.id.button_userinfo).setVisibility(View.GONE);
		}
	}
}

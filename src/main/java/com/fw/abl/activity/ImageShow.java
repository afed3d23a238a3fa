/*
 * Shows one image loaded from the "url" extra of the launching intent, passing R.drawable.main_pic
 * to the loader with it, and closes when the back button or the image itself is tapped.
 */
package com.fw.abl.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.fw.gps.util.ImageLoader;
import com.fw.viditrack.R;

public class ImageShow extends BaseActivity {
	
	private ImageView photoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.image_show);

		this.findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		photoView = (ImageView)this.findViewById(R.id.iv);
		
		// The url is null when the launching intent has no "url" extra. It is passed to the loader
		// as it is.
		ImageLoader.getInstance(this).loadImage(photoView, getIntent().getStringExtra("url"), R.drawable.main_pic);

		photoView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}
}

package com.fw.abl.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.a.a.b.d_2;
import com.fw.gps.util.ImageLoadListener;
import com.fw.viditrack.R;

/**
 * Shows the image named by the "url" extra. Tapping the picture or the back button closes the
 * screen.
 */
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
		
		d_2.a().a(getIntent().getStringExtra("url"), photoView, new ImageLoadListener());

		photoView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}
}

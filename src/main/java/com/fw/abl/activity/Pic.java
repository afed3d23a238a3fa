/*
 * Shows the photos stored for the selected device: a large main image above a ViewFlipper of
 * thumbnail pages, three thumbnails per page. requestPhotos asks GetDevicePhoto for the list,
 * onResponse keeps the base URLs and JSON array, and buildGallery rebuilds the pages with the
 * first photo selected. Tapping a thumbnail loads its full image and creation time; the buttons or
 * a horizontal fling of over 100 pixels turn pages. Delete sends DelDevicePhoto for the selected
 * photo and reloads the list on success. The device is read from AppSettings on window focus while
 * none is loaded yet, and rechecked on each resume.
 */
package com.fw.abl.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.fw.gps.util.AppSettings;
import com.fw.gps.util.ImageLoader;
import com.fw.gps.util.ServerRequest;
import com.fw.viditrack.R;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Pic extends BaseActivity implements OnGestureListener,
		OnTouchListener, ServerRequest.ResponseListener {

	private ImageView mainImage;
	private ViewFlipper flipper;
	private ImageButton prevButton, nextButton;
	private Button deleteButton;
	TextView titleView;
	private ImageLoader imageLoader;
	/**
	 * Entry i is the thumbnail for photos entry i, and its view id is also i.
	 */
	private ImageView[] thumbnails;
	private JSONArray photos;
	private String imageUrl, thumbUrl;
	/**
	 * 0 means no list has been loaded yet.
	 */
	private int deviceId = 0;
	private int selectedIndex;
	DisplayMetrics displayMetrics;
	/**
	 * Only the X values decide between a tap and a swipe in onTouch.
	 */
	private float downX, downY, upX, upY;
	private GestureDetector gestureDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.pic);

		mainImage = (ImageView) findViewById(R.id.imageView_Main);

		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// The main image keeps a 4:3 shape, so a 1080-pixel-wide screen gives 1080 / 4 * 3 = 810
		// pixels of height.
		LinearLayout.LayoutParams mainImageParams = new LinearLayout.LayoutParams(
				displayMetrics.widthPixels,
				(displayMetrics.widthPixels / 4) * 3);
		mainImageParams.gravity = Gravity.CENTER_HORIZONTAL;

		mainImage.setLayoutParams(mainImageParams);

		titleView = (TextView) findViewById(R.id.textView_Title);

		flipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		// The activity is its own gesture listener, so flings arrive in onFling.
		gestureDetector = new GestureDetector(this);

		imageLoader = ImageLoader.getInstance(this);

		findViewById(R.id.button_back)
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						Pic.this.finish();
					}
				});
		findViewById(R.id.button_refresh)
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						requestPhotos();
					}
				});

		deleteButton = (Button) findViewById(R.id.button_del);

		prevButton = (ImageButton) findViewById(R.id.button_pre);
		prevButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				flipper.setInAnimation(AnimationUtils.loadAnimation(Pic.this,
						R.anim.push_right_in));
				flipper.setOutAnimation(AnimationUtils.loadAnimation(Pic.this,
						R.anim.push_right_out));
				flipper.showPrevious();
			}
		});

		nextButton = (ImageButton) findViewById(R.id.button_next);
		nextButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				flipper.setInAnimation(AnimationUtils.loadAnimation(Pic.this,
						R.anim.push_left_in));
				flipper.setOutAnimation(AnimationUtils.loadAnimation(Pic.this,
						R.anim.push_left_out));
				flipper.showNext();
			}
		});

		deleteButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Nothing is deleted when the list is empty or the selection lies past its end.
				if (photos == null || photos.length() <= 0) {
					return;
				}

				if (selectedIndex >= photos.length()) {
					return;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(Pic.this);
				builder.setMessage(R.string.sure_to_delete);
				builder.setTitle(R.string.notice);

				builder.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								try {
									JSONObject jsonObject = photos
											.getJSONObject(selectedIndex);

									// Code 100 marks the delete reply in onResponse, while
									// the list request uses code 0.
									ServerRequest req = new ServerRequest(Pic.this, 100, true,
											"DelDevicePhoto");

									HashMap<String, Object> paraMap = new HashMap<String, Object>();

									paraMap.put("PhotoID", jsonObject.getString("id"));

									req.setResponseListener(Pic.this);
									req.execute(paraMap);

								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});

				builder.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						});

				Dialog dialog = builder.create();
				dialog.show();
			}
		});
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// The first load happens on window focus, by which time the flipper has been laid out and
		// buildGallery gets a non-zero width; onResume skips while deviceId is 0, so this load is
		// not repeated.
		if (deviceId == 0) {
			if (deviceId != AppSettings.getInstance(this).getDeviceId()) {
				deviceId = AppSettings.getInstance(this).getDeviceId();

				titleView.setText(AppSettings.getInstance(this).getDeviceName());

				requestPhotos();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reloads only when another screen has switched the device since the last load.
		if (deviceId != 0 && deviceId != AppSettings.getInstance(this).getDeviceId()) {
			deviceId = AppSettings.getInstance(this).getDeviceId();

			titleView.setText(AppSettings.getInstance(this).getDeviceName());

			requestPhotos();
		}
	}

	private void requestPhotos() {
		// The placeholder is shown until the new list arrives.
		mainImage.setImageResource(R.drawable.main_pic);
		ServerRequest req = new ServerRequest(this, 0, true,
				"GetDevicePhoto", true);

		HashMap<String, Object> paraMap = new HashMap<String, Object>();

		paraMap.put("DeviceID", AppSettings.getInstance(this).getDeviceId());
		paraMap.put("TimeZones", AppSettings.getInstance(this).getTimeZone());

		req.setResponseListener(this);
		req.execute(paraMap);
	}

	@Override
	public void onResponse(String method, int code, String response) {
		try {
			if (code == 0) {// 请求照片
				JSONObject json = new JSONObject(response);
				int state = json.getInt("state");

				if (state == 0) {
					if (code == 0) {
						imageUrl = json.getString("imgUrl");
						thumbUrl = json.getString("smallUrl");

						photos = json.getJSONArray("photos");

						buildGallery();
					}
				} else if (state == 2002) {
					// An empty array makes buildGallery clear all pages.
					photos = new JSONArray();
					buildGallery();
					((TextView) findViewById(R.id.textView_Time)).setText("");
					Toast.makeText(this, R.string.no_result, 3000)
							.show();
				} else {
					Toast.makeText(this, R.string.getdataerror, 3000)
							.show();
				}
			} else if (code == 100) {// 删除照片
				int deleteResult = Integer.parseInt(response);

				if (deleteResult == 1) {
					Toast.makeText(this, R.string.deleteSuccess, 3000).show();

					requestPhotos();
				} else {
					Toast.makeText(this, R.string.deleteFailed, 3000).show();
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void buildGallery() {
		flipper.removeAllViews();
		// Thumbnails are a third of the flipper width with height two thirds of that: a 720-pixel
		// flipper gives 240 by 160.
		int width = flipper.getWidth() / 3;
		int height = (int) ((width / 3.0f) * 2.0f);
		Log.i("width", String.valueOf(width));

		LinearLayout.LayoutParams thumbParams = new LinearLayout.LayoutParams(width,
				height);
		thumbParams.gravity = Gravity.CENTER_HORIZONTAL;

		// The highlight on the old selection is cleared before the array is replaced.
		if (thumbnails != null && thumbnails.length > 0) {
			thumbnails[selectedIndex].setBackgroundResource(R.drawable.pic_bg);
		}

		selectedIndex = 0;

		thumbnails = new ImageView[photos.length()];

		LinearLayout page = null;
		for (int i = 0; i < photos.length(); i++) {
			try {
				JSONObject jsonObject = photos.getJSONObject(i);
				if (i == 0) {
					imageLoader.loadImage(mainImage, imageUrl
							+ jsonObject.getString("photoName"),
							R.drawable.main_pic);

					((TextView) findViewById(R.id.textView_Time)).setText(jsonObject
							.getString("createTime"));
				}

				// A new page starts at i = 0, 3, 6 and so on, so 7 photos make pages of 3, 3 and
				// 1.
				if (i % 3 == 0) {

					page = new LinearLayout(Pic.this);
					page.setOrientation(LinearLayout.HORIZONTAL);
					flipper.addView(page);
				}

				ImageView image = new ImageView(Pic.this);
				image.setPadding(10, 10, 10, 10);
				image.setLayoutParams(thumbParams);
				image.setScaleType(ScaleType.FIT_XY);
				image.setAdjustViewBounds(true);
				image.setMaxHeight(height);
				image.setMaxWidth(width);
				// The id carries the index that the click handler reads back as selectedIndex.
				image.setId(i);
				// The touch listener lets swipes that start on a thumbnail still turn pages.
				image.setOnTouchListener(this);

				thumbnails[i] = image;

				image.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							// The previous selection loses its highlight before the index changes.
							thumbnails[selectedIndex]
									.setBackgroundResource(R.drawable.pic_bg);

							selectedIndex = v.getId();

							JSONObject jsonObject = photos
									.getJSONObject(selectedIndex);

							((TextView) findViewById(R.id.textView_Time)).setText(jsonObject
									.getString("createTime"));
							imageLoader.loadImage(mainImage, imageUrl
									+ jsonObject.getString("photoName"),
									R.drawable.main_pic);

							thumbnails[selectedIndex]
									.setBackgroundResource(R.drawable.pic_bg_selected);

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});

				imageLoader.loadImage(image, thumbUrl
						+ jsonObject.getString("photoName"), R.drawable.pic_bg,
						width, height);

				page.addView(image);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// The first photo, loaded into the main image above, is marked selected.
		if (thumbnails.length > 0) {
			thumbnails[selectedIndex]
					.setBackgroundResource(R.drawable.pic_bg_selected);
		}
	}

	/**
	 * Touches outside the thumbnails go straight to the gesture detector.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		return this.gestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true on down lets the detector follow the gesture and report a fling.
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		// A leftward drag of over 100 pixels shows the next page, a rightward one the previous
		// page; shorter drags are ignored.
		if ((e1.getX() - e2.getX()) > 100) {
			flipper.setInAnimation(AnimationUtils.loadAnimation(Pic.this,
					R.anim.push_left_in));
			flipper.setOutAnimation(AnimationUtils.loadAnimation(Pic.this,
					R.anim.push_left_out));
			flipper.showNext();
			return true;
		} else if ((e1.getX() - e2.getX()) < -100) {
			flipper.setInAnimation(AnimationUtils.loadAnimation(Pic.this,
					R.anim.push_right_in));
			flipper.setOutAnimation(AnimationUtils.loadAnimation(Pic.this,
					R.anim.push_right_out));
			flipper.showPrevious();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Down returns false so the thumbnail's click still fires; an up with under 6 pixels of
		// horizontal movement also returns false and counts as a tap, while larger moves are left
		// to the detector to judge as a fling.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
			gestureDetector.onTouchEvent(event);
			return false;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			upX = event.getX();
			upY = event.getY();
			if (Math.abs(downX - upX) < 6) {

				return false;
			} else if (Math.abs(downX - upX) > 60) {

				return gestureDetector.onTouchEvent(event);

			} else {

				return gestureDetector.onTouchEvent(event);

			}
		} else {
			return gestureDetector.onTouchEvent(event);
		}
	}
}

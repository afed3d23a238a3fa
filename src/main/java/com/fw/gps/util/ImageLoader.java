package com.fw.gps.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads pictures from the server into ImageViews. The placeholder shows at once; the picture is
 * downloaded and decoded off the main thread and set on the main thread. The view's tag holds the
 * address it waits for, so a recycled row shows only its own picture.
 */
public class ImageLoader {

	private static ImageLoader instance;

	private ExecutorService executor = Executors.newFixedThreadPool(3);
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	public static synchronized ImageLoader getInstance(Context context) {
		if (instance == null) {
			instance = new ImageLoader();
		}
		return instance;
	}

	/** The picture is decoded at full size whatever the width and height. */
	public void loadImage(ImageView view, String url, int placeholderRes, int width, int height) {
		loadImage(view, url, placeholderRes);
	}

	public void loadImage(final ImageView view, final String url, int placeholderRes) {
		view.setTag(url);
		view.setImageResource(placeholderRes);
		executor.execute(new Runnable() {
			public void run() {
				try {
					byte[] data = download(url);
					final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					if (bitmap == null) {
						return;
					}
					mainHandler.post(new Runnable() {
						public void run() {
							if (url.equals(view.getTag())) {
								view.setImageBitmap(bitmap);
							}
						}
					});
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private static byte[] download(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(20000);
		try {
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} finally {
			connection.disconnect();
		}
	}
}

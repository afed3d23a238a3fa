package com.fw.gps.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Picture preparation for what is sent to the watch.
 */
public class ImageUtils {

	/** The longest side the watch is sent, the chat's 380x640 crop. */
	private static final int MAX_SIDE = 640;

	/**
	 * Rewrites a camera photo in ImagePath upright (by its EXIF orientation) and reduced by
	 * halves to at most 2 * MAX_SIDE on its longer side, so the cropper gets a small upright
	 * picture.
	 */
	public static void processImageFile(String fileName) {
		String path = Environment.getExternalStorageDirectory() + "/ImagePath/" + fileName;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			options.inSampleSize = 1;
			while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 2 * MAX_SIDE) {
				options.inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			Bitmap bitmap = BitmapFactory.decodeFile(path, options);

			int degrees = 0;
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degrees = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degrees = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degrees = 270;
				break;
			}
			Matrix matrix = new Matrix();
			matrix.postRotate(degrees);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

			FileOutputStream out = new FileOutputStream(path);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Scales a cropped picture down, keeping its shape, so its longer side is at most MAX_SIDE;
	 * a smaller one is returned as is. 1280x720 gives 640x360.
	 */
	public static Bitmap processBitmap(Bitmap bitmap) {
		float scale = (float) MAX_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (scale >= 1) {
			return bitmap;
		}
		return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
				Math.round(bitmap.getHeight() * scale), true);
	}
}

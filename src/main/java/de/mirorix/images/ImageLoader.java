package de.mirorix.images;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import de.mirorix.application.MyApplication;

/**
 * Loads drawable resources into image views, scaled down to what the screen can show.
 */
public class ImageLoader {

	/** Shows a screen-filling image, decoded no larger than the screen. */
	public static void setFullscreenImage(Activity activity, ImageView imageView, int resId) {
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(activity.getResources(), resId, options);
		options.inSampleSize = sampleSize(options, metrics.widthPixels, metrics.heightPixels);
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), resId, options);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			imageView.setImageResource(resId);
		}
	}

	public static void setImage(ImageView imageView, int resId) {
		imageView.setImageResource(resId);
	}

	public static Bitmap getImage(int resId) {
		return BitmapFactory.decodeResource(MyApplication.getAppResources(), resId);
	}

	/** The largest power of two that keeps the image at least as large as the target. */
	static int sampleSize(BitmapFactory.Options options, int targetWidth, int targetHeight) {
		int sampleSize = 1;
		while (targetWidth > 0 && targetHeight > 0 && options.outWidth / (sampleSize * 2) >= targetWidth
				&& options.outHeight / (sampleSize * 2) >= targetHeight) {
			sampleSize *= 2;
		}
		return sampleSize;
	}
}

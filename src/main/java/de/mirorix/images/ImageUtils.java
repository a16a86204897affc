package de.mirorix.images;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import de.mirorix.application.MyApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Decodes, turns and encodes pictures.
 */
public class ImageUtils {
	/** Pictures are decoded no larger than this on their longer side. */
	private static final int MAX_PICTURE_SIZE = 1024;

	/** The picture file, scaled down to at most 1024 pixels a side, or null if it cannot be read. */
	public static BitmapDrawable getPicture(String path) {
		if (path == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = ImageLoader.sampleSize(options, MAX_PICTURE_SIZE, MAX_PICTURE_SIZE);
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		return bitmap != null ? new BitmapDrawable(MyApplication.getAppResources(), bitmap) : null;
	}

	/** The picture of a file:// uri. */
	public static BitmapDrawable getPicture(Uri uri) {
		return getPicture(uri.getPath());
	}

	/** The file path of a picture picked in the gallery. */
	public static String getPicturePathFromGalleryUri(Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		Cursor cursor = MyApplication.getAppContext().getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null,
				null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
			cursor.close();
		}
		return path;
	}

	/** The picture at path, turned upright as its camera recorded it. */
	public static BitmapDrawable getOrientatedPicture(Uri uri, String path) {
		BitmapDrawable picture = getPicture(path != null ? path : uri.getPath());
		if (picture == null) {
			return null;
		}
		int degrees = 0;
		try {
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				degrees = 90;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				degrees = 180;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				degrees = 270;
			}
		} catch (IOException e) {
			return picture;
		}
		if (degrees == 0) {
			return picture;
		}
		Bitmap bitmap = picture.getBitmap();
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return new BitmapDrawable(MyApplication.getAppResources(),
				Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
	}

	/** The bitmap as PNG in Base64, for an img data url; "" for none. */
	public static String getBase64EncodedPngString(Bitmap bitmap) {
		if (bitmap == null) {
			return "";
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}
}

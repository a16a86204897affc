package de.mirorix.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows images of the app's assets, given as the path that AssetUtils gives for them.
 */
public class AssetImageLoader {
	private static final String ASSET_PREFIX = "/android_asset/";
	private static AssetImageLoader sInstance;

	private final Context mContext;

	private AssetImageLoader(Context context) {
		mContext = context.getApplicationContext();
	}

	public static synchronized AssetImageLoader getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new AssetImageLoader(context);
		}
		return sInstance;
	}

	/** Shows the image; a path outside the assets is read as a file. Unreadable images leave the view as it is. */
	public void setImage(ImageView imageView, String path) {
		Bitmap bitmap;
		if (path.startsWith("file://")) {
			path = path.substring(7);
		}
		if (path.startsWith(ASSET_PREFIX)) {
			bitmap = decodeAsset(path.substring(ASSET_PREFIX.length()));
		} else if (path.startsWith("/")) {
			bitmap = BitmapFactory.decodeFile(path);
		} else {
			bitmap = decodeAsset(path);
		}
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
	}

	private Bitmap decodeAsset(String assetPath) {
		InputStream in = null;
		try {
			in = mContext.getAssets().open(assetPath);
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// nothing left to do
				}
			}
		}
	}
}

package de.mirorix.images;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import de.mirorix.utils.AssetUtils;

/**
 * Shows images of the app's assets, named by the URLs that {@link AssetUtils#getImageUrl} gives.
 */
public class AssetImageLoader {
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

	/** Shows the image; an unreadable image leaves the view as it is. */
	public void setImage(ImageView imageView, String url) {
		Drawable image = AssetUtils.createDrawable(mContext, url);
		if (image != null) {
			imageView.setImageDrawable(image);
		}
	}
}

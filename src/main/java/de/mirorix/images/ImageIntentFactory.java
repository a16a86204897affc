package de.mirorix.images;

import android.app.Activity;
import android.content.Intent;

import de.mirorix.activities.WebViewActivity;

import java.io.File;

/**
 * Intents that take a picture, pick one from the gallery, or show one full screen.
 */
public class ImageIntentFactory {
	private static final String CAMERA_ACTIVITY = "de.mirorix.tools.CameraActivity";

	/** The app's camera screen; its result carries the picture's path as extra "uri". */
	public static Intent createCameraIntent(Activity activity) {
		File dir = activity.getExternalCacheDir() != null ? activity.getExternalCacheDir() : activity.getCacheDir();
		Intent intent = new Intent();
		intent.setClassName(activity, CAMERA_ACTIVITY);
		intent.putExtra("extra_storage_path", dir.getPath());
		return intent;
	}

	/** Picks a picture with any gallery app; the result's data is its uri. */
	public static Intent createGalleryChooserIntent() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		return Intent.createChooser(intent, null);
	}

	/**
	 * Shows one image of a comment full screen, titled with its description; null if the comment
	 * has no such image.
	 */
	public static Intent createGalleryIntent(Activity activity, IImageHolder imageHolder, int commentPosition, int imagePosition) {
		String[] images = imageHolder.getCommentImagesForGalleryPager(commentPosition);
		if (images == null || imagePosition < 0 || imagePosition >= images.length) {
			return null;
		}
		String[] descriptions = imageHolder.getCommentImageDescriptionsForGalleryPager(commentPosition);
		Intent intent = new Intent(activity, WebViewActivity.class);
		intent.putExtra("url", new ImageLoaderManager.ImageToLoad(images[imagePosition], 1024, 0, false).getUrl());
		intent.putExtra("landscape", true);
		intent.putExtra("fullscreen", true);
		if (descriptions != null && imagePosition < descriptions.length) {
			intent.putExtra("headerText", descriptions[imagePosition]);
		}
		return intent;
	}
}

package de.mirorix.images;

import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import de.mirorix.application.MyApplication;

import java.io.File;

/**
 * The app's image loader (Universal Image Loader): images come from the image server, keep in
 * memory and are stored in {@link #getImageLoaderCacheDir(Context)} under
 * {@link ImageToLoad#getFilename()}.
 */
public class ImageLoaderManager {

	/** The cache file name of an image url: the url with every character but letters, digits, '.' and '-' made '_'. */
	private static final FileNameGenerator FILE_NAMES = new FileNameGenerator() {
		@Override
		public String generate(String imageUri) {
			return imageUri.replaceAll("[^A-Za-z0-9.-]", "_");
		}
	};

	public static synchronized ImageLoader getImageLoaderInstance(Context context) {
		ImageLoader loader = ImageLoader.getInstance();
		if (!loader.isInited()) {
			DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).build();
			loader.init(new ImageLoaderConfiguration.Builder(context.getApplicationContext())
					.discCache(new UnlimitedDiscCache(getImageLoaderCacheDir(context), FILE_NAMES))
					.defaultDisplayImageOptions(options)
					.build());
		}
		return loader;
	}

	public static File getImageLoaderCacheDir(Context context) {
		File dir = new File(context.getCacheDir(), "images");
		dir.mkdirs();
		return dir;
	}

	/**
	 * An image of the image server in a given size: its url is
	 * {@code <image host>/<width>/<height>/<crop|fit>/<id>}; a height of 0 keeps the aspect ratio,
	 * crop cuts the image to fill the size.
	 */
	public static class ImageToLoad {
		private final String mId;
		private final int mWidth;
		private final int mHeight;
		private final boolean mCut;

		public ImageToLoad(String id, int size) {
			this(id, size, size, true);
		}

		public ImageToLoad(String id, int width, int height, boolean cut) {
			mId = id;
			mWidth = width;
			mHeight = height;
			mCut = cut;
		}

		public String getUrl() {
			return MyApplication.getImageUrl() + mWidth + "/" + mHeight + "/" + (mCut ? "crop" : "fit") + "/" + mId;
		}

		public String getFilename() {
			return FILE_NAMES.generate(getUrl());
		}
	}

	/**
	 * An image that a template page shows in the element with the given html id: a server image,
	 * or with no size a category icon from the assets.
	 */
	public static class TemplateImage {
		private final String mHtmlId;
		private final ImageToLoad mImage;
		private final String mIconName;

		public TemplateImage(String iconName, String htmlId) {
			mHtmlId = htmlId;
			mIconName = iconName;
			mImage = null;
		}

		public TemplateImage(String id, int size, boolean cut, String htmlId) {
			this(id, size, size, cut, htmlId);
		}

		public TemplateImage(String id, int width, int height, boolean cut, String htmlId) {
			mHtmlId = htmlId;
			mIconName = null;
			mImage = new ImageToLoad(id, width, height, cut);
		}

		public String getHtmlId() {
			return mHtmlId;
		}

		/** The server image, or null for an asset icon. */
		public ImageToLoad getImage() {
			return mImage;
		}

		public String getIconName() {
			return mIconName;
		}
	}
}

package de.mirorix.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;

import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import de.mirorix.utils.AssetUtils;

import java.io.File;
import java.util.List;

/**
 * Fills the images of a loaded template page: each image is fetched (or found in the assets) and
 * then set as the src of its element through JavaScript.
 */
public class JSTemplateImageLoader {
	private final Context mContext;
	private final WebView mWebView;
	private final List<ImageLoaderManager.TemplateImage> mImages;

	public JSTemplateImageLoader(Context context, WebView webView, List<ImageLoaderManager.TemplateImage> images) {
		mContext = context;
		mWebView = webView;
		mImages = images;
	}

	public void load() {
		for (final ImageLoaderManager.TemplateImage image : mImages) {
			// An icon that AssetUtils cannot find leaves its element unchanged.
			if (image.getImage() == null) {
				String path = AssetUtils.getUrl(mContext, image.getIconName());
				if (path != null) {
					setSource(image.getHtmlId(), "file://" + path);
				}
				continue;
			}
			final String url = image.getImage().getUrl();
			// loadImage is asynchronous, so elements are filled in the order their downloads
			// finish, not in list order.
			ImageLoaderManager.getImageLoaderInstance(mContext).loadImage(url, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
					// The disc cache stores files under the name that getFilename generates. If
					// the file is not there, the page loads the server url itself.
					File file = new File(ImageLoaderManager.getImageLoaderCacheDir(mContext), image.getImage().getFilename());
					setSource(image.getHtmlId(), file.exists() ? "file://" + file.getPath() : url);
				}
			});
		}
	}

	private void setSource(String htmlId, String source) {
		// Both values sit inside single-quoted JavaScript strings, so their single quotes are
		// backslash-escaped. If no element has the id, nothing happens.
		mWebView.loadUrl("javascript:(function(){var e=document.getElementById('" + htmlId.replace("'", "\\'")
				+ "');if(e){e.src='" + source.replace("'", "\\'") + "';}})()");
	}
}

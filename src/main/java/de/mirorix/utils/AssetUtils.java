package de.mirorix.utils;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import net.sourceforge.jtpl.Template;

/**
 * Reads files from the app's assets. Asset images are named by URLs of the form
 * "assets://&lt;path&gt;", which the image loader reads as well.
 */
public class AssetUtils {

	private static final String ASSET_SCHEME = "assets://";
	private static final String ASSET_PATH = "/android_asset/";

	/** The URL of the asset image, or null when there is no such asset. */
	public static String getImageUrl(Context context, String name) {
		return exists(context, name) ? ASSET_SCHEME + name : null;
	}

	/** The path of the asset for a "file://" URL, or null when there is no such asset. */
	public static String getUrl(Context context, String name) {
		return exists(context, name) ? ASSET_PATH + name : null;
	}

	/** The image of an asset URL from {@link #getImageUrl(Context, String)}, or null. */
	public static Drawable createDrawable(Context context, String url) {
		String name = url.startsWith(ASSET_SCHEME) ? url.substring(ASSET_SCHEME.length()) : url;
		try {
			InputStream in = context.getAssets().open(name);
			try {
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				return bitmap != null ? new BitmapDrawable(context.getResources(), bitmap) : null;
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.e(AssetUtils.class, "no asset image " + name);
			return null;
		}
	}

	/** The text of the asset file in the folder ("" for the root), or null when it is missing. */
	public static String getContent(Context context, String path, String file) {
		String name = path == null || path.length() == 0 ? file : path + "/" + file;
		try {
			InputStream in = context.getAssets().open(name);
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				return out.toString("UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.e(AssetUtils.class, "no asset " + name);
			return null;
		}
	}

	/** The template of the asset file, or null when it cannot be read. */
	public static Template loadTemplate(Context context, String filename) {
		try {
			return new Template(new InputStreamReader(context.getAssets().open(filename), "UTF-8"));
		} catch (Exception e) {
			Log.e(AssetUtils.class, "no template " + filename + ": " + e.getMessage());
			return null;
		}
	}

	private static boolean exists(Context context, String name) {
		try {
			context.getAssets().open(name).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}

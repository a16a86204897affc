/*
 * Serves read-only JSON from the app's assets: it opens a gzip-compressed file named by folder and
 * id, and decodes it as UTF-8 for the base provider's loading.
 */
package de.mirorix.api;

import android.content.Context;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.zip.GZIPInputStream;

/**
 * The JSON shipped with the app: gzip files "<folder>/<id>.gz.ogg" in the assets. Read-only.
 */
public class AssetsJsonProvider extends AbstractDataProvider {
	public static final String TAG = "AssetsProvider";
	private static final String FILE_EXTENSION = ".gz.ogg";

	private final String mFolder;

	public AssetsJsonProvider(Context context, String folder) {
		super(context);
		mFolder = folder;
	}

	@Override
	public String getTag() {
		return TAG;
	}

	@Override
	protected Reader openReader(String id) throws IOException {
		// For folder "de" and id "tours" the asset opened is "de/tours.gz.ogg"; a missing asset
		// throws an IOException.
		return new InputStreamReader(new GZIPInputStream(mContext.getAssets().open(mFolder + "/" + id + FILE_EXTENSION)),
				"UTF-8");
	}
}

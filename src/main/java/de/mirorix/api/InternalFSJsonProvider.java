/*
 * Reads and writes JSON in the app's private internal files, using each id directly as the file
 * name and UTF-8 in both directions.
 */
package de.mirorix.api;

import android.content.Context;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

/**
 * JSON files in the app's internal storage, one file an id.
 */
public class InternalFSJsonProvider extends AbstractDataProvider {
	public static final String TAG = "IFSProvider";

	public InternalFSJsonProvider(Context context) {
		super(context);
	}

	@Override
	public String getTag() {
		return TAG;
	}

	@Override
	protected Reader openReader(String id) throws IOException {
		// A missing file makes openFileInput throw FileNotFoundException, an IOException that
		// ArrayedDataProvider logs as "has no" before going on.
		return new InputStreamReader(mContext.openFileInput(id), "UTF-8");
	}

	@Override
	protected Writer openWriter(String id) throws IOException {
		// MODE_PRIVATE truncates the file, so each write replaces the whole stored JSON.
		return new OutputStreamWriter(mContext.openFileOutput(id, Context.MODE_PRIVATE), "UTF-8");
	}
}

package de.mirorix.saveoffline;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;

/**
 * A file on a secondary sdcard, which apps may not write directly from KitKat on. The media
 * store may: registering a file path with it makes the folders on that path.
 */
public class MediaFile {

	private final ContentResolver mContentResolver;
	private final File mFile;

	public MediaFile(ContentResolver contentResolver, File file) {
		mContentResolver = contentResolver;
		mFile = file;
	}

	/**
	 * Makes the folder through the media store: a placeholder file inside it is registered and
	 * removed again. Throws when the folder is still missing afterwards.
	 */
	public boolean mkdir() throws IOException {
		if (mFile.isDirectory()) {
			return true;
		}
		File placeholder = new File(mFile, ".placeholder");
		Uri filesUri = MediaStore.Files.getContentUri("external");
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, placeholder.getAbsolutePath());
		try {
			mContentResolver.insert(filesUri, values);
			mContentResolver.delete(filesUri, MediaStore.MediaColumns.DATA + "=?", new String[] { placeholder.getAbsolutePath() });
		} catch (RuntimeException e) {
			throw new IOException("the media store refused " + mFile.getPath(), e);
		}
		if (!mFile.isDirectory()) {
			throw new IOException("could not create " + mFile.getPath());
		}
		return true;
	}
}

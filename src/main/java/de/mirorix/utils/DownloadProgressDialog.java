package de.mirorix.utils;

import android.app.ProgressDialog;
import android.content.Context;

import java.util.Locale;

/**
 * A horizontal progress dialog for downloads. It shows the loaded and the total bytes, and its
 * bar counts per mille of the bytes to load. Progress one is the main bar, progress two the
 * secondary bar.
 */
public class DownloadProgressDialog extends ProgressDialog {

	private static final int MAX = 1000;
	private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB" };

	private volatile long mBytesToLoad;

	public DownloadProgressDialog(Context context, String message, boolean cancelable) {
		super(context);
		setMessage(message);
		setCancelable(cancelable);
		setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		setIndeterminate(false);
		setMax(MAX);
		setProgressNumberFormat(null);
	}

	/** May be called from a background thread; the bar changes with the next loaded bytes. */
	public void setBytesToLoad(long bytesToLoad) {
		mBytesToLoad = bytesToLoad;
	}

	public void resetProgressOne() {
		setProgress(0);
	}

	/** Sets progress one or two to the loaded bytes; the number text follows progress one. */
	public void setLoadedBytes(long loadedBytes, int progressNumber) {
		long total = mBytesToLoad;
		long loaded = total > 0 ? Math.min(loadedBytes, total) : loadedBytes;
		int value = total > 0 ? (int) (loaded * MAX / total) : 0;
		if (progressNumber == 2) {
			setSecondaryProgress(value);
		} else {
			setProgress(value);
			setProgressNumberFormat(bytesToString(loaded) + " / " + bytesToString(total));
		}
	}

	/** E.g. "512 B", "1,5 MB" (decimal separator of the device's language). */
	public static String bytesToString(long bytes) {
		double value = bytes;
		int unit = 0;
		while (value >= 1024 && unit < UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		if (unit == 0) {
			return bytes + " " + UNITS[0];
		}
		return String.format(Locale.getDefault(), "%.1f %s", value, UNITS[unit]);
	}
}

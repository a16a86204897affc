package de.mirorix.saveoffline;

import android.os.SystemClock;

import de.mirorix.framework.AsynchronousTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds up the size of the files a FileDescription names in the background. Its listeners hear,
 * on the UI thread, the running total now and then and the final total at the end.
 */
public class CalculateFilesizeTask extends AsynchronousTask<Void, Long, Long> {

	public interface CalculateFilesizeTaskListener {
		public void onFinished(long size);

		public void onFilesizeUpdated(long size);
	}

	/** The running total is handed on at most this often. */
	private static final long UPDATE_INTERVAL_MS = 250;

	private final FileDescription mDescription;
	private final List<CalculateFilesizeTaskListener> mListeners = new ArrayList<CalculateFilesizeTaskListener>();
	private long mLastUpdate;

	public CalculateFilesizeTask(FileDescription description) {
		mDescription = description;
	}

	/** Returns this task, so that the call can be chained. */
	public CalculateFilesizeTask addCalculateFilesizeTaskListener(CalculateFilesizeTaskListener listener) {
		mListeners.add(listener);
		return this;
	}

	@Override
	protected Long doInBackground(Void... params) {
		mLastUpdate = SystemClock.uptimeMillis();
		return mDescription.getFilesSize(this);
	}

	/** Called by the description on the worker thread with the total counted so far. */
	void onFilesizeCounted(long size) {
		long now = SystemClock.uptimeMillis();
		if (now - mLastUpdate >= UPDATE_INTERVAL_MS) {
			mLastUpdate = now;
			publishProgress(size);
		}
	}

	@Override
	protected void onProgressUpdate(Long... values) {
		for (CalculateFilesizeTaskListener listener : mListeners) {
			listener.onFilesizeUpdated(values[0]);
		}
	}

	@Override
	protected void onPostExecute(Long size) {
		for (CalculateFilesizeTaskListener listener : mListeners) {
			listener.onFinished(size);
		}
	}
}

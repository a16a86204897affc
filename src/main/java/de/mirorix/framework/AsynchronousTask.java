package de.mirorix.framework;

import android.os.AsyncTask;

/**
 * An AsyncTask that runs its tasks in parallel on the shared thread pool instead of the serial
 * executor, so a long task does not hold back the others.
 */
public abstract class AsynchronousTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	public void runOnThreadPool(Params... params) {
		executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}

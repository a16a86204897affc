package de.mirorix.framework;

import java.util.Timer;

/**
 * A Timer that remembers whether it was cancelled, so a scheduled task that already runs can
 * check it before it shows a progress indicator.
 */
public class ProgressTimer extends Timer {

	private volatile boolean mCancelled;

	@Override
	public void cancel() {
		mCancelled = true;
		super.cancel();
	}

	public boolean isCancelled() {
		return mCancelled;
	}
}

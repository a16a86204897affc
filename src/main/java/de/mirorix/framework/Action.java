package de.mirorix.framework;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs pieces of code later, on the UI thread or on a background thread.
 */
public class Action {

	/** How often a condition of {@link #executeDelayed(ICondition, Runnable)} is checked, in ms. */
	private static final long CONDITION_POLL_INTERVAL = 100L;

	public interface ICondition {
		boolean accept();
	}

	public interface IActionListener {
		void onActionCompleted();
	}

	private static Handler getUiHandler() {
		return new Handler(Looper.getMainLooper());
	}

	/** Runs the action on the UI thread after the given delay in milliseconds. */
	public static void executeDelayed(long delay, Runnable action) {
		getUiHandler().postDelayed(action, delay);
	}

	/** Runs the action on the UI thread as soon as the condition, checked there, accepts. */
	public static void executeDelayed(final ICondition condition, final Runnable action) {
		final Handler handler = getUiHandler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (condition.accept()) {
					action.run();
				} else {
					handler.postDelayed(this, CONDITION_POLL_INTERVAL);
				}
			}
		});
	}

	/** Runs the action on a new background thread. */
	public static void executeOnThread(Runnable action) {
		new Thread(action).start();
	}

	/** Runs the action on a new background thread with the given thread priority. */
	public static void executeOnThread(int priority, Runnable action) {
		Thread thread = new Thread(action);
		thread.setPriority(priority);
		thread.start();
	}

	/** Runs the action on a background thread. */
	public static void executeAsynchronous(Runnable action) {
		executeAsynchronous(action, null);
	}

	/**
	 * Runs the action on a background thread and then tells the listener, if any, on the UI thread.
	 */
	public static void executeAsynchronous(final Runnable action, final IActionListener listener) {
		final Handler handler = getUiHandler();
		executeOnThread(new Runnable() {
			@Override
			public void run() {
				action.run();
				if (listener != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onActionCompleted();
						}
					});
				}
			}
		});
	}
}

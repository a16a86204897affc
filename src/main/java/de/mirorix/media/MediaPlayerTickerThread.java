package de.mirorix.media;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.util.Vector;

/**
 * Reports the player's position to the listeners twice a second while it plays. The ticks run on
 * the main thread, where the service uses the player too, and none runs after shutdown(), since
 * the player is released right after.
 */
public class MediaPlayerTickerThread implements Runnable {
	private static final long INTERVAL_MS = 500;

	private final MediaPlayer mMediaPlayer;
	private final Vector<MediaPlayerListener> mListeners;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mRunning;

	public MediaPlayerTickerThread(MediaPlayer mediaPlayer, Vector<MediaPlayerListener> listeners) {
		mMediaPlayer = mediaPlayer;
		mListeners = listeners;
	}

	public void start() {
		if (!mRunning) {
			mRunning = true;
			mHandler.postDelayed(this, INTERVAL_MS);
		}
	}

	public boolean isRunning() {
		return mRunning;
	}

	public void shutdown() {
		mRunning = false;
		mHandler.removeCallbacks(this);
	}

	@Override
	public void run() {
		if (!mRunning) {
			return;
		}
		if (mMediaPlayer.isPlaying()) {
			int position = mMediaPlayer.getCurrentPosition();
			for (MediaPlayerListener listener : new Vector<MediaPlayerListener>(mListeners)) {
				if (listener != null) {
					listener.onNewPosition(position);
				}
			}
		}
		mHandler.postDelayed(this, INTERVAL_MS);
	}
}

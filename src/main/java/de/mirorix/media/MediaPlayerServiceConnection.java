package de.mirorix.media;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;

/**
 * The details screen's link to the MediaPlayerService: forwards the player controls while bound
 * and lets the given listener follow the player. A file Uri set before the service is connected
 * is kept and handed to the player on connection.
 */
public class MediaPlayerServiceConnection implements ServiceConnection {
	private final MediaPlayerListener mListener;
	private MediaPlayerService mService;
	private Uri mFileUri;

	public MediaPlayerServiceConnection(MediaPlayerListener listener) {
		mListener = listener;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		if (!(binder instanceof MediaPlayerService.ServiceBinder)) {
			// not the player service's binder (a host that runs no services hands in none)
			return;
		}
		mService = ((MediaPlayerService.ServiceBinder) binder).getService();
		// the screen is visible again: the player needs no notification
		mService.stopForeground();
		if (mFileUri != null && !mService.isMediaPlayerInitialized()) {
			mService.initializeMediaPlayer(mFileUri);
		}
		mService.addMediaPlayerListener(mListener);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		if (mService != null) {
			mService.removeMediaPlayerListener(mListener);
		}
		mService = null;
	}

	/** Loads the file into the player now, or as soon as the service is connected. */
	public void setFileUri(Uri fileUri) {
		mFileUri = fileUri;
		if (mService != null) {
			mService.initializeMediaPlayer(fileUri);
		}
	}

	public boolean isPlaying() {
		return mService != null && mService.isPlaying();
	}

	public boolean isPlayerInitialized() {
		return mService != null && mService.isMediaPlayerInitialized();
	}

	public void play() {
		if (mService != null) {
			mService.play();
		}
	}

	public void pause() {
		if (mService != null) {
			mService.pause();
		}
	}

	public void seek(int additionalMsec) {
		if (mService != null) {
			mService.seek(additionalMsec);
		}
	}

	public void seekTo(int msec) {
		if (mService != null) {
			mService.seekTo(msec);
		}
	}

	/**
	 * The screen is leaving (it unbinds right after): shows the player's notification, which brings
	 * back the screen started by the given Intent, if something is playing, and stops following the
	 * player until the service is connected again.
	 */
	public void startForegroundIfPlaying(String title, Intent content) {
		if (mService != null) {
			mService.startForeground(title, content);
			mService.removeMediaPlayerListener(mListener);
		}
	}
}

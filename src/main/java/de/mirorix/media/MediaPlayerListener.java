package de.mirorix.media;

/**
 * Receives the state of the MediaPlayerService's player. Positions and durations are in
 * milliseconds.
 */
public interface MediaPlayerListener {

	public void onNewPosition(int position);

	public void onInitialized(int duration);

	public void onPlay(int position);

	public void onPause(int position);

	public void onCompleted();

	public void onReleased(int lastPosition);
}

package de.mirorix.tracking;

import android.location.Location;

import java.util.Vector;

/**
 * Told by a {@link TrackRecorder} about its points, status and running time; all calls arrive on
 * the UI thread.
 */
public interface ITrackRecorderListener {

	/** A point was recorded; trackPoints holds all points of the track, the new one last. */
	public void onNewTrackPoint(Vector<Location> trackPoints, Location trackPoint);

	public void onRecordingStatusChanged(TrackRecorder.RecordingStatus status);

	/** The newest position, whether or not it was recorded. */
	public void onNewEstimatedLocation(Location location);

	/** Once a second while recording, with the recording time in seconds. */
	public void onTick(int totalRecordingTime);
}

/*
 * Actions the recording screen offers its tabs: controlling the recording, reading its status,
 * adding waypoints or photos, and reaching the recorded track.
 */
package de.mirorix.tracking;

import de.mirorix.objects.GPXTrack;

/**
 * The recording screen as its tabs use it.
 */
public interface ITrackingActivity {

	public void startTracking();

	public void pauseTracking();

	public void resumeTracking();

	public void stopTracking();

	public TrackRecorder.RecordingStatus getRecordingStatus();

	public boolean hasLastTrackPoint();

	public void createGPXWaypoint();

	public void createGPXImage();

	public GPXTrack getCurrentObjectData();
}

package de.mirorix.fragments;

import de.mirorix.objects.GPXTrack;

/**
 * A tab of the tracking screen that shows the recorded track.
 */
public interface ITrackingFragment {

	public void onNewTrackData(GPXTrack newTrackData);
}

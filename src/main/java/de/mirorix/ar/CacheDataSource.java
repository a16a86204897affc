package de.mirorix.ar;

import android.content.Context;
import android.location.Location;

import java.util.List;

/**
 * Loads the AR markers for a location and keeps them until the device has moved so far that they
 * should be loaded again. getMarkers loads (on the caller's worker thread) when nothing is kept.
 */
public abstract class CacheDataSource {

	/** Moving farther than this from where the markers were loaded asks for a reload. */
	private static final float REFRESH_DISTANCE_M = 5000f;

	protected final Context mContext;

	private List<ARMarker> mMarkers = null;
	private Location mLocation = null;
	private Location mMarkersLocation = null;

	public CacheDataSource(Context context) {
		mContext = context;
	}

	/** Loads the markers around the location; called on a worker thread. */
	protected abstract List<ARMarker> loadMarkers(Location location);

	/** Whether markers loaded for another place can stay; by default only within a few kilometres. */
	protected boolean isValidFor(Location markersLocation, Location location) {
		return markersLocation.distanceTo(location) <= REFRESH_DISTANCE_M;
	}

	/** Takes the newest location and tells whether the markers must be loaded for it. */
	public synchronized boolean shouldRefreshMarkers(Location location) {
		mLocation = location;
		boolean refresh = mMarkers == null || !isValidFor(mMarkersLocation, location);
		if (refresh && size() == 0) {
			// Nothing kept that the caller would remove first: the next getMarkers loads anew.
			mMarkers = null;
		}
		return refresh;
	}

	public synchronized int size() {
		return mMarkers == null ? 0 : mMarkers.size();
	}

	public synchronized List<ARMarker> getMarkers() {
		if (mMarkers == null && mLocation != null) {
			mMarkersLocation = mLocation;
			mMarkers = loadMarkers(mLocation);
		}
		return mMarkers;
	}

	public synchronized void resetMarkers() {
		mMarkers = null;
	}
}

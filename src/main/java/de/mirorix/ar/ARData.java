package de.mirorix.ar;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The markers the AR view shows and the position they are measured from. Data source loaders add
 * and remove markers on a worker thread while the view draws them, so every access is
 * synchronized and getMarkers hands out a copy.
 */
public class ARData {

	private static final List<ARMarker> sMarkers = new ArrayList<ARMarker>();

	private static Location sCurrentLocation = null;

	public static synchronized void reset() {
		sMarkers.clear();
		sCurrentLocation = null;
	}

	public static synchronized List<ARMarker> getMarkers() {
		return new ArrayList<ARMarker>(sMarkers);
	}

	public static synchronized void addMarkers(Collection<ARMarker> markers) {
		for (ARMarker marker : markers) {
			if (sCurrentLocation != null) {
				marker.calcRelativePosition(sCurrentLocation);
			}
			sMarkers.add(marker);
		}
	}

	public static synchronized void removeMarkers(Collection<ARMarker> markers) {
		sMarkers.removeAll(markers);
	}

	public static synchronized Location getCurrentLocation() {
		return sCurrentLocation;
	}

	/** Measures every marker anew from the location. */
	public static synchronized void setCurrentLocation(Location location) {
		sCurrentLocation = location;
		for (ARMarker marker : sMarkers) {
			marker.calcRelativePosition(location);
		}
	}
}

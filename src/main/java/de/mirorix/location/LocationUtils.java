package de.mirorix.location;

import android.location.Location;

import de.mirorix.objects.TourOrPoi;

import java.util.Locale;

/**
 * Distances between the device and places, as text.
 */
public class LocationUtils {

	/**
	 * E.g. "850 m" below a kilometre, "12,3 km" above.
	 */
	public static String asReadableDistance(double meters) {
		if (meters < 1000) {
			return Math.round(meters) + " m";
		}
		return String.format(Locale.GERMAN, "%.1f km", meters / 1000);
	}

	/**
	 * Null when the device position or the place's position is unknown.
	 */
	public static String getReadableDistanceFromCurrentLocation(TourOrPoi tourOrPoi) {
		Location current = LocationManagement.instance().getLastKnownLocation();
		if (current == null || !tourOrPoi.hasGeolocation()) {
			return null;
		}
		return asReadableDistance(getDistance(current, tourOrPoi));
	}

	/** Meters between the location and the place. */
	public static float getDistance(Location location, TourOrPoi tourOrPoi) {
		float[] result = new float[1];
		Location.distanceBetween(location.getLatitude(), location.getLongitude(), tourOrPoi.getLatitude(), tourOrPoi.getLongitude(), result);
		return result[0];
	}
}

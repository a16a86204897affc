/*
 * Turns an Android location into a Maps LatLng with the same coordinates.
 */
package de.mirorix.utils;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

public class Convert {

	public static LatLng toLatLng(Location location) {
		return new LatLng(location.getLatitude(), location.getLongitude());
	}
}

package de.mirorix.clustering;

import com.google.android.gms.maps.model.LatLng;

/**
 * A position in millionths of a degree, for integer arithmetic while clustering.
 */
public class LatLngE6 {
	public final int latitude;
	public final int longitude;

	public LatLngE6(int latitude, int longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public LatLngE6(LatLng latLng) {
		this((int) Math.round(latLng.latitude * 1E6), (int) Math.round(latLng.longitude * 1E6));
	}
}

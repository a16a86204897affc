/*
 * Wraps the platform geocoder using the device's default locale. Both lookups return an empty list
 * instead of null when the device has no geocoding service or the lookup gives null. An
 * IOException from the lookup reaches the caller.
 */
package de.mirorix.maps;

import android.content.Context;
import android.location.Address;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Turns coordinates into addresses and names into addresses with the device's geocoder; gives an
 * empty list where the device has none.
 */
public class Geocoder {
	private android.location.Geocoder mGeocoder;

	public Geocoder(Context context) {
		mGeocoder = new android.location.Geocoder(context, Locale.getDefault());
	}

	public List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
		// isPresent is false when the device has no geocoding service, and then no lookup is made.
		if (!android.location.Geocoder.isPresent()) {
			return new ArrayList<Address>();
		}
		List<Address> addresses = mGeocoder.getFromLocation(latitude, longitude, maxResults);
		// Callers can iterate the result without a null check.
		return addresses != null ? addresses : new ArrayList<Address>();
	}

	public List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
		if (!android.location.Geocoder.isPresent()) {
			return new ArrayList<Address>();
		}
		List<Address> addresses = mGeocoder.getFromLocationName(locationName, maxResults);
		return addresses != null ? addresses : new ArrayList<Address>();
	}
}

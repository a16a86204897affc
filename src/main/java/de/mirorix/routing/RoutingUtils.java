package de.mirorix.routing;

import android.location.Address;

public class RoutingUtils {

	/** "lat,lng" as the routing engine's query takes it. */
	public static String addressToLatLng(Address address) {
		return address.getLatitude() + "," + address.getLongitude();
	}
}

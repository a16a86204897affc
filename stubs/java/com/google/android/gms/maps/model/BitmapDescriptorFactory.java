// Stand-in for the map renderer's BitmapDescriptorFactory.
package com.google.android.gms.maps.model;

/**
 * Its descriptors go unused in drawing, because markers are drawn as plain circles.
 */
public final class BitmapDescriptorFactory {
	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}

	public static BitmapDescriptor defaultMarker() {
		return new BitmapDescriptor(0);
	}
}

// Stand-in for the map renderer's VisibleRegion (the stand-in map is never tilted, so the bounds say it all).
package com.google.android.gms.maps.model;

public final class VisibleRegion {
	public final LatLngBounds latLngBounds;

	public VisibleRegion(LatLngBounds latLngBounds) {
		this.latLngBounds = latLngBounds;
	}
}

// Stand-in for the map renderer's BitmapDescriptor: it only remembers the drawable it names.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	private final int mResourceId;

	BitmapDescriptor(int resourceId) {
		mResourceId = resourceId;
	}

	/** The drawable resource, or 0 for the default marker. */
	public int getResourceId() {
		return mResourceId;
	}
}

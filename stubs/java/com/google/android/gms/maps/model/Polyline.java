// Stand-in for the map renderer's Polyline: a record kept by the stand-in GoogleMap.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
	private final List<Polyline> mOwner;
	private final Runnable mOnChange;
	private final PolylineOptions mOptions;
	private List<LatLng> mPoints;

	/** Made by the stand-in GoogleMap, which lists it in owner and redraws on onChange. */
	public Polyline(PolylineOptions options, List<Polyline> owner, Runnable onChange) {
		mOptions = options;
		mOwner = owner;
		mOnChange = onChange;
		mPoints = new ArrayList<LatLng>(options.getPoints());
	}

	public List<LatLng> getPoints() {
		return new ArrayList<LatLng>(mPoints);
	}

	public void setPoints(List<LatLng> points) {
		mPoints = new ArrayList<LatLng>(points);
		mOnChange.run();
	}

	public int getColor() {
		return mOptions.getColor();
	}

	public float getWidth() {
		return mOptions.getWidth();
	}

	public void remove() {
		synchronized (mOwner) {
			mOwner.remove(this);
		}
		mOnChange.run();
	}
}

// Stand-in for the map renderer's Marker: a record kept by the stand-in GoogleMap.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
	private final List<Marker> mOwner;
	private final Runnable mOnChange;
	private LatLng mPosition;
	private final String mTitle;
	private final String mSnippet;
	private BitmapDescriptor mIcon;
	private float mRotation;
	private boolean mInfoWindowShown;

	/** Made by the stand-in GoogleMap, which lists it in owner and redraws on onChange. */
	public Marker(MarkerOptions options, List<Marker> owner, Runnable onChange) {
		mOwner = owner;
		mOnChange = onChange;
		mPosition = options.getPosition();
		mTitle = options.getTitle();
		mSnippet = options.getSnippet();
		mIcon = options.getIcon();
		mRotation = options.getRotation();
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public void setPosition(LatLng position) {
		mPosition = position;
		mOnChange.run();
	}

	public BitmapDescriptor getIcon() {
		return mIcon;
	}

	public void setIcon(BitmapDescriptor icon) {
		mIcon = icon;
		mOnChange.run();
	}

	public float getRotation() {
		return mRotation;
	}

	public void setRotation(float rotation) {
		mRotation = rotation;
		mOnChange.run();
	}

	/** Shows this marker's info window and raises it above the other markers. */
	public void showInfoWindow() {
		synchronized (mOwner) {
			if (mOwner.remove(this)) {
				mOwner.add(this);
			}
		}
		mInfoWindowShown = true;
		mOnChange.run();
	}

	public void hideInfoWindow() {
		mInfoWindowShown = false;
		mOnChange.run();
	}

	public boolean isInfoWindowShown() {
		return mInfoWindowShown;
	}

	public void remove() {
		synchronized (mOwner) {
			mOwner.remove(this);
		}
		mOnChange.run();
	}
}

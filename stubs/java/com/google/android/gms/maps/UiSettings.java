// Stand-in for the map renderer's UiSettings: it keeps the switches.
package com.google.android.gms.maps;

/**
 * Each switch starts on, and a setter only stores its flag, whereas the real UiSettings changes
 * the map's controls.
 */
public final class UiSettings {
	private boolean mZoomControlsEnabled = true;
	private boolean mMyLocationButtonEnabled = true;
	private boolean mCompassEnabled = true;

	public void setZoomControlsEnabled(boolean enabled) {
		mZoomControlsEnabled = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		mMyLocationButtonEnabled = enabled;
	}

	public void setCompassEnabled(boolean enabled) {
		mCompassEnabled = enabled;
	}

	public boolean isZoomControlsEnabled() {
		return mZoomControlsEnabled;
	}

	public boolean isMyLocationButtonEnabled() {
		return mMyLocationButtonEnabled;
	}

	public boolean isCompassEnabled() {
		return mCompassEnabled;
	}
}

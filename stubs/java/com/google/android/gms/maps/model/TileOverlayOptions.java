// Stand-in for the map renderer's TileOverlayOptions: a plain chainable holder.
package com.google.android.gms.maps.model;

/**
 * Chainable overlay settings; not Parcelable, unlike the library class.
 */
public final class TileOverlayOptions {
	private TileProvider mTileProvider;
	private float mZIndex;

	public TileOverlayOptions tileProvider(TileProvider tileProvider) {
		mTileProvider = tileProvider;
		return this;
	}

	public TileOverlayOptions zIndex(float zIndex) {
		mZIndex = zIndex;
		return this;
	}

	public TileProvider getTileProvider() {
		return mTileProvider;
	}

	public float getZIndex() {
		return mZIndex;
	}
}

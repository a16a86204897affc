// Stand-in for the map renderer's TileOverlay: a record kept by the stand-in GoogleMap (it fetches no tiles itself).
package com.google.android.gms.maps.model;

import java.util.List;

public final class TileOverlay {
	private final TileOverlayOptions mOptions;
	private final List<TileOverlay> mOwner;

	/** Made by the stand-in GoogleMap, which lists it in owner. */
	public TileOverlay(TileOverlayOptions options, List<TileOverlay> owner) {
		mOptions = options;
		mOwner = owner;
	}

	public float getZIndex() {
		return mOptions.getZIndex();
	}

	/** Stand-in only: the provider the renderer would ask for tiles. */
	public TileProvider getTileProvider() {
		return mOptions.getTileProvider();
	}

	public void clearTileCache() {
	}

	public void remove() {
		synchronized (mOwner) {
			mOwner.remove(this);
		}
	}
}

// Stand-in for the map renderer's TileProvider interface.
package com.google.android.gms.maps.model;

public interface TileProvider {
	Tile NO_TILE = new Tile(-1, -1, null);

	/** Returns the tile, NO_TILE when there is none, or null when it cannot be had now. */
	Tile getTile(int x, int y, int zoom);
}

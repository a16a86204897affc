package de.mirorix.saveoffline;

import de.mirorix.maps.MapLayerType;

import java.util.Locale;

/**
 * Web-Mercator tile arithmetic, tile addresses and the tile database's keys.
 */
public class TileUtils {
	/** Number of tile host shards, s1 to s4. */
	private static final int SHARDS = 4;

	/**
	 * The tile at zoom z that holds the coordinate, clamped to the zoom's grid.
	 */
	public static TileInfo getMapTileFromCoordinates(double latitude, double longitude, int z) {
		int tilesPerSide = 1 << z;
		double latRad = Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude)));
		int x = (int) Math.floor((longitude + 180.0) / 360.0 * tilesPerSide);
		int y = (int) Math.floor((1 - Math.log(Math.tan(latRad) + 1 / Math.cos(latRad)) / Math.PI) / 2 * tilesPerSide);
		return new TileInfo(Math.max(0, Math.min(tilesPerSide - 1, x)), Math.max(0, Math.min(tilesPerSide - 1, y)), z, null);
	}

	/**
	 * The tile's address: the type's base URL filled with shard, zoom, x and y; null for types
	 * without tiles.
	 */
	public static String getTileUrl(MapLayerType type, int x, int y, int z) {
		String baseUrl = type.getBaseUrl();
		return baseUrl == null ? null : String.format(Locale.US, baseUrl, 1 + (x + y) % SHARDS, z, x, y);
	}

	/** The tile database's tile_hash: zoom, x and y packed into one number. */
	public static long getTileHash(int x, int y, int z) {
		return ((long) z << 56) | ((long) x << 28) | y;
	}

	/** The tile database's cache_key: the layer type's name. */
	public static String getCacheKey(MapLayerType type) {
		return type.name();
	}
}

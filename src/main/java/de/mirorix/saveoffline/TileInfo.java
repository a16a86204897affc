package de.mirorix.saveoffline;

import de.mirorix.maps.MapLayerType;

/**
 * One map tile: its column x, row y and zoom z, and the layer it belongs to (null where only the
 * position matters).
 */
public class TileInfo {
	public final int x;
	public final int y;
	public final int z;
	public final MapLayerType layerType;

	public TileInfo(int x, int y, int z, MapLayerType layerType) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.layerType = layerType;
	}
}

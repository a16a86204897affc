package de.mirorix.saveoffline;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import de.mirorix.maps.MapLayer;
import de.mirorix.maps.MapLayerType;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the tiles of map areas for the chosen layers at zoom 10 to 16 and saves them into the
 * tile database.
 */
public class MapSaver {
	public static final int MIN_SAVE_ZOOM = 10;
	public static final int MAX_SAVE_ZOOM = 16;
	private List<TileInfo> mTiles = new ArrayList<TileInfo>();
	private SQLiteDatabase mDatabase;

	/** The context is the saving screen's; the tile database lives in the map data directory. */
	public MapSaver(Context context) {
		mDatabase = TileDatabaseConnection.instance().getDatabase();
	}

	/** False when there is no storage for the tile database. */
	public boolean hasDatabase() {
		return mDatabase != null;
	}

	public void addArea(List<MapLayer> layers, double north, double west, double east, double south) {
		for (int z = MIN_SAVE_ZOOM; z <= MAX_SAVE_ZOOM; z++) {
			TileInfo upperLeft = TileUtils.getMapTileFromCoordinates(north, west, z);
			TileInfo lowerRight = TileUtils.getMapTileFromCoordinates(south, east, z);
			for (int x = upperLeft.x; x <= lowerRight.x; x++) {
				for (int y = upperLeft.y; y <= lowerRight.y; y++) {
					for (MapLayer layer : layers) {
						if (layer.canServeTile(x, y, z)) {
							mTiles.add(new TileInfo(x, y, z, layer.getLayerType()));
						}
					}
				}
			}
		}
	}

	public long getBytesToLoad() {
		return mTiles.size() * MapLayerType.tileSizeInBytes;
	}

	public boolean canSaveTiles() {
		return SdcardHelper.instance().getAvailableBytesForMapSaving() > getBytesToLoad();
	}

	public void saveTiles(BlockingTileLoader.BlockingTileLoaderListener listener) {
		new BlockingTileLoader(mDatabase, listener).load(mTiles);
	}

	public void closeDatabaseConnection() {
		TileDatabaseConnection.instance().close();
		mDatabase = null;
	}
}

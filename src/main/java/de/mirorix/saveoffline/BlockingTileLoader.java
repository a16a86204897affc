package de.mirorix.saveoffline;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import de.mirorix.application.MyApplication;
import de.mirorix.utils.Log;

import java.util.List;

/**
 * Downloads tiles one after another on the calling thread into the tile database, skipping those
 * already there, until done or the listener cancels.
 */
public class BlockingTileLoader {
	private SQLiteDatabase mDatabase;
	private BlockingTileLoaderListener mListener;

	public interface BlockingTileLoaderListener {
		void onTileLoaded(TileInfo tileInfo, int numberSaved, int numberRemaining);

		void onTileAlreadyPresent(TileInfo tileInfo, int numberTotal, int numberRemaining);

		boolean shouldCancel();
	}

	public BlockingTileLoader(SQLiteDatabase database, BlockingTileLoaderListener listener) {
		mDatabase = database;
		mListener = listener;
	}

	/**
	 * The listener hears of each tile with the number handled so far and the number left; a tile
	 * that cannot be fetched is passed over.
	 */
	public void load(List<TileInfo> tiles) {
		int handled = 0;
		for (TileInfo tile : tiles) {
			if (mListener.shouldCancel()) {
				return;
			}
			handled++;
			if (hasTile(mDatabase, tile)) {
				mListener.onTileAlreadyPresent(tile, handled, tiles.size() - handled);
			} else {
				byte[] data = download(TileUtils.getTileUrl(tile.layerType, tile.x, tile.y, tile.z));
				if (data != null) {
					storeTile(tile, data);
					mListener.onTileLoaded(tile, handled, tiles.size() - handled);
				}
			}
		}
	}

	public static boolean hasTile(SQLiteDatabase database, TileInfo tile) {
		return readTile(database, tile) != null;
	}

	/** The stored image of the tile, or null. */
	public static byte[] readTile(SQLiteDatabase database, TileInfo tile) {
		Cursor cursor = database.rawQuery("SELECT data FROM " + TileDatabaseConnection.TILES_TABLE_NAME_V2 + " WHERE tile_hash = ? AND cache_key = ?",
				new String[] { Long.toString(TileUtils.getTileHash(tile.x, tile.y, tile.z)), TileUtils.getCacheKey(tile.layerType) });
		try {
			return cursor.moveToFirst() ? cursor.getBlob(0) : null;
		} finally {
			cursor.close();
		}
	}

	private void storeTile(TileInfo tile, byte[] data) {
		ContentValues values = new ContentValues();
		values.put("tile_hash", TileUtils.getTileHash(tile.x, tile.y, tile.z));
		values.put("cache_key", TileUtils.getCacheKey(tile.layerType));
		values.put("last_used", System.currentTimeMillis() / 1000.0);
		values.put("data", data);
		mDatabase.insertWithOnConflict(TileDatabaseConnection.TILES_TABLE_NAME_V2, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** The body of a successful GET, or null. */
	public static byte[] download(String url) {
		if (url == null) {
			return null;
		}
		try {
			HttpResponse response = MyApplication.getHttpClient().execute(new HttpGet(url));
			byte[] body = response.getEntity() != null ? EntityUtils.toByteArray(response.getEntity()) : null;
			return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK ? body : null;
		} catch (Exception e) {
			Log.e(BlockingTileLoader.class, "Tile download failed: " + url + " " + e.getMessage());
			return null;
		}
	}
}

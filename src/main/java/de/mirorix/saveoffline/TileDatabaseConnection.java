package de.mirorix.saveoffline;

import android.database.sqlite.SQLiteDatabase;

import de.mirorix.framework.DatabaseConnection;

import java.io.File;

/**
 * TileDatabaseConnection manages the connection to the SQLite file used to save tiles offline.
 */
public class TileDatabaseConnection extends DatabaseConnection {

	private static TileDatabaseConnection unique = null;
	private static final int DATABASE_VERSION_V2 = 2;
	public static final String TILES_DATABASE_FILE_NAME = "offline_tiles.sqlite";
	public static final String TILES_DATABASE_JOURNAL_FILE_NAME = "offline_tiles.sqlite-journal";
	public static final String TILES_TABLE_NAME = "tiles";
	public static final String TILES_TABLE_NAME_V2 = "ZCACHE";

	public static TileDatabaseConnection instance() {
		if (unique == null) {
			unique = new TileDatabaseConnection();
		}
		return unique;
	}

	private TileDatabaseConnection() {
	}

	@Override
	protected int getNewestDatabaseVersion() {
		return DATABASE_VERSION_V2;
	}

	@Override
	protected File getWorkingDirectory() {
		// Resolved again on every call, which refreshes the mount lists and can return null when
		// no storage applies.
		return SdcardHelper.instance().getMapDataDirectory();
	}

	@Override
	protected String getDatabaseFileName() {
		return TILES_DATABASE_FILE_NAME;
	}

	@Override
	protected String getDatabaseJournalFileName() {
		return TILES_DATABASE_JOURNAL_FILE_NAME;
	}

	@Override
	protected void createTables(SQLiteDatabase database) {
		// disable journal for speed up
		database.rawQuery("PRAGMA synchronous=OFF", null).close();
		database.rawQuery("PRAGMA journal_mode=OFF", null).close();
		database.rawQuery("PRAGMA cache_size=100", null).close();

		// IF NOT EXISTS lets this run on a file that already holds the tables.
		database.execSQL("CREATE TABLE IF NOT EXISTS " + TILES_TABLE_NAME + " (" + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "key INTEGER, " + "provider TEXT, " + "tile BLOB)");
		database.execSQL("CREATE TABLE IF NOT EXISTS " + TILES_TABLE_NAME_V2
				+ " (tile_hash INTEGER NOT NULL, cache_key VARCHAR(25) NOT NULL, last_used DOUBLE NOT NULL, data BLOB NOT NULL)");
		// Allows at most one row per tile_hash and cache_key pair, so inserting a duplicate pair
		// fails.
		database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS main_index ON "
				+ TILES_TABLE_NAME_V2 + "(tile_hash, cache_key)");
		// Indexes last_used so rows can be found or sorted by when they were last used.
		database.execSQL("CREATE INDEX IF NOT EXISTS last_used_index ON "
				+ TILES_TABLE_NAME_V2 + "(last_used)");
	}

}

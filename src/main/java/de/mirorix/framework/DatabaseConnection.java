package de.mirorix.framework;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;

/**
 * Base of a connection to one SQLite file in a working directory. A new file gets the tables of
 * the newest layout and its version number; a file made by an older layout keeps its lower
 * version, which {@link #hasObsoleteDatabaseVersion()} reports.
 */
public abstract class DatabaseConnection {

	private SQLiteDatabase mDatabase;

	protected abstract int getNewestDatabaseVersion();

	/** The directory of the database file, or null when there is none. */
	protected abstract File getWorkingDirectory();

	protected abstract String getDatabaseFileName();

	protected abstract String getDatabaseJournalFileName();

	/** Creates the tables that are missing. Called each time the database is opened. */
	protected abstract void createTables(SQLiteDatabase database);

	/**
	 * Opens the database, creating the file if needed. Returns null without a working directory or
	 * when the file cannot be opened.
	 */
	public synchronized SQLiteDatabase getDatabase() {
		if (mDatabase == null || !mDatabase.isOpen()) {
			File directory = getWorkingDirectory();
			if (directory == null) {
				return null;
			}
			directory.mkdirs();
			File file = new File(directory, getDatabaseFileName());
			boolean isNew = !file.exists();
			if (isNew) {
				// a journal left without its database belongs to an earlier file, not to the new one
				new File(directory, getDatabaseJournalFileName()).delete();
			}
			try {
				mDatabase = SQLiteDatabase.openOrCreateDatabase(file, null);
			} catch (SQLiteException e) {
				e.printStackTrace();
				return null;
			}
			createTables(mDatabase);
			if (isNew) {
				mDatabase.setVersion(getNewestDatabaseVersion());
			}
		}
		return mDatabase;
	}

	public synchronized void close() {
		if (mDatabase != null) {
			mDatabase.close();
			mDatabase = null;
		}
	}

	/** True when a database file exists and was made by an older layout than the newest one. */
	public synchronized boolean hasObsoleteDatabaseVersion() {
		File directory = getWorkingDirectory();
		if (directory == null) {
			return false;
		}
		File file = new File(directory, getDatabaseFileName());
		if (!file.exists()) {
			return false;
		}
		int version;
		if (mDatabase != null && mDatabase.isOpen()) {
			version = mDatabase.getVersion();
		} else {
			try {
				SQLiteDatabase database = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
				version = database.getVersion();
				database.close();
			} catch (SQLiteException e) {
				e.printStackTrace();
				return false;
			}
		}
		return version < getNewestDatabaseVersion();
	}
}

/*
 * Declares the offline-saving options: offline mode and saving switches, a map storage limit with
 * its tolerance, and directory and download-mode choices.
 */
package de.mirorix.application;

/**
 * Offline saving configuration, implemented by OfflineSettings.
 */
public interface IOfflineSettings {

	public boolean isInOfflineMode();

	public boolean offlineSavingEnabled();

	public boolean limitedMapOfflineSavingEnabled();

	public long getMaximumMapStorageCapacity();

	public long getMaximumMapStorageCapacityTolerance();

	public boolean multipleOfflineMapDirectoriesEnabled();

	public boolean swissTopoSavingEnabled();

	public boolean swissTopoDualDownloadMode();
}

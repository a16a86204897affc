package de.mirorix.saveoffline;

/**
 * A screen that can save its objects offline (details, map area, memo list).
 */
public interface IOfflineSaver {

	public void startOfflineSaving();

	/** The listener may be null. */
	public void startOfflineSaving(ISaveOfflineListener listener);
}

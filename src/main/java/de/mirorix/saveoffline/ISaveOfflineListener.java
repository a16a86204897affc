package de.mirorix.saveoffline;

/**
 * Told on the UI thread how an offline saving ended.
 */
public interface ISaveOfflineListener {

	public void onSavingFinished();

	/** The message is a string resource that tells the user why. */
	public void onSavingFailed(int messageResId);

	public void onSavingCanceled();
}

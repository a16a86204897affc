/*
 * Hands one position to the listener. A last known position is delivered synchronously. Otherwise
 * it shows a cancelable progress dialog and delivers the first fix that LocationManagement
 * reports. It registers as a location listener only while waiting, and removes itself on that fix
 * or on cancel. After a cancel the listener is never called.
 */
package de.mirorix.location;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.location.Location;

import com.google.android.gms.maps.LocationSource;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;

/**
 * Gets the user's position once: the known one at once, else the first fix, while a cancelable
 * progress dialog waits for it.
 */
public class LocationLoader implements LocationSource.OnLocationChangedListener {
	private Activity mActivity;
	private ILocationLoaderListener mListener;
	private ProgressDialog mProgressDialog;

	public interface ILocationLoaderListener {
		void onLocationLoaded(Location currentLocation);
	}

	public LocationLoader(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Set the listener before loadUserLocation, because a known position is delivered from within
	 * that call.
	 */
	public void setListener(ILocationLoaderListener listener) {
		mListener = listener;
	}

	public void loadUserLocation() {
		Location location = LocationManagement.instance().getLastKnownLocation();
		if (location != null) {
			deliver(location);
			return;
		}
		// The dialog is indeterminate and cancelable. Cancelling stops listening without
		// delivering anything.
		mProgressDialog = ProgressDialog.show(mActivity, null, mActivity.getString(R.string._GPS_wird_abgefragt___), true, true,
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						LocationManagement.instance().removeLocationListener(LocationLoader.this);
					}
				});
		LocationManagement.instance().addLocationListener(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		// Removed first, so a following fix cannot deliver a second time.
		LocationManagement.instance().removeLocationListener(this);
		// The dialog exists only when no known position was found at first. isShowing skips a
		// dialog that is already gone.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		deliver(location);
	}

	private void deliver(Location location) {
		if (mListener != null) {
			mListener.onLocationLoaded(location);
		}
	}
}

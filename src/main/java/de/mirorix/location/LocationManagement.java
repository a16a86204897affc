/*
 * The app-wide source of device positions, acting both as a map LocationSource and as a
 * LocationManager listener. Plain listeners join through addLocationListener and a map through
 * activate. updateRequests starts GPS and network updates on the main looper when the first of
 * them attaches, and removes the updates when the last one leaves. Each fix is stored and passed
 * to a copy of the listeners plus the map listener. getLastKnownLocation compares the stored fix
 * with each provider's remembered fix by time.
 */
package de.mirorix.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.maps.LocationSource;

import de.mirorix.application.MyApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The device position for the whole app: the newest fix of the GPS and network providers, handed to
 * the registered listeners and to a map that uses this as its location source. Updates run only
 * while someone listens.
 */
public class LocationManagement implements LocationSource, LocationListener {
	/**
	 * Asks each provider for an update at most about once a second, at any distance moved.
	 */
	private static final long MIN_UPDATE_TIME_MS = 1000;
	private static final float MIN_UPDATE_DISTANCE_M = 0;
	private static LocationManagement unique = null;
	private LocationManager mLocationManager;
	/**
	 * The fix received last from either provider, which is not necessarily the most accurate one.
	 */
	private Location mLastLocation;
	private List<OnLocationChangedListener> mListeners = new ArrayList<OnLocationChangedListener>();
	private OnLocationChangedListener mMapListener;
	/**
	 * Tracks whether updates are requested, so requests are neither repeated nor removed when
	 * there are none.
	 */
	private boolean mUpdating;

	public static synchronized LocationManagement instance() {
		if (unique == null) {
			unique = new LocationManagement();
		}
		return unique;
	}

	private LocationManagement() {
		mLocationManager = (LocationManager) MyApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);
	}

	public boolean isGpsProviderEnabled() {
		return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * The newest fix received, else the newest one any provider remembers, else null.
	 */
	public Location getLastKnownLocation() {
		Location best = mLastLocation;
		for (String provider : mLocationManager.getAllProviders()) {
			try {
				Location location = mLocationManager.getLastKnownLocation(provider);
				// Compared by fix time. For example, a stored fix at time 100 loses to a network
				// fix remembered at 120. A provider that throws SecurityException is skipped.
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			} catch (SecurityException e) {
				// provider not permitted
			}
		}
		return best;
	}

	public synchronized void addLocationListener(OnLocationChangedListener listener) {
		// A listener added twice is kept once, so a single remove detaches it.
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
		updateRequests();
	}

	public synchronized void removeLocationListener(OnLocationChangedListener listener) {
		mListeners.remove(listener);
		updateRequests();
	}

	@Override
	public synchronized void activate(OnLocationChangedListener listener) {
		mMapListener = listener;
		Location last = getLastKnownLocation();
		if (last != null) {
			// The map shows a known position at once instead of waiting for the first update.
			listener.onLocationChanged(last);
		}
		updateRequests();
	}

	@Override
	public synchronized void deactivate() {
		mMapListener = null;
		updateRequests();
	}

	private void updateRequests() {
		// Updates are wanted while the map or any listener is attached.
		boolean wanted = mMapListener != null || !mListeners.isEmpty();
		if (wanted && !mUpdating) {
			for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
				try {
					// Fixes arrive on the main looper, so listeners run on the UI thread whichever
					// thread registered them.
					mLocationManager.requestLocationUpdates(provider, MIN_UPDATE_TIME_MS, MIN_UPDATE_DISTANCE_M, this, Looper.getMainLooper());
				} catch (IllegalArgumentException e) {
					// the device has no such provider
				} catch (SecurityException e) {
					// provider not permitted
				}
			}
			// Set even when neither provider could be registered. Registration is then not tried
			// again until all listeners have left.
			mUpdating = true;
		} else if (!wanted && mUpdating) {
			// One call removes this listener from both providers.
			mLocationManager.removeUpdates(this);
			mUpdating = false;
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		List<OnLocationChangedListener> listeners;
		synchronized (this) {
			mLastLocation = location;
			// Listeners are copied under the lock and called outside it. A listener can then
			// remove itself, as LocationLoader does, without changing the list being walked.
			listeners = new ArrayList<OnLocationChangedListener>(mListeners);
			if (mMapListener != null) {
				listeners.add(mMapListener);
			}
		}
		for (OnLocationChangedListener listener : listeners) {
			listener.onLocationChanged(location);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}

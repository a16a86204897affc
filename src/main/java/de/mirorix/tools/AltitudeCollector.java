/*
 * Counts the meters climbed from GPS altitude fixes while collection runs. The total is kept in
 * SharedPreferences, so it survives sessions. A reference altitude follows the lowest altitude
 * since the last counted rise. When the current altitude is at least MIN_RISE above the reference,
 * the difference is added and the reference moves up to it. startCollecting and stopCollecting
 * register and remove the GPS listener, and a flag makes repeated calls do nothing. Reference and
 * current altitude live only in the instance-state bundle.
 */
package de.mirorix.tools;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;

/**
 * Collects the meters climbed while it runs, from the GPS altitude, and keeps the total across
 * sessions. Only a rise of at least {@link #MIN_RISE} meters above the lowest altitude since the
 * last counted rise counts, so that the scatter of the GPS altitude adds nothing.
 */
public class AltitudeCollector implements LocationListener {

	/**
	 * Called after every fix that has an altitude, whether or not the total grew.
	 */
	public interface IAltitudeCollectorListener {
		/** The collected or the current altitude changed. */
		public void onCollectedAltitudeIncreased();
	}

	private static final String PREFERENCES = "altitude_collector";
	private static final String KEY_OVERALL = "overallAltitude";
	private static final String KEY_REFERENCE = "altitudeCollectorReference";
	private static final String KEY_CURRENT = "altitudeCollectorCurrent";
	private static final int MIN_RISE = 10;
	/**
	 * Marks that no altitude is known yet. Rounded GPS altitudes never reach this value.
	 */
	private static final int UNKNOWN = Integer.MAX_VALUE;

	private final Activity mActivity;
	private final IAltitudeCollectorListener mListener;
	private final SharedPreferences mPreferences;
	private boolean mCollecting;
	/**
	 * The lowest altitude since the last counted rise, or UNKNOWN.
	 */
	private int mReferenceAltitude = UNKNOWN;
	private int mCurrentAltitude = UNKNOWN;

	public AltitudeCollector(Activity activity, IAltitudeCollectorListener listener) {
		mActivity = activity;
		mListener = listener;
		mPreferences = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public void startCollecting() {
		if (!mCollecting) {
			mCollecting = true;
			LocationManager manager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
			// GPS updates come at most once a second, with no minimum distance.
			manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
		}
	}

	public void stopCollecting() {
		if (mCollecting) {
			mCollecting = false;
			((LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
		}
	}

	public int getOverallCollectedAltitude() {
		// Returns 0 until something has been collected.
		return mPreferences.getInt(KEY_OVERALL, 0);
	}

	public String getOverallAltitudeString() {
		return mActivity.getString(R.string.Gesammelte_Hoehenmeter_) + " " + getOverallCollectedAltitude() + " m";
	}

	public String getCurrentAltitudeString() {
		return mActivity.getString(R.string.Aktuelle_Hoehe_) + " "
				+ (mCurrentAltitude != UNKNOWN ? mCurrentAltitude + " m" : mActivity.getString(R.string.unbekannt));
	}

	/** Short form for the info bar of the recording map. */
	public String getOverallAltitudeSummary() {
		return mActivity.getString(R.string.Hoehenmeter_gesammelt, getOverallCollectedAltitude());
	}

	public void saveInstanceState(Bundle outState) {
		// Only reference and current altitude go in the bundle, since the total is already in the
		// preferences.
		outState.putInt(KEY_REFERENCE, mReferenceAltitude);
		outState.putInt(KEY_CURRENT, mCurrentAltitude);
	}

	public void loadFromInstanceState(Bundle savedInstanceState) {
		// Missing keys give UNKNOWN, so a collector without saved state starts with the next fix.
		mReferenceAltitude = savedInstanceState.getInt(KEY_REFERENCE, UNKNOWN);
		mCurrentAltitude = savedInstanceState.getInt(KEY_CURRENT, UNKNOWN);
	}

	public void onLocationChanged(Location location) {
		if (!location.hasAltitude()) {
			return;
		}
		mCurrentAltitude = (int) Math.round(location.getAltitude());
		// A drop lowers the reference, so descents never subtract. Smaller rises add up against an
		// unchanged reference. Trace with reference 500: a fix at 495 sets it to 495. A fix at 503
		// is a rise of 8 and counts nothing. A fix at 506 is a rise of 11, so 11 is added and the
		// reference becomes 506.
		if (mReferenceAltitude == UNKNOWN || mCurrentAltitude < mReferenceAltitude) {
			mReferenceAltitude = mCurrentAltitude;
		} else if (mCurrentAltitude - mReferenceAltitude >= MIN_RISE) {
			// commit writes the new total at once, on the thread that receives the location
			// updates.
			mPreferences.edit().putInt(KEY_OVERALL, getOverallCollectedAltitude() + mCurrentAltitude - mReferenceAltitude).commit();
			mReferenceAltitude = mCurrentAltitude;
		}
		mListener.onCollectedAltitudeIncreased();
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onProviderDisabled(String provider) {
	}
}

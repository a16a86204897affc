/*
 * Receives GPS fixes from the platform LocationManager on the main thread and passes each one to
 * its listeners as the estimated position. Only in RECORDING state is a fix also stored as a track
 * point, updating length, times, altitudes and speeds. start, pause and stop move between the
 * three states. Location updates run from the first start until stop, while a handler tick counts
 * recording seconds only while recording. initTrackingData loads an earlier geometry so a
 * continued recording adds to its statistics.
 */
package de.mirorix.tracking;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import de.mirorix.application.MyApplication;
import de.mirorix.objects.GPXTrack;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Records GPS points and keeps the statistics of the track: recording and movement time, length,
 * lowest and highest altitude, ascent and descent, speeds. While recording it ticks once a second;
 * while paused it keeps reporting the position but records no points.
 */
public class TrackRecorder implements LocationListener {

	public enum RecordingStatus {
		STOPPED, PAUSED, RECORDING
	}

	/**
	 * Platform filters for GPS updates: at most one per second, and only after 5 m of movement.
	 */
	private static final long MIN_UPDATE_TIME_MS = 1000;
	private static final float MIN_UPDATE_DISTANCE_M = 5;
	/** Slower segments (m/s) count as standing still. */
	private static final double MIN_MOVING_SPEED = 0.5;

	/**
	 * Iterated through copies, so a listener may add or remove listeners inside a callback.
	 */
	private final List<ITrackRecorderListener> mListeners = new ArrayList<ITrackRecorderListener>();
	/**
	 * Handed straight to listeners, so they see the live list.
	 */
	private final Vector<Location> mTrackPoints = new Vector<Location>();
	/**
	 * With the main looper, ticks and location callbacks both run on the UI thread, so the fields
	 * need no locking.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final LocationManager mLocationManager;
	private RecordingStatus mStatus = RecordingStatus.STOPPED;

	private int mRecordingTime;
	private long mMovementTimeMs;
	private double mLength;
	private double mAscent;
	private double mDescent;
	private double mMaxAltitude;
	private double mMinAltitude;
	private boolean mHasAltitude;
	/**
	 * The last point that had an altitude; ascent and descent compare against it and skip points
	 * without one.
	 */
	private Location mLastAltitudePoint;
	private double mMaxSpeed;

	/**
	 * Counts one second per tick and reposts itself, so the clock follows the ticks. Pause and
	 * stop halt it by removing the callback.
	 */
	private final Runnable mTicker = new Runnable() {
		public void run() {
			mRecordingTime++;
			for (ITrackRecorderListener listener : copyOfListeners()) {
				listener.onTick(mRecordingTime);
			}
			mHandler.postDelayed(this, 1000);
		}
	};

	public TrackRecorder() {
		mLocationManager = (LocationManager) MyApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);
	}

	public void addTrackRecorderListener(ITrackRecorderListener listener) {
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void removeTrackRecorderListener(ITrackRecorderListener listener) {
		mListeners.remove(listener);
	}

	private List<ITrackRecorderListener> copyOfListeners() {
		return new ArrayList<ITrackRecorderListener>(mListeners);
	}

	/**
	 * Starts or resumes recording; false if it was recording already.
	 */
	public boolean startOrResumeTracking() {
		if (mStatus == RecordingStatus.RECORDING) {
			return false;
		}
		// Updates are requested only from STOPPED; after a pause they are still running.
		if (mStatus == RecordingStatus.STOPPED) {
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_UPDATE_TIME_MS, MIN_UPDATE_DISTANCE_M, this, Looper.getMainLooper());
		}
		mStatus = RecordingStatus.RECORDING;
		// Removing first keeps a single ticker running; its first tick comes one second later.
		mHandler.removeCallbacks(mTicker);
		mHandler.postDelayed(mTicker, 1000);
		notifyListenersAboutRecordingStatus();
		return true;
	}

	public void pauseTracking() {
		if (mStatus == RecordingStatus.RECORDING) {
			// Pausing keeps the location updates, so positions still arrive, but it stops the
			// clock.
			mHandler.removeCallbacks(mTicker);
			mStatus = RecordingStatus.PAUSED;
			notifyListenersAboutRecordingStatus();
		}
	}

	public void stopTracking() {
		if (mStatus != RecordingStatus.STOPPED) {
			mHandler.removeCallbacks(mTicker);
			// Stopping keeps the points and statistics; only clearTrackPoints resets them.
			mLocationManager.removeUpdates(this);
			mStatus = RecordingStatus.STOPPED;
			notifyListenersAboutRecordingStatus();
		}
	}

	public RecordingStatus getRecordingStatus() {
		return mStatus;
	}

	public void notifyListenersAboutRecordingStatus() {
		for (ITrackRecorderListener listener : copyOfListeners()) {
			listener.onRecordingStatusChanged(mStatus);
		}
	}

	public Location getLastTrackPoint() {
		return mTrackPoints.isEmpty() ? null : mTrackPoints.lastElement();
	}

	public void clearTrackPoints() {
		mTrackPoints.clear();
		mRecordingTime = 0;
		mMovementTimeMs = 0;
		mLength = 0;
		mAscent = 0;
		mDescent = 0;
		mMaxAltitude = 0;
		mMinAltitude = 0;
		mHasAltitude = false;
		mLastAltitudePoint = null;
		mMaxSpeed = 0;
	}

	/**
	 * Takes over the points and recording time of a loaded track, so that a continued recording
	 * adds to it.
	 */
	public void initTrackingData(GPXTrack track) {
		// Clearing resets the recording time to 0, so the loaded time must be set afterwards.
		clearTrackPoints();
		mRecordingTime = track.getRecordingTime();
		if (track.getGeometry() != null) {
			for (String point : track.getGeometry().trim().split(" ")) {
				String[] values = point.split(",");
				if (values.length < 2) {
					continue;
				}
				Location location = new Location(LocationManager.GPS_PROVIDER);
				location.setLongitude(Double.parseDouble(values[0]));
				location.setLatitude(Double.parseDouble(values[1]));
				// Integer.MAX_VALUE marks a missing altitude; such points stay without altitude.
				if (values.length > 2 && Double.parseDouble(values[2]) != Integer.MAX_VALUE) {
					location.setAltitude(Double.parseDouble(values[2]));
				}
				if (values.length > 3) {
					location.setTime(Long.parseLong(values[3]));
				}
				// Replaying the points through addTrackPoint rebuilds length, altitudes and times
				// as if they had been recorded.
				addTrackPoint(location);
			}
		}
	}

	private void addTrackPoint(Location location) {
		Location previous = getLastTrackPoint();
		if (previous != null) {
			double distance = previous.distanceTo(location);
			mLength += distance;
			long duration = location.getTime() - previous.getTime();
			// Speed needs both times, so points with time 0 add length but no time or speed. 12 m
			// in 8000 ms is 1.5 m/s, at least 0.5, so 8 s count as movement.
			if (duration > 0 && previous.getTime() > 0) {
				double speed = distance * 1000 / duration;
				if (speed >= MIN_MOVING_SPEED) {
					mMovementTimeMs += duration;
				}
				// Uses the speed the fix reports, else the computed one.
				mMaxSpeed = Math.max(mMaxSpeed, location.hasSpeed() ? location.getSpeed() : speed);
			}
		}
		if (location.hasAltitude()) {
			double altitude = location.getAltitude();
			// The first altitude sets min and max, so neither starts from 0.
			if (!mHasAltitude) {
				mMaxAltitude = altitude;
				mMinAltitude = altitude;
				mHasAltitude = true;
			}
			mMaxAltitude = Math.max(mMaxAltitude, altitude);
			mMinAltitude = Math.min(mMinAltitude, altitude);
			if (mLastAltitudePoint != null) {
				double difference = altitude - mLastAltitudePoint.getAltitude();
				if (difference > 0) {
					mAscent += difference;
				} else {
					// A negative difference adds to descent as a positive value; a difference of 0
					// adds nothing.
					mDescent -= difference;
				}
			}
			mLastAltitudePoint = location;
		}
		mTrackPoints.add(location);
	}

	public int getCurrentRecordingTimeInSeconds() {
		return mRecordingTime;
	}

	public int getCurrentMovementTimeInSeconds() {
		return (int) (mMovementTimeMs / 1000);
	}

	public double getLengthInMeters() {
		return mLength;
	}

	/** The highest recorded altitude in meters; 0 when no point has one. */
	public double getMaxAltitude() {
		return mMaxAltitude;
	}

	/** The lowest recorded altitude in meters; 0 when no point has one. */
	public double getMinAltitude() {
		return mMinAltitude;
	}

	/** Ascent and descent in meters, both positive. */
	public double[] getAscentAndDescent() {
		return new double[] { mAscent, mDescent };
	}

	public double getTotalAverageSpeedInKmh() {
		// Averages over the whole recording time: 3000 m in 3600 s gives 3 km/h.
		return mRecordingTime > 0 ? mLength / mRecordingTime * 3.6 : 0;
	}

	public double getAverageSpeedInKmh() {
		// Averages over movement time only, so standing still does not lower it; under one second
		// of movement gives 0.
		return mMovementTimeMs >= 1000 ? mLength / (mMovementTimeMs / 1000.0) * 3.6 : 0;
	}

	public double getMaxSpeedInKmh() {
		return mMaxSpeed * 3.6;
	}

	public void onLocationChanged(Location location) {
		// Every fix is reported as the estimate, before it may be recorded.
		for (ITrackRecorderListener listener : copyOfListeners()) {
			listener.onNewEstimatedLocation(location);
		}
		if (mStatus == RecordingStatus.RECORDING) {
			addTrackPoint(location);
			for (ITrackRecorderListener listener : copyOfListeners()) {
				listener.onNewTrackPoint(mTrackPoints, location);
			}
		}
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onProviderDisabled(String provider) {
	}
}

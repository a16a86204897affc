package de.mirorix.routeguidance;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;

import com.google.android.gms.maps.LocationSource;

import de.mirorix.location.LocationManagement;
import de.mirorix.routing.Routing;
import de.mirorix.utils.UnitUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The worker of route guidance, without a view: it takes the route from its arguments (a
 * GuidanceInput bundle), asks for the route's crossings, follows the own position along the
 * route and reports to its activity, an IRouteGuidanceListener: the distance and direction of the
 * next turn and of the one after, the leg up to the next turn, the summary, and the warnings when
 * the position is off the route or no position comes. Without crossings every bend of the route
 * counts as a turn.
 */
public class RouteGuidanceBackendFragment extends Fragment implements LocationSource.OnLocationChangedListener {
	/** Farther from the route than this (meters) counts as off the route. */
	private static final double OFF_ROUTE_DISTANCE = 40;
	/** Without a position for this long (ms) the no-GPS warning shows. */
	private static final long NO_GPS_DELAY = 20000;
	/** Bends sharper than this (degrees) are turns when no crossings are known. */
	private static final float MIN_TURN_ANGLE = 12.5f;
	/** km/h for the duration of a route that has none. */
	private static final double DEFAULT_SPEED = 4;

	private GuidanceInput mInput;
	private List<Location> mPoints = new ArrayList<Location>();
	/** Meters along the route up to each point. */
	private double[] mAlong;
	/** Point indices of the turns, ascending. */
	private List<Integer> mTurns = new ArrayList<Integer>();
	private List<Location> mCrossingPoints = new ArrayList<Location>();
	private boolean mInProgress;
	private Location mLastLocation;
	private long mStartTime;
	private final Handler mHandler = new Handler();
	private final Runnable mNoGpsWarning = new Runnable() {
		@Override
		public void run() {
			if (getListener() != null) {
				getListener().applyNoGpsWarning();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		mStartTime = System.currentTimeMillis();
		mInput = GuidanceInput.loadFromBundle(getArguments());
		String geometry = mInput.getGeometry();
		if (geometry != null && geometry.length() > 0) {
			for (String point : geometry.split(" ")) {
				String[] values = point.split(",");
				Location location = new Location("route");
				location.setLongitude(Double.parseDouble(values[0]));
				location.setLatitude(Double.parseDouble(values[1]));
				mPoints.add(location);
			}
		}
		mAlong = new double[mPoints.size()];
		for (int i = 1; i < mPoints.size(); i++) {
			mAlong[i] = mAlong[i - 1] + mPoints.get(i - 1).distanceTo(mPoints.get(i));
		}
		loadCrossings(geometry);
	}

	private void loadCrossings(final String geometry) {
		mInProgress = true;
		new AsyncTask<Void, Void, Crossings>() {
			@Override
			protected Crossings doInBackground(Void... params) {
				return Routing.getCrossingsForGeometry(geometry);
			}

			@Override
			protected void onPostExecute(Crossings crossings) {
				mTurns.clear();
				mCrossingPoints.clear();
				if (crossings != null) {
					for (Crossings.Crossing crossing : crossings.getCrossings()) {
						if (crossing.getIndex() > 0 && crossing.getIndex() < mPoints.size() - 1) {
							mTurns.add(crossing.getIndex());
						}
						Location location = new Location("crossing");
						location.setLatitude(crossing.getLatitude());
						location.setLongitude(crossing.getLongitude());
						mCrossingPoints.add(location);
					}
				} else {
					for (int i = 1; i < mPoints.size() - 1; i++) {
						if (Math.abs(getTurnAngle(i)) >= MIN_TURN_ANGLE) {
							mTurns.add(i);
						}
					}
				}
				mInProgress = false;
				if (getListener() != null) {
					getListener().showProgress(false);
					refreshMap();
				}
			}
		}.execute();
	}

	@Override
	public void onResume() {
		super.onResume();
		LocationManagement.instance().addLocationListener(this);
		mHandler.postDelayed(mNoGpsWarning, NO_GPS_DELAY);
	}

	@Override
	public void onPause() {
		mHandler.removeCallbacks(mNoGpsWarning);
		LocationManagement.instance().removeLocationListener(this);
		super.onPause();
	}

	public boolean isInProgress() {
		return mInProgress;
	}

	/** Draws the route, its crossings and, once known, the own position again. */
	public void refreshMap() {
		IRouteGuidanceListener listener = getListener();
		if (listener == null || !listener.mapAvailable() || mPoints.size() < 2) {
			return;
		}
		listener.drawRoute(MapFactory.createRoute(mInput.getGeometry()));
		listener.drawCrossings(MapFactory.createWaypoints(mCrossingPoints));
		if (mLastLocation != null) {
			onLocationChanged(mLastLocation);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		mLastLocation = location;
		mHandler.removeCallbacks(mNoGpsWarning);
		mHandler.postDelayed(mNoGpsWarning, NO_GPS_DELAY);
		IRouteGuidanceListener listener = getListener();
		if (listener == null || mPoints.size() < 2) {
			return;
		}

		// the nearest point of the route: segment, share of it, distance
		int segment = 0;
		double share = 0;
		double distance = Double.MAX_VALUE;
		for (int i = 0; i + 1 < mPoints.size(); i++) {
			double[] projection = project(location, mPoints.get(i), mPoints.get(i + 1));
			if (projection[1] < distance) {
				segment = i;
				share = projection[0];
				distance = projection[1];
			}
		}
		double along = mAlong[segment] + share * (mAlong[segment + 1] - mAlong[segment]);
		Location onRoute = interpolate(mPoints.get(segment), mPoints.get(segment + 1), share);
		double total = mAlong[mPoints.size() - 1];

		int next = mPoints.size() - 1;
		int afterNext = -1;
		for (int k = 0; k < mTurns.size(); k++) {
			if (mTurns.get(k) > segment) {
				next = mTurns.get(k);
				afterNext = k + 1 < mTurns.size() ? mTurns.get(k + 1) : mPoints.size() - 1;
				break;
			}
		}

		if (distance > OFF_ROUTE_DISTANCE) {
			listener.applyLeavedRouteWarning(UnitUtils.getLengthValue(distance));
		} else {
			listener.applyDirection(getDirection(next));
			listener.applyDistance(UnitUtils.getLengthValue(mAlong[next] - along));
			if (afterNext >= 0) {
				listener.applyNextDirection(getDirection(afterNext));
				listener.applyNextDistance(UnitUtils.getLengthValue(mAlong[afterNext] - mAlong[next]));
			} else {
				listener.applyNextDistance(null);
			}
		}

		if (listener.mapAvailable()) {
			listener.drawBeeline(distance > OFF_ROUTE_DISTANCE ? MapFactory.createBeeline(location, onRoute) : null);
			List<Location> leg = new ArrayList<Location>();
			leg.add(onRoute);
			leg.addAll(mPoints.subList(segment + 1, next + 1));
			listener.drawLeg(MapFactory.createHighlightedRoute(leg));
			listener.drawMyLocation(MapFactory.createMyLocation(location));
		}

		int totalMinutes = mInput.getTime() > 0 ? mInput.getTime() : (int) Math.round(total / 1000 / DEFAULT_SPEED * 60);
		int elapsedMinutes = (int) ((System.currentTimeMillis() - mStartTime) / 60000);
		listener.applyGuidanceState(new GuidanceState(total, along, totalMinutes, elapsedMinutes));
	}

	private Direction getDirection(int point) {
		return point >= mPoints.size() - 1 ? Direction.TARGET : Direction.getByAngle(getTurnAngle(point));
	}

	/** The turn at an inner point of the route in degrees, negative to the left. */
	private float getTurnAngle(int point) {
		float in = mPoints.get(point - 1).bearingTo(mPoints.get(point));
		float out = mPoints.get(point).bearingTo(mPoints.get(point + 1));
		float angle = out - in;
		while (angle > 180) {
			angle -= 360;
		}
		while (angle < -180) {
			angle += 360;
		}
		return angle;
	}

	/**
	 * The location's foot on the segment a-b in a local plane: the share of the way from a (0 to
	 * 1) and the distance in meters.
	 */
	private static double[] project(Location location, Location a, Location b) {
		double metersPerDegreeLat = 111320;
		double metersPerDegreeLon = 111320 * Math.cos(Math.toRadians(a.getLatitude()));
		double bx = (b.getLongitude() - a.getLongitude()) * metersPerDegreeLon;
		double by = (b.getLatitude() - a.getLatitude()) * metersPerDegreeLat;
		double px = (location.getLongitude() - a.getLongitude()) * metersPerDegreeLon;
		double py = (location.getLatitude() - a.getLatitude()) * metersPerDegreeLat;
		double lengthSquared = bx * bx + by * by;
		double share = lengthSquared > 0 ? Math.max(0, Math.min(1, (px * bx + py * by) / lengthSquared)) : 0;
		double dx = px - share * bx;
		double dy = py - share * by;
		return new double[] { share, Math.sqrt(dx * dx + dy * dy) };
	}

	private static Location interpolate(Location a, Location b, double share) {
		Location location = new Location("route");
		location.setLatitude(a.getLatitude() + share * (b.getLatitude() - a.getLatitude()));
		location.setLongitude(a.getLongitude() + share * (b.getLongitude() - a.getLongitude()));
		return location;
	}

	private IRouteGuidanceListener getListener() {
		return (IRouteGuidanceListener) getActivity();
	}
}

/*
 * A bound service that checks every position from LocationManagement against the points in its
 * options while clients are bound. A point with a geolocation within PROXIMITY_RADIUS_M triggers
 * one notification that opens DetailsTabActivity for it. mNotifiedIds keeps that point from
 * notifying again until setOptions replaces the options. setOptions also checks the last known
 * position at once, so a user already standing near a point is notified without waiting for a new
 * fix.
 */
package de.mirorix.location;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.maps.LocationSource;

import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.objects.TourOrPoi;

import java.util.HashSet;
import java.util.Set;

/**
 * While bound, watches the device position and, on coming near one of the points with audio or
 * video content, notifies the user once per point; the notification opens that point.
 */
public class LocalService extends Service implements LocationSource.OnLocationChangedListener {
	/** Meters within which a point counts as reached. */
	public static final float PROXIMITY_RADIUS_M = 50;
	/**
	 * All notifications share this id, so a newer one replaces the one still shown for an earlier
	 * point.
	 */
	private static final int NOTIFICATION_ID = 4711;
	private final IBinder mBinder = new LocalBinder();
	/**
	 * Starts with no points, so positions that arrive before setOptions notify nothing.
	 */
	private LocalServiceOptions mOptions = new LocalServiceOptions(null);
	private Set<String> mNotifiedIds = new HashSet<String>();

	public class LocalBinder extends Binder {
		public LocalService getService() {
			return LocalService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Position updates for this service begin with binding. addLocationListener ignores a
		// second add of the same listener.
		LocationManagement.instance().addLocationListener(this);
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Called once all clients have unbound. Removing the listener lets LocationManagement stop
		// its updates if nobody else listens.
		LocationManagement.instance().removeLocationListener(this);
		return false;
	}

	public void setOptions(LocalServiceOptions options) {
		mOptions = options;
		mNotifiedIds.clear();
		Location location = LocationManagement.instance().getLastKnownLocation();
		if (location != null) {
			onLocationChanged(location);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		for (TourOrPoi poi : mOptions.getMultimediaPois()) {
			// The add comes last, so an id is recorded only when its point is within reach. It
			// returns false for an id already recorded, which skips repeats.
			if (poi.hasGeolocation() && LocationUtils.getDistance(location, poi) <= PROXIMITY_RADIUS_M && mNotifiedIds.add(poi.getId())) {
				notifyNear(poi);
			}
		}
	}

	private void notifyNear(TourOrPoi poi) {
		Intent intent = new Intent(this, DetailsTabActivity.class);
		intent.putExtra("objectId", poi.getId());
		intent.putExtra("objectType", poi.getType());
		intent.putExtra("headerText", poi.getTitle());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Each point's id hash gives its own request code, which keeps the pending intents of
		// different points apart. FLAG_UPDATE_CURRENT writes this point's extras into an existing
		// intent with that code.
		PendingIntent pending = PendingIntent.getActivity(this, poi.getId() != null ? poi.getId().hashCode() : 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.icon)
				.setContentTitle(poi.getTitle()).setContentText(getString(R.string.Sie_sind_in_der_Naehe)).setContentIntent(pending)
				.setAutoCancel(true);
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, builder.build());
	}
}

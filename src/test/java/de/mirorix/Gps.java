package de.mirorix;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import de.mirorix.location.LocationManagement;

import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/** The device's GPS in tests: a fix a second after the last one (the location manager drops faster ones). */
public final class Gps {

	private Gps() {
	}

	/** No fix known: the location singleton, which keeps the first test's location manager and fix, starts anew. */
	public static void none() throws Exception {
		Field unique = LocationManagement.class.getDeclaredField("unique");
		unique.setAccessible(true);
		unique.set(null, null);
	}

	public static void fix(double lat, double lon, double alt) {
		ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(1));
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAltitude(alt);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).simulateLocation(location);
		ShadowLooper.shadowMainLooper().idle();
	}
}

/*
 * Tests the peak finder and the AR view of listed objects with no real hardware. Orientation comes
 * from accelerometer and magnetic-field readings fed straight to the activity's onSensorChanged by
 * hold. Position comes from a GPS fix simulated on the shadow LocationManager. The markers end up
 * in the shared ARData list, which fix polls and find searches. drawAndFind then lays out and
 * draws the view and probes the marker's click area to get a screen point to tap.
 */
package de.mirorix.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.location.LocationManagement;
import de.mirorix.objects.TourOrPoiParcelable;

import java.lang.reflect.Field;
import java.util.ArrayList;

/** The peak finder and the AR view of listed objects, with sensors and GPS played by the shadows. */
@RunWith(RobolectricTestRunner.class)
public class AugmentedRealityTest {

	// upright, the camera facing south, and facing north-east (earth field: horizontal part plus 20 µT down)
	private static final float[] UPRIGHT = { 0, 9.81f, 0 };
	/**
	 * Lying flat, gravity points along the z axis instead of the y axis.
	 */
	private static final float[] FLAT = { 0, 0, 9.81f };
	private static final float[] SOUTH = { 0, -20f, 30f };
	/**
	 * The horizontal part, -21.2 on both x and z, has a length of about 30 (21.2 times the square
	 * root of 2), the same strength as SOUTH's horizontal 30, only turned by 135 degrees.
	 */
	private static final float[] NORTH_EAST = { -21.2f, -20f, -21.2f };
	private static final float[] FLAT_FIELD = { 0, 20f, -30f };

	/**
	 * Both sensors are created anew in setUp for each test; hold tags its events with them so the
	 * activity can tell the readings apart.
	 */
	private Sensor mAccelerometer;
	private Sensor mMagneticField;
	private LocationManager mLocationManager;

	@Before
	public void setUp() throws Exception {
		// LocationManagement keeps the LocationManager of the first test's application
		Field unique = LocationManagement.class.getDeclaredField("unique");
		unique.setAccessible(true);
		// Clearing the static singleton makes LocationManagement fetch this test's
		// LocationManager, the one that fix simulates locations on.
		unique.set(null, null);
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		mAccelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		mMagneticField = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		// Registering both sensor types lets the activity find them when it sets up its sensor
		// listening.
		shadowOf(sensors).addSensor(mAccelerometer);
		shadowOf(sensors).addSensor(mMagneticField);
		mLocationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The GPS provider is switched on so the activity's location requests reach the provider
		// that fix feeds.
		shadowOf(mLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	private void hold(SensorsActivity activity, float[] gravity, float[] field) {
		// The readings go straight to the activity's listener and not through the SensorManager.
		// One of each kind is sent, so the activity always has a full pair to work out the
		// orientation from.
		activity.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(mAccelerometer).setValues(gravity).setTimestamp(1).build());
		activity.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(mMagneticField).setValues(field).setTimestamp(1).build());
	}

	/** A fix, then waits until the markers are loaded and the progress dialog is gone. */
	private void fix(double latitude, double longitude, double altitude) throws InterruptedException {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAltitude(altitude);
		location.setTime(System.currentTimeMillis());
		shadowOf(mLocationManager).simulateLocation(location);
		// Waits up to 200 rounds of 20 ms, about 4 seconds, while no markers are loaded or the
		// latest dialog still shows.
		for (int i = 0; i < 200 && (ARData.getMarkers().isEmpty() || ShadowDialog.getLatestDialog().isShowing()); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Draws the AR view at 800x480 and returns a point on the marker, or null when it is not on screen. */
	private float[] drawAndFind(AugmentedView view, ARMarker marker) {
		// Exact measure and layout at 800x480 come before drawing, so the markers get their screen
		// positions from a known view size.
		view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 800, 480);
		view.draw(new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888)));
		// Probes every 4th pixel, 200 by 120 points, and returns the first one the marker's click
		// area accepts, scanning column by column from the left.
		for (int x = 0; x < 800; x += 4) {
			for (int y = 0; y < 480; y += 4) {
				if (marker.handleClick(x, y)) {
					return new float[] { x, y };
				}
			}
		}
		return null;
	}

	private ARMarker find(String name) {
		// Returns the first marker with that exact name, or null when none is loaded.
		for (ARMarker marker : ARData.getMarkers()) {
			if (marker.getName().equals(name)) {
				return marker;
			}
		}
		return null;
	}

	@Test
	public void peakFinderShowsPeaksAroundThePositionAndTheMapWhenTiltedDown() throws Exception {
		AugmentedReality activity = Robolectric.buildActivity(AugmentedReality.class).setup().get();
		hold(activity, UPRIGHT, SOUTH);
		fix(47.60, 10.30, 900);

		// The fix's altitude of 900 is shown rounded to whole metres.
		assertEquals("900 m", ((TextView) activity.findViewById(R.id.ar_textview_altitude)).getText().toString());
		// within the AR range (77.5 km): the Allgäu peaks; beyond it: none
		assertNotNull(find("Zugspitze (DE/AT)"));
		assertNull(find("Hesselberg"));
		ARMarker gruenten = find("Grünten");
		// Distances are in metres: 6700 with a tolerance of 100 accepts 6600 to 6800, and the same
		// distance shows below as "6,7 km".
		assertEquals(6700, gruenten.getDistance(), 100);

		float[] point = drawAndFind((AugmentedView) activity.findViewById(R.id.ar_augmented_view), gruenten);
		assertNotNull(point);
		activity.findViewById(R.id.ar_augmented_view).dispatchTouchEvent(
				MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, point[0], point[1], 0));
		// The tap opens the mountain's details asynchronously, so this waits up to 100 rounds of
		// 20 ms for the altitude text.
		for (int i = 0; i < 100 && !"1738 m".equals(textOf(activity, R.id.textview_mountain_map_fragment_altitude)); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("1738 m", textOf(activity, R.id.textview_mountain_map_fragment_altitude));
		assertEquals("6,7 km", textOf(activity, R.id.textview_mountain_map_fragment_distance));
		assertEquals("Grünten", activity.getSupportActionBar().getTitle());

		// Back returns to the AR view; tilting down for more than 500 ms shows the map, raising it the AR view
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(activity.findViewById(R.id.ar_augmented_view));
		hold(activity, FLAT, FLAT_FIELD);
		// Sleeping 600 ms and then sending the same reading again lets the activity see the pose
		// held for longer than 500 ms.
		Thread.sleep(600);
		hold(activity, FLAT, FLAT_FIELD);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(activity.findViewById(R.id.mountain_map_fragment_container));
		hold(activity, UPRIGHT, SOUTH);
		Thread.sleep(600);
		hold(activity, UPRIGHT, SOUTH);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(activity.findViewById(R.id.mountain_map_fragment_container));
	}

	private static String textOf(Activity activity, int id) {
		TextView view = (TextView) activity.findViewById(id);
		// Returns null when the view is not in the layout, so the polling loop above keeps waiting
		// instead of failing.
		return view == null ? null : view.getText().toString();
	}

	@Test
	public void pickingAListedObjectReturnsItsId() throws Exception {
		// The fields are written in the order the CREATOR reads them, and setDataPosition(0)
		// rewinds the parcel, since reading would otherwise start at its end.
		Parcel parcel = Parcel.obtain();
		parcel.writeString("Fuggerei");
		parcel.writeString("2001");
		parcel.writeString(null);
		parcel.writeDouble(48.3693);
		parcel.writeDouble(10.9049);
		parcel.writeDouble(0);
		parcel.setDataPosition(0);
		ArrayList<TourOrPoiParcelable> objects = new ArrayList<TourOrPoiParcelable>();
		objects.add(TourOrPoiParcelable.CREATOR.createFromParcel(parcel));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AugmentedReality.class);
		// The mode travels as the enum's name string.
		intent.putExtra(AugmentedReality.INTENT_EXTRA_ARMODE, AugmentedReality.ARMode.TOURORPOIS.name());
		intent.putParcelableArrayListExtra(AugmentedReality.INTENT_EXTRA_TOURORPOIS, objects);
		AugmentedReality activity = Robolectric.buildActivity(AugmentedReality.class, intent).setup().get();
		hold(activity, UPRIGHT, NORTH_EAST);
		// The fix lies south-west of the object (48.36 below 48.3693, 10.89 below 10.9049), so
		// with the camera facing north-east the object is in view.
		fix(48.36, 10.89, 480);

		ARMarker fuggerei = find("Fuggerei");
		float[] point = drawAndFind((AugmentedView) activity.findViewById(R.id.ar_augmented_view), fuggerei);
		assertNotNull(point);
		activity.findViewById(R.id.ar_augmented_view).dispatchTouchEvent(
				MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, point[0], point[1], 0));

		// In this mode, tapping a marker picks the object: the activity finishes with RESULT_OK
		// and the object's id under "objectId".
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("2001", shadowOf(activity).getResultIntent().getStringExtra("objectId"));
	}
}

package de.mirorix.ar;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;

import com.google.android.gms.maps.LocationSource;

import de.mirorix.activities.ActionBarActivity;
import de.mirorix.location.LocationManagement;

/**
 * Base of the screens that follow how the device is held and where it is: while resumed it listens
 * to the accelerometer and the magnetic field, turns both into the orientation (Calculator), and
 * hands every position fix to useNewLocation.
 */
public abstract class SensorsActivity extends ActionBarActivity implements SensorEventListener,
		LocationSource.OnLocationChangedListener {

	private SensorManager mSensorManager;

	private float[] mGravity = null;
	private float[] mGeomagnetic = null;
	private final float[] mRotation = new float[9];

	@Override
	public void onResume() {
		super.onResume();
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		for (int type : new int[] { Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD }) {
			Sensor sensor = mSensorManager.getDefaultSensor(type);
			if (sensor != null) {
				mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
			}
		}
		LocationManagement.instance().addLocationListener(this);
		Location last = LocationManagement.instance().getLastKnownLocation();
		if (last != null) {
			useNewLocation(last);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		mSensorManager.unregisterListener(this);
		LocationManagement.instance().removeLocationListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent evt) {
		if (evt.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			mGravity = evt.values.clone();
		} else if (evt.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			mGeomagnetic = evt.values.clone();
		} else {
			return;
		}
		if (mGravity != null && mGeomagnetic != null
				&& SensorManager.getRotationMatrix(mRotation, null, mGravity, mGeomagnetic)) {
			Calculator.calcOrientation(mRotation);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onLocationChanged(Location location) {
		useNewLocation(location);
	}

	/** Every position fix: the AR markers are measured from it. */
	protected void useNewLocation(Location location) {
		ARData.setCurrentLocation(location);
	}
}

/*
 * Shows an altimeter on the shared sensor layout, with its image hidden. Each GPS fix with an
 * altitude updates the value view. Each pressure reading updates the detail view with the pressure
 * and the altitude SensorManager.getAltitude derives from it against standard atmosphere pressure.
 * Both listeners are registered in onResume and removed in onPause, so updates arrive only while
 * the screen is in the foreground.
 */
package de.mirorix.tools;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import de.mirorix.activities.ActionBarActivity;
import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;

/**
 * Altimeter: the altitude from GPS and, on devices with a barometer, the air pressure with the
 * altitude of the standard atmosphere.
 */
public class AltimeterActivity extends ActionBarActivity implements LocationListener, SensorEventListener {

	private LocationManager mLocationManager;
	private SensorManager mSensorManager;
	private TextView mValue;
	private TextView mDetail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tool_sensor_activity);
		setActionBarTitle(R.string.Hoehenmesser);
		findViewById(R.id.tool_image).setVisibility(View.GONE);
		mValue = (TextView) findViewById(R.id.tool_value);
		mDetail = (TextView) findViewById(R.id.tool_detail);
		// The waiting text stays until the first fix that has an altitude.
		mValue.setText(R.string.GPS_Position_wird_bestimmt____);
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// GPS updates come at most once a second, with no minimum distance.
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
		// Pressure readings arrive at the rate meant for screen updates.
		mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE), SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	protected void onPause() {
		// Both listeners are removed before super.onPause, so no update reaches the views while
		// the screen is paused.
		mLocationManager.removeUpdates(this);
		mSensorManager.unregisterListener(this);
		super.onPause();
	}

	public void onLocationChanged(Location location) {
		// Fixes without an altitude are ignored, so the last value stays on screen. The altitude
		// is rounded to whole meters.
		if (location.hasAltitude()) {
			mValue.setText(Math.round(location.getAltitude()) + " m");
		}
	}

	public void onSensorChanged(SensorEvent event) {
		// values[0] holds the pressure in hPa. The derived altitude uses the standard sea-level
		// pressure of 1013.25 hPa, so it is not corrected for local weather. Pressure and altitude
		// are both rounded before formatting.
		float pressure = event.values[0];
		mDetail.setText(getString(R.string.Luftdruck_, Math.round(pressure),
				Math.round(SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, pressure))));
	}

	/**
	 * The remaining callbacks are required by the listener interfaces and do nothing.
	 */
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onProviderDisabled(String provider) {
	}
}

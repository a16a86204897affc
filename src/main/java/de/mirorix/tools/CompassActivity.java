/*
 * Shows the device heading from the accelerometer and magnetic field sensor as degrees plus one of
 * eight compass sectors, and turns a needle image so it keeps pointing north. Listening starts in
 * onResume and ends in onPause. Each event stores the latest reading of its sensor, and once both
 * sensors have delivered one, every event recomputes and shows the heading.
 */
package de.mirorix.tools;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import de.mirorix.activities.ActionBarActivity;
import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;

/**
 * Compass: the heading of the device from its accelerometer and magnetic field sensor, in degrees
 * and as a direction, with a needle that points north.
 */
public class CompassActivity extends ActionBarActivity implements SensorEventListener {

	/**
	 * Eight 45° sectors, clockwise from north; showHeading picks one by index.
	 */
	private static final String[] DIRECTIONS = { "N", "NO", "O", "SO", "S", "SW", "W", "NW" };

	private SensorManager mSensorManager;
	private float[] mGravity;
	private float[] mGeomagnetic;
	private ImageView mNeedle;
	private TextView mValue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tool_sensor_activity);
		setActionBarTitle(R.string.Kompass);
		mNeedle = (ImageView) findViewById(R.id.tool_image);
		mValue = (TextView) findViewById(R.id.tool_value);
		((TextView) findViewById(R.id.tool_detail)).setText(R.string.Halten_Sie_das_Geraet_waagerecht_);
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
		mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	protected void onPause() {
		mSensorManager.unregisterListener(this);
		super.onPause();
	}

	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// Copied because the framework may reuse the values array for later events.
			mGravity = event.values.clone();
		} else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			mGeomagnetic = event.values.clone();
		}
		float[] rotation = new float[9];
		if (mGravity != null && mGeomagnetic != null && SensorManager.getRotationMatrix(rotation, null, mGravity, mGeomagnetic)) {
			float[] orientation = new float[3];
			SensorManager.getOrientation(rotation, orientation);
			// The azimuth comes in radians between -π and π, and adding 360 before the modulo maps
			// it to 0..359: -90.4° gives round(269.6) = 270, and -0.2° gives 360 % 360 = 0.
			showHeading((int) Math.round(Math.toDegrees(orientation[0]) + 360) % 360);
		}
	}

	void showHeading(int degrees) {
		// Adding 22 centres each sector on its direction: 337° gives 359 / 45 = 7 (NW), 338° wraps
		// to 0 (N), and 23° gives 45 / 45 = 1.
		mValue.setText(degrees + "° " + DIRECTIONS[((degrees + 22) % 360) / 45]);
		// Turning the needle against the heading keeps it pointing north.
		mNeedle.setRotation(-degrees);
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}

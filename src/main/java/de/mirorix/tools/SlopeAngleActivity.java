/*
 * Shows how steeply the device is tilted against the horizontal, using the accelerometer alone,
 * and turns an indicator image by the matching amount. The listener is registered in onResume and
 * removed in onPause, and each reading is shown at once, without smoothing.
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
 * Slope angle: the tilt of the device against the horizontal, from the accelerometer, while it
 * lies on the slope.
 */
public class SlopeAngleActivity extends ActionBarActivity implements SensorEventListener {

	private SensorManager mSensorManager;
	private ImageView mIndicator;
	private TextView mValue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tool_sensor_activity);
		setActionBarTitle(R.string.Hangneigung);
		mIndicator = (ImageView) findViewById(R.id.tool_image);
		mValue = (TextView) findViewById(R.id.tool_value);
		((TextView) findViewById(R.id.tool_detail)).setText(R.string.Legen_Sie_das_Geraet_auf_den_Hang_);
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	protected void onPause() {
		mSensorManager.unregisterListener(this);
		super.onPause();
	}

	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		// Angle between gravity and the device's z axis: flat gives 0° and upright gives 90°.
		// abs(z) makes face-down read like face-up, so values stay within 0..90. With x = 0 and y
		// = z the result is atan2(y, y) = 45°.
		int degrees = (int) Math.round(Math.toDegrees(Math.atan2(Math.sqrt(x * x + y * y), Math.abs(z))));
		mValue.setText(degrees + "°");
		// The image turns by the complement: 90 when the device lies flat, 0 when it stands
		// upright.
		mIndicator.setRotation(90 - degrees);
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}

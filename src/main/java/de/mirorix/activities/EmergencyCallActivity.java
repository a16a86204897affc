/*
 * Shows one call button for each entry of the emergency number array, labelled with the title at
 * the same index. It also shows the current position as latitude, longitude and, when known,
 * altitude. Location updates are received only between onResume and onPause. On resume the last
 * known location is shown at once.
 */
package de.mirorix.activities;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.LocationSource;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.location.LocationFormat;
import de.mirorix.location.LocationManagement;

/**
 * Emergency call: the own position to tell the rescue service, and a button for each emergency
 * number that calls it.
 */
public class EmergencyCallActivity extends ActionBarActivity implements LocationSource.OnLocationChangedListener {

	/**
	 * Rewritten by onLocationChanged on every update.
	 */
	private TextView mPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.emergency_call_activity);
		setActionBarTitle(R.string.Notruf);
		mPosition = (TextView) findViewById(R.id.emergency_position);

		ViewGroup numbers = (ViewGroup) findViewById(R.id.emergency_numbers);
		// Titles are read by the numbers' index, so the titles array needs at least as many
		// entries as the numbers array.
		String[] titles = getResources().getStringArray(R.array.emergency_number_titles);
		final String[] phoneNumbers = getResources().getStringArray(R.array.emergency_numbers);
		for (int i = 0; i < phoneNumbers.length; i++) {
			// A final copy per button, so each listener dials its own number.
			final String number = phoneNumbers[i];
			Button button = new Button(this);
			button.setText(titles[i] + ": " + number);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// ACTION_CALL places the call directly rather than opening the dialer.
					startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number)));
				}
			});
			numbers.addView(button);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The last known location is shown before registering, so the text is filled at once; a
		// null location shows the "being determined" message.
		onLocationChanged(LocationManagement.instance().getLastKnownLocation());
		LocationManagement.instance().addLocationListener(this);
	}

	@Override
	protected void onPause() {
		// Unregistered before super.onPause, so no updates reach a paused screen.
		LocationManagement.instance().removeLocationListener(this);
		super.onPause();
	}

	public void onLocationChanged(Location location) {
		if (location == null) {
			mPosition.setText(R.string.GPS_Position_wird_bestimmt____);
			return;
		}
		String position = getString(R.string.Breite_) + " " + LocationFormat.getCoordinateDegreesString(location.getLatitude()) + "\n"
				+ getString(R.string.Laenge_) + " " + LocationFormat.getCoordinateDegreesString(location.getLongitude());
		if (location.hasAltitude()) {
			// Altitude is rounded to whole metres, e.g. 512.6 gives "513 m".
			position += "\n" + getString(R.string.Hoehe_) + " " + Math.round(location.getAltitude()) + " m";
		}
		mPosition.setText(position);
	}
}

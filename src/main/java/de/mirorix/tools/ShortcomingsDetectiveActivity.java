/*
 * Lets the user describe a defect, shows the current position and an optional photo, and hands a
 * mail with all three to a mail app the user picks. The position arrives through the location
 * listener, which is added in onResume and removed in onPause. The photo path comes back from
 * CameraActivity and survives recreation through the saved instance state. send refuses an empty
 * description; otherwise it builds the mail from the latest position and photo.
 */
package de.mirorix.tools;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.LocationSource;

import de.mirorix.activities.ActionBarActivity;
import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.application.MyApplication;
import de.mirorix.location.LocationManagement;

import java.io.File;
import java.util.Locale;

/**
 * Feedback to the trail management: a defect on a trail, described in a text, with the own
 * position and an optional photo, sent by mail. Extra "headerText" is the title and the mail's
 * subject.
 */
public class ShortcomingsDetectiveActivity extends ActionBarActivity implements LocationSource.OnLocationChangedListener {

	private static final int PHOTO_REQUEST_CODE = 1;
	/**
	 * Bundle key under which the photo path outlives recreation of the activity.
	 */
	private static final String KEY_IMAGE_PATH = "imagePath";

	private String mTitle;
	private EditText mDescription;
	private TextView mPositionView;
	private ImageView mImageView;
	private Location mLocation;
	/**
	 * Path of the chosen photo, or null; send attaches a file only when it is set.
	 */
	private String mImagePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shortcomings_detective_activity);
		mTitle = getIntent().getStringExtra("headerText");
		if (mTitle == null) {
			mTitle = getString(R.string.Feedback_an_das_Wegemanagement);
		}
		setActionBarTitle(mTitle);

		mDescription = (EditText) findViewById(R.id.shortcomings_description);
		mPositionView = (TextView) findViewById(R.id.shortcomings_position);
		mImageView = (ImageView) findViewById(R.id.shortcomings_image);
		findViewById(R.id.shortcomings_photo).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ShortcomingsDetectiveActivity.this, CameraActivity.class);
				// The camera stores its photo below a "shortcomings" folder in the app's cache
				// directory.
				intent.putExtra(CameraActivity.EXTRA_STORAGE_PATH,
						new File(MyApplication.getCacheDirectory(ShortcomingsDetectiveActivity.this), "shortcomings").getAbsolutePath());
				startActivityForResult(intent, PHOTO_REQUEST_CODE);
			}
		});
		findViewById(R.id.shortcomings_send).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				send();
			}
		});
		// Restores the photo after recreation; the image view stays hidden when no path was saved.
		if (savedInstanceState != null) {
			showImage(savedInstanceState.getString(KEY_IMAGE_PATH));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Shows the last known position at once instead of waiting for the first update; null
		// shows the waiting text.
		onLocationChanged(LocationManagement.instance().getLastKnownLocation());
		LocationManagement.instance().addLocationListener(this);
	}

	@Override
	protected void onPause() {
		LocationManagement.instance().removeLocationListener(this);
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_IMAGE_PATH, mImagePath);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled camera or an empty result leaves the current photo as it is.
		if (requestCode == PHOTO_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
			showImage(data.getStringExtra(CameraActivity.EXTRA_URI));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showImage(String path) {
		mImagePath = path;
		if (path != null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decodes at a quarter of width and height, a sixteenth of the pixels: a 4000×3000
			// photo becomes 1000×750.
			options.inSampleSize = 4;
			mImageView.setImageBitmap(BitmapFactory.decodeFile(path, options));
			mImageView.setVisibility(View.VISIBLE);
		}
	}

	public void onLocationChanged(Location location) {
		mLocation = location;
		mPositionView.setText(location != null ? formatPosition(location) : getString(R.string.GPS_Position_wird_bestimmt____));
	}

	private static String formatPosition(Location location) {
		// Locale.US keeps the decimal point a dot under a German locale, e.g. "1.500000,
		// -2.250000".
		return String.format(Locale.US, "%.6f, %.6f", location.getLatitude(), location.getLongitude());
	}

	private void send() {
		String description = mDescription.getText().toString().trim();
		// Text of only whitespace counts as empty, since it is trimmed first.
		if (description.length() == 0) {
			Toast.makeText(this, R.string.Bitte_beschreiben_Sie_den_Mangel_, Toast.LENGTH_SHORT).show();
			return;
		}
		StringBuilder body = new StringBuilder(description).append("\n\n");
		body.append(getString(R.string.Position_)).append(' ');
		// Without any fix so far, the position line says unknown.
		body.append(mLocation != null ? formatPosition(mLocation) : getString(R.string.unbekannt));

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.shortcomings_detective_recipient) });
		intent.putExtra(Intent.EXTRA_SUBJECT, mTitle);
		intent.putExtra(Intent.EXTRA_TEXT, body.toString());
		if (mImagePath != null) {
			// The stored photo is attached as a file URI.
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(mImagePath)));
		}
		// The chooser lets the user pick the mail app and carries the same title as the subject.
		startActivity(Intent.createChooser(intent, mTitle));
	}
}

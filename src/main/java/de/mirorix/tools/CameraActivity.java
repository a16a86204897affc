/*
 * Starts the system image capture with a file in the given folder as its output, then turns the
 * camera's result into this activity's own result. The target path is made once in onCreate and
 * kept in the saved state, so it survives if this activity is recreated while the camera runs.
 * onActivityResult checks that the file exists before returning its path.
 */
package de.mirorix.tools;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;

/**
 * Takes a photo with the device's camera into the folder given as "extra_storage_path" and
 * returns RESULT_OK with the image's absolute path as "uri", or RESULT_CANCELED.
 */
public class CameraActivity extends Activity {

	public static final String EXTRA_STORAGE_PATH = "extra_storage_path";
	public static final String EXTRA_URI = "uri";
	private static final String KEY_IMAGE_PATH = "imagePath";
	private static final int CAPTURE_REQUEST_CODE = 1;

	private String mImagePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the activity is recreated, only the path is restored and the capture is not started
		// again, so the camera opens just once.
		if (savedInstanceState != null) {
			mImagePath = savedInstanceState.getString(KEY_IMAGE_PATH);
			return;
		}
		// The storage path extra must be present. mkdirs creates missing folders, and its result
		// is not checked.
		File folder = new File(getIntent().getStringExtra(EXTRA_STORAGE_PATH));
		folder.mkdirs();
		// The file name is built from the current time in milliseconds.
		mImagePath = new File(folder, "image_" + System.currentTimeMillis() + ".png").getAbsolutePath();

		Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		capture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mImagePath)));
		try {
			startActivityForResult(capture, CAPTURE_REQUEST_CODE);
		} catch (ActivityNotFoundException e) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_IMAGE_PATH, mImagePath);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results of other request codes are ignored and do not finish the activity.
		if (requestCode == CAPTURE_REQUEST_CODE) {
			// Success needs both RESULT_OK and the file on disk. The "uri" extra holds the plain
			// absolute path.
			if (resultCode == RESULT_OK && new File(mImagePath).exists()) {
				setResult(RESULT_OK, new Intent().putExtra(EXTRA_URI, mImagePath));
			} else {
				setResult(RESULT_CANCELED);
			}
			finish();
		}
	}
}

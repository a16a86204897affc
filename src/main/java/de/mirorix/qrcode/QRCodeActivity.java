package de.mirorix.qrcode;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import de.mirorix.activities.ActionBarActivity;
import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.activities.GMapActivity;
import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.application.AppProperties;
import de.mirorix.navigation.UriHandler;
import de.mirorix.utils.Log;

/**
 * The QR code scanner: decodes the camera's preview frames until one holds a QR code, then opens
 * what it names. A link of the app's own scheme, {@code <scheme>://<type>/<id>}, opens the object's
 * details ({@code <scheme>://map} the map), with the code's content for the map layers and its
 * parameters startTabKey, forcedSingleTabKey and updatePolicy; any other link is opened as a page
 * link.
 */
public class QRCodeActivity extends ActionBarActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private Camera mCamera;
	private boolean mDone;

	@Override
	protected void onCreate(Bundle instanceState) {
		super.onCreate(instanceState);
		// the camera's preview is landscape; the screen opened afterwards returns to portrait
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.qrcode_activity);
		setActionBarTitle(R.string.qrcode_help_title);
		SurfaceView preview = (SurfaceView) findViewById(R.id.qrcodePreview);
		preview.getHolder().addCallback(this);
	}

	@Override
	protected void onPause() {
		releaseCamera();
		super.onPause();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			mCamera = Camera.open();
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
			mCamera.setOneShotPreviewCallback(this);
		}
		catch (Exception e) {
			Log.e(getClass(), "camera not available: " + e.getMessage());
			releaseCamera();
			Toast.makeText(this, R.string.Die_Kamera_ist_nicht_verfuegbar, Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseCamera();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (mDone || mCamera == null) {
			return;
		}
		Camera.Size size = camera.getParameters().getPreviewSize();
		String content = decode(data, size.width, size.height);
		if (content != null) {
			mDone = true;
			onCodeScanned(content);
		}
		else if (mCamera != null) {
			mCamera.setOneShotPreviewCallback(this);
		}
	}

	/** The text of the QR code in a preview frame (YUV, luminance first), or null if none is found. */
	static String decode(byte[] data, int width, int height) {
		try {
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
			Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
			return result.getText();
		}
		catch (Exception e) {
			return null;
		}
	}

	/** Opens what the scanned content names and closes the scanner. */
	void onCodeScanned(String content) {
		Uri uri = Uri.parse(content);
		String scheme = AppProperties.getApiSettings().getApiKey();
		if (scheme.equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null) {
			Intent intent = new Intent(this, uri.getHost().equals("map") ? GMapActivity.class : DetailsTabActivity.class);
			intent.setData(uri);
			intent.putExtra("qrCodeContent", content);
			intent.putExtra(DetailsTabActivity.EXTRA_ORIENTATION_PORTRAIT, true);
			for (String key : new String[] { "startTabKey", "forcedSingleTabKey", "updatePolicy" }) {
				if (uri.getQueryParameter(key) != null) {
					intent.putExtra(key, uri.getQueryParameter(key));
				}
			}
			startActivity(intent);
		}
		else {
			UriHandler.handleUrl(this, content);
		}
		finish();
	}

	private void releaseCamera() {
		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}
}

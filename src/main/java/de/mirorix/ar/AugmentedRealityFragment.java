package de.mirorix.ar;

import android.content.Context;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.utils.Log;

import java.io.IOException;

/**
 * The AR screen: the camera picture with the AugmentedView on top and the own altitude in a
 * corner. The camera runs while the preview surface exists.
 */
public class AugmentedRealityFragment extends Fragment implements SurfaceHolder.Callback {

	private View.OnTouchListener mOnTouchListener;

	private AugmentedView mAugmentedView;

	private TextView mTextViewAltitude;

	private String mAltitudeString = "";

	private Camera mCamera;

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.augmented_reality_fragment, container, false);
		SurfaceView preview = (SurfaceView) rootView.findViewById(R.id.ar_camera_preview);
		preview.getHolder().addCallback(this);
		// Needed by the camera preview before Android 3.0.
		preview.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mAugmentedView = (AugmentedView) rootView.findViewById(R.id.ar_augmented_view);
		mAugmentedView.setOnTouchListener(mOnTouchListener);
		mTextViewAltitude = (TextView) rootView.findViewById(R.id.ar_textview_altitude);
		mTextViewAltitude.setText(mAltitudeString);
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mAugmentedView = null;
		mTextViewAltitude = null;
	}

	/** Touches on the AR view go to the listener, in AR view coordinates. */
	public void setOnTouchListener(View.OnTouchListener listener) {
		mOnTouchListener = listener;
		if (mAugmentedView != null) {
			mAugmentedView.setOnTouchListener(listener);
		}
	}

	/** The AR view, or null while the fragment shows none. */
	public AugmentedView getAugmentedView() {
		return mAugmentedView;
	}

	public void setAltitudeString(String altitude) {
		mAltitudeString = altitude;
		if (mTextViewAltitude != null) {
			mTextViewAltitude.setText(altitude);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			mCamera = Camera.open();
			if (mCamera != null) {
				mCamera.setPreviewDisplay(holder);
				mCamera.setDisplayOrientation(getDisplayOrientation());
			}
		} catch (IOException e) {
			Log.e(getClass(), "camera preview failed: " + e.getMessage());
		} catch (RuntimeException e) {
			// no camera, or another app holds it: the markers show without the picture
			Log.e(getClass(), "camera not available: " + e.getMessage());
			mCamera = null;
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (mCamera != null) {
			mCamera.startPreview();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	/**
	 * Turns the back camera's picture upright for the screen's current rotation; phone cameras are
	 * mounted for landscape, 90 degrees from the natural portrait.
	 */
	private int getDisplayOrientation() {
		int rotation = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
				.getRotation();
		int degrees = rotation == Surface.ROTATION_90 ? 90 : rotation == Surface.ROTATION_180 ? 180
				: rotation == Surface.ROTATION_270 ? 270 : 0;
		return (90 - degrees + 360) % 360;
	}
}

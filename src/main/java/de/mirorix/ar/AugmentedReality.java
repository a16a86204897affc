/*
 * Hosts an AR camera-view fragment and, in peak-finder mode, a map fragment that replaces it while
 * the device is tilted down or after a marker is touched. Accelerometer and magnetic events
 * repaint the AR view and drive the tilt switch. Location fixes that carry altitude create the
 * data source for the mode and, when that source asks for a refresh, load markers in the
 * background into ARData and the map fragment. A touch on a marker either selects it or, in
 * TOURORPOIS mode, returns its id as the activity result; other touches pan the AR view.
 * mBlockPitchSwitch and mShowingMap are shared by the sensor, touch, dialog and back-stack
 * handlers.
 */
package de.mirorix.ar;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.framework.AsynchronousTask;
import de.mirorix.location.LocationManagement;
import de.mirorix.objects.TourOrPoiParcelable;
import de.mirorix.utils.Log;

import java.util.List;

public class AugmentedReality extends SensorsActivity implements View.OnTouchListener,
		FragmentManager.OnBackStackChangedListener, DialogInterface.OnDismissListener {

	public enum ARMode {
		PEAKFINDER, TOURORPOIS
	}

	public static final String INTENT_EXTRA_TOURORPOIS = "ar_tourorpois";

	public static final String INTENT_EXTRA_ARMODE = "armode";

	private AugmentedRealityFragment mAugmentedRealityFragment;

	public static final float MAX_ZOOM = 150f;
	public static final float MIN_ZOOM = 5f;

	public static boolean portrait = false;
	public static boolean useCollisionDetection = false;

	private CacheDataSource mCacheDatasource;

	private ProgressDialog mProgressDialog;

	private ARMapFragment mMapFragment;
	/**
	 * mShowingMap tells whether the map fragment occupies the container. mBlockPitchSwitch
	 * suppresses tilt switching; it is set at creation in peak-finder mode and when a marker opens
	 * the map, and cleared when a dialog is dismissed or the back stack empties.
	 */
	private boolean mShowingMap = false;
	private boolean mBlockPitchSwitch = false;

	/**
	 * Times in milliseconds when the pitch first crossed the threshold in either direction; -1
	 * means no timer is running.
	 */
	private long mPitchDownTimestamp = -1;
	private long mPitchUpTimestamp = -1;

	/**
	 * True from an ACTION_DOWN that hit no marker until ACTION_UP; mFlingStart holds the last raw
	 * touch position.
	 */
	private boolean mFlinging = false;
	private PointF mFlingStart = new PointF();

	private AsynchronousTask<Void, Void, Void> mARMarkerLoaderTask = null;

	private ARMode mARMode = ARMode.PEAKFINDER;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.augmented_reality_activity);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Without the extra the mode defaults to PEAKFINDER; an unknown name makes valueOf throw.
		mARMode = getIntent().hasExtra(INTENT_EXTRA_ARMODE) ? ARMode.valueOf(getIntent().getStringExtra(
				INTENT_EXTRA_ARMODE)) : ARMode.PEAKFINDER;
		// Only peak-finder mode gets a map fragment; in TOURORPOIS mode mMapFragment stays null,
		// which disables the tilt switch and the map updates.
		if (mARMode == ARMode.PEAKFINDER) {
			mMapFragment = ARMapFragment.newInstance(mARMode);
			mBlockPitchSwitch = true;
		}
		mAugmentedRealityFragment = new AugmentedRealityFragment();
		mAugmentedRealityFragment.setOnTouchListener(this);
		getSupportFragmentManager().beginTransaction()
				.add(R.id.augmented_reality_fragmentcontainer, mAugmentedRealityFragment).commit();

		setActionBarTitle("");
		hideActionBar();
		getSupportFragmentManager().addOnBackStackChangedListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The GPS dialog appears only before any data source exists; cancelling it finishes the
		// activity, and dismissing it unblocks tilt switching through onDismiss.
		if (mCacheDatasource == null && LocationManagement.instance().isGpsProviderEnabled()) {
			mProgressDialog = ProgressDialog.show(this, "", getString(R.string._GPS_wird_abgefragt___), true, true,
					new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					});
			mProgressDialog.setOnDismissListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e(this.getClass(), "Activity destroyed");
		ARData.reset(); // reset marker
	}

	@Override
	public void onSensorChanged(SensorEvent evt) {
		super.onSensorChanged(evt);
		if (evt.sensor.getType() == Sensor.TYPE_ACCELEROMETER || evt.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			if (mAugmentedRealityFragment != null && mAugmentedRealityFragment.getAugmentedView() != null) {
				mAugmentedRealityFragment.getAugmentedView().postInvalidate();
			}
			if (mMapFragment != null && !mBlockPitchSwitch) {
				// The pitch must stay at or below -70 for more than 500 ms. For example, a reading
				// of -75 at t=0 starts the timer, and a further reading at t=600 swaps in the map.
				if (!mShowingMap && Calculator.getPitch() <= -70) {
					mPitchUpTimestamp = -1;
					if (mPitchDownTimestamp == -1) {
						mPitchDownTimestamp = System.currentTimeMillis();
					} else if (mPitchDownTimestamp + 500 < System.currentTimeMillis()) {
						// Clears the selection so that a map opened by tilting highlights nothing.
						mMapFragment.setSelectedMarkerTitle(null);
						getSupportFragmentManager().beginTransaction()
								.replace(R.id.augmented_reality_fragmentcontainer, mMapFragment).addToBackStack(null)
								.commit();
						mShowingMap = true;
						showActionBar();
					}
				} else if (mShowingMap && Calculator.getPitch() > -70) {
					mPitchDownTimestamp = -1;
					if (mPitchUpTimestamp == -1) {
						mPitchUpTimestamp = System.currentTimeMillis();
					} else if (mPitchUpTimestamp + 500 < System.currentTimeMillis()) {
						Log.e(this.getClass(), "replacing mapfragment");
						getSupportFragmentManager().popBackStack();
						mShowingMap = false;
						hideActionBar();
					}
				} else {
					// Any reading that does not continue the current direction resets both timers,
					// so the 500 ms must hold across consecutive readings.
					mPitchDownTimestamp = -1;
					mPitchUpTimestamp = -1;
				}
			}
		}
	}

	/**
	 * touch event handling
	 */
	@Override
	public boolean onTouch(View view, MotionEvent me) {
		boolean consumed = false;
		// Multi-touch events skip marker picking and panning.
		if (me.getPointerCount() == 1) {
			if (!mFlinging && me.getAction() == MotionEvent.ACTION_DOWN) {
				// The first marker, in ARData order, whose handleClick accepts the point wins; a
				// hit returns false without panning.
				for (ARMarker marker : ARData.getMarkers()) {
					if (marker.handleClick(me.getX(), me.getY())) {
						markerTouched(marker);
						return consumed;
					}
				}
				mFlinging = true;
				mFlingStart.x = me.getRawX();
				mFlingStart.y = me.getRawY();
			} else if (mFlinging && me.getAction() == MotionEvent.ACTION_MOVE) {
				if (mAugmentedRealityFragment != null && mAugmentedRealityFragment.getAugmentedView() != null) {
					// Pans by the change since the last event in raw screen coordinates; moving
					// from x=100 to x=130 adds +30.
					mAugmentedRealityFragment.getAugmentedView().addTranslation(me.getRawX() - mFlingStart.x,
							me.getRawY() - mFlingStart.y);
					mFlingStart.x = me.getRawX();
					mFlingStart.y = me.getRawY();
				}
			} else if (mFlinging && me.getAction() == MotionEvent.ACTION_UP) {
				if (mAugmentedRealityFragment != null && mAugmentedRealityFragment.getAugmentedView() != null) {
					mAugmentedRealityFragment.getAugmentedView().addTranslation(me.getRawX() - mFlingStart.x,
							me.getRawY() - mFlingStart.y);
				}
				mFlinging = false;
			}
		}
		// During a pan the event counts as consumed even when the Activity's own handler does not
		// consume it.
		if (mFlinging || super.onTouchEvent(me)) {
			consumed = true;
		}
		return consumed;
	}

	@Override
	protected void useNewLocation(Location location) {
		super.useNewLocation(location);

		// Fixes without altitude get no further handling here.
		if (location.hasAltitude()) {

			if (mAugmentedRealityFragment != null) {
				mAugmentedRealityFragment.setAltitudeString(Math.round(location.getAltitude()) + " m");
			}

			// The data source is created once, at the first fix with altitude; TOURORPOIS takes
			// its elements from the intent extra.
			if (mCacheDatasource == null) {
				switch (mARMode) {
				case TOURORPOIS:
					List<TourOrPoiParcelable> elements = getIntent()
							.getParcelableArrayListExtra(INTENT_EXTRA_TOURORPOIS);
					mCacheDatasource = new TourOrPoiDataSource(this, elements);
					break;
				case PEAKFINDER:
					mCacheDatasource = new MountainDataSource(this);
					break;
				}
			}

			synchronized (mCacheDatasource) {
				// A new load starts only when the source asks for one and no earlier task is still
				// running, so fixes that arrive during a load start nothing.
				if (mCacheDatasource.shouldRefreshMarkers(location)
						&& (mARMarkerLoaderTask == null || mARMarkerLoaderTask.getStatus() == AsyncTask.Status.FINISHED)) {
					mARMarkerLoaderTask = new AsynchronousTask<Void, Void, Void>() {

						@Override
						protected void onPreExecute() {
							// The loading dialog shows only while the source is empty and no other
							// dialog is showing.
							if (mCacheDatasource.size() == 0 && (mProgressDialog == null || !mProgressDialog.isShowing())) {
								mProgressDialog = ProgressDialog.show(AugmentedReality.this, "",
										getString(mARMode == ARMode.PEAKFINDER ? R.string._Gipfel_werden_geladen_____
												: R.string._Wird_geladen_____), true,
										true, new DialogInterface.OnCancelListener() {
											@Override
											public void onCancel(DialogInterface dialog) {
												finish();
											}
										});
								mProgressDialog.setOnDismissListener(AugmentedReality.this);
							}
						}

						@Override
						protected Void doInBackground(Void... params) {
							List<ARMarker> oldMarkers = null;
							// Existing markers are kept so they can be removed from ARData once
							// resetMarkers and getMarkers have produced the new list.
							if (mCacheDatasource.size() > 0) {
								oldMarkers = mCacheDatasource.getMarkers();
								mCacheDatasource.resetMarkers();
							}
							final List<ARMarker> markers = mCacheDatasource.getMarkers();

							if (oldMarkers != null) {
								ARData.removeMarkers(oldMarkers);
							}
							ARData.addMarkers(markers);

							if (mMapFragment != null) {
								// the map fragment changes its map, which only the UI thread may do
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mMapFragment.setMarkers(markers);
									}
								});
							}
							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							// Dismissing the dialog also unblocks tilt switching through
							// onDismiss; exceptions from dismiss are printed and ignored.
							if (mProgressDialog != null && mProgressDialog.isShowing()) {
								try {
									mProgressDialog.dismiss();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					};
					mARMarkerLoaderTask.runOnThreadPool();
				}
			}
		}
	}

	protected void markerTouched(ARMarker marker) {
		// In TOURORPOIS mode only IdIconARMarker returns "objectId" and finishes; other marker
		// types are ignored. In peak-finder mode the map opens on the touched peak, with tilt
		// switching blocked until the back stack empties.
		switch (mARMode) {
		case TOURORPOIS:
			if (marker instanceof IdIconARMarker) {
				String id = ((IdIconARMarker) marker).getId();
				Intent data = new Intent();
				data.putExtra("objectId", id);
				setResult(RESULT_OK, data);
				finish();
			}
			break;
		case PEAKFINDER:
			mBlockPitchSwitch = true;
			mShowingMap = true;
			mMapFragment.setSelectedMarkerTitle(marker.getName());
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.augmented_reality_fragmentcontainer, mMapFragment).addToBackStack(null).commit();
			showActionBar();
			break;

		}

	}

	/**
	 * @return float[2]: [0] -> minAR distance in meter, [1] -> maxAR distance in meter
	 */
	public static float[] getARRangeLimits() {
		// Gives about 29166.67 m as the minimum ((24.166666 + 5) * 1000) and about 77500 m as the
		// maximum ((3 * 24.166666 + 5) * 1000).
		float part = 24.166666f;
		float[] rangeLimits = { (1 * part + 5) * 1000, (3 * part + 5) * 1000 };
		return rangeLimits;
	}

	@Override
	public void onBackStackChanged() {
		// Once the map is popped, the AR state comes back: title cleared, action bar hidden and
		// tilt switching enabled again.
		if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
			setActionBarTitle("");
			hideActionBar();
			mBlockPitchSwitch = false;
			mShowingMap = false;
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Any dismissed dialog, GPS or loading, re-enables tilt switching.
		mBlockPitchSwitch = false;
	}

	@Override
	public void onBackPressed() {
		// Back only pops the map while switching is blocked; a map opened by tilting leaves the
		// flag false, so back then finishes the activity.
		if (mBlockPitchSwitch && getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStack();
		} else {
			finish();
		}
	}
}

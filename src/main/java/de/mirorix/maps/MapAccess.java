package de.mirorix.maps;

import android.app.Activity;
import android.graphics.Point;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

/**
 * Access to a map for the screens that draw on it. The map may be missing (no map service), which
 * mapAvailable() tells; the other methods need it.
 */
public class MapAccess {
	/** Padding in pixels around bounds the camera is fitted to. */
	private static final int BOUNDS_PADDING = 40;
	private GoogleMap mMap;
	private GoogleMap.OnCameraChangeListener mCameraChangeListener;
	private Activity mOnTopActivity;
	private MarkerHolder mOnTopHolder;

	public interface MarkerHolder {
		Marker getMarker();
	}

	public MapAccess(GoogleMap map) {
		mMap = map;
		if (map != null) {
			map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				@Override
				public void onCameraChange(CameraPosition position) {
					raiseOnTopMarker();
					if (mCameraChangeListener != null) {
						mCameraChangeListener.onCameraChange(position);
					}
				}
			});
		}
	}

	public boolean mapAvailable() {
		return mMap != null;
	}

	public GoogleMap getGoogleMap() {
		return mMap;
	}

	public float getZoom() {
		return mMap.getCameraPosition().zoom;
	}

	public LatLng getPosition() {
		return mMap.getCameraPosition().target;
	}

	public LatLngBounds getVisibleBounds() {
		return mMap.getProjection().getVisibleRegion().latLngBounds;
	}

	public Projection getProjection() {
		return mMap.getProjection();
	}

	public LatLng getLatLngFromScreenLocation(Point point) {
		return mMap.getProjection().fromScreenLocation(point);
	}

	public void moveTo(LatLng position, float zoom) {
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, zoom));
	}

	public void moveToBounds(LatLngBounds bounds) {
		mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, BOUNDS_PADDING));
	}

	public void animateTo(LatLng position) {
		mMap.animateCamera(CameraUpdateFactory.newLatLng(position));
	}

	public void animateTo(LatLng position, float zoom) {
		mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, zoom));
	}

	/**
	 * Turns the map north up and untilted at the given zoom, keeping its center.
	 */
	public void animateToNormalizedMapWithZoom(float zoom) {
		mMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(getPosition(), zoom, 0, 0)));
	}

	public Marker addMarker(MarkerOptions options) {
		return mMap.addMarker(options);
	}

	public Polyline addPolyline(PolylineOptions options) {
		return mMap.addPolyline(options);
	}

	public void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener) {
		mMap.setOnMarkerClickListener(listener);
	}

	public void setOnCameraChangeListener(GoogleMap.OnCameraChangeListener listener) {
		mCameraChangeListener = listener;
	}

	/**
	 * Keeps the holder's marker above the others: it is raised now and after every camera change,
	 * on the activity's UI thread.
	 */
	public void setMarkerToBeOnTop(Activity activity, MarkerHolder holder) {
		mOnTopActivity = activity;
		mOnTopHolder = holder;
		raiseOnTopMarker();
	}

	private void raiseOnTopMarker() {
		if (mOnTopHolder == null) {
			return;
		}
		final MarkerHolder holder = mOnTopHolder;
		mOnTopActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Marker marker = holder.getMarker();
				if (marker != null) {
					marker.showInfoWindow();
				}
			}
		});
	}
}

// Stand-in for the map renderer's GoogleMap (Google Maps is not served here): it draws no map, but keeps the
// markers, polylines, tile overlays, camera and map type, and calls back its listeners when its view is tapped.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the markers, polylines, tile overlays and camera that MapView draws. Adding markers or
 * polylines runs one redraw task, which keeps at most one info window open and then has the view
 * repaint. Taps and long presses come back from the view through onTap and onLongPress.
 */
public final class GoogleMap {
	public static final int MAP_TYPE_NONE = 0;
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	private static final float MIN_ZOOM = 2f, MAX_ZOOM = 21f;
	/** Touch radius of a marker in pixels. */
	private static final int MARKER_HIT_RADIUS = 30;

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private final MapView mView;
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private final List<Polyline> mPolylines = new ArrayList<Polyline>();
	private final List<TileOverlay> mTileOverlays = new ArrayList<TileOverlay>();
	private final UiSettings mUiSettings = new UiSettings();
	private final Runnable mRedraw;
	private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
	private int mMapType = MAP_TYPE_NORMAL;
	private boolean mMyLocationEnabled;
	private LocationSource mLocationSource;
	private Location mMyLocation;
	private Marker mInfoWindowMarker;
	private OnMarkerClickListener mOnMarkerClickListener;
	private OnCameraChangeListener mOnCameraChangeListener;
	private OnMapClickListener mOnMapClickListener;
	private OnMapLongClickListener mOnMapLongClickListener;
	private OnInfoWindowClickListener mOnInfoWindowClickListener;
	private InfoWindowAdapter mInfoWindowAdapter;
	private CameraUpdate mPendingBoundsUpdate;

	GoogleMap(MapView view) {
		mView = view;
		mRedraw = new Runnable() {
			@Override
			public void run() {
				if (mInfoWindowMarker != null && (!mInfoWindowMarker.isInfoWindowShown() || !getMarkers().contains(mInfoWindowMarker))) {
					mInfoWindowMarker = null;
				}
				for (Marker marker : getMarkers()) {
					if (marker.isInfoWindowShown() && marker != mInfoWindowMarker) {
						if (mInfoWindowMarker != null) {
							mInfoWindowMarker.hideInfoWindow();
						}
						mInfoWindowMarker = marker;
					}
				}
				mView.refresh();
			}
		};
	}

	public final Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, mMarkers, mRedraw);
		synchronized (mMarkers) {
			mMarkers.add(marker);
		}
		mRedraw.run();
		return marker;
	}

	public final Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options, mPolylines, mRedraw);
		synchronized (mPolylines) {
			mPolylines.add(polyline);
		}
		mRedraw.run();
		return polyline;
	}

	/**
	 * Unlike the real map, no tiles are ever fetched or drawn, and adding an overlay runs no
	 * redraw.
	 */
	public final TileOverlay addTileOverlay(TileOverlayOptions options) {
		TileOverlay overlay = new TileOverlay(options, mTileOverlays);
		synchronized (mTileOverlays) {
			mTileOverlays.add(overlay);
		}
		return overlay;
	}

	/** Removes every marker, polyline and tile overlay. */
	public final void clear() {
		synchronized (mMarkers) {
			mMarkers.clear();
		}
		synchronized (mPolylines) {
			mPolylines.clear();
		}
		synchronized (mTileOverlays) {
			mTileOverlays.clear();
		}
		mRedraw.run();
	}

	/** Stand-in only: the markers on the map, the topmost last. */
	public final List<Marker> getMarkers() {
		synchronized (mMarkers) {
			return new ArrayList<Marker>(mMarkers);
		}
	}

	/** Stand-in only: the polylines on the map. */
	public final List<Polyline> getPolylines() {
		synchronized (mPolylines) {
			return new ArrayList<Polyline>(mPolylines);
		}
	}

	/** Stand-in only: the tile overlays on the map. */
	public final List<TileOverlay> getTileOverlays() {
		synchronized (mTileOverlays) {
			return new ArrayList<TileOverlay>(mTileOverlays);
		}
	}

	public final CameraPosition getCameraPosition() {
		return mCamera;
	}

	public final float getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	public final float getMinZoomLevel() {
		return MIN_ZOOM;
	}

	public final Projection getProjection() {
		return new Projection(mCamera.target, mCamera.zoom, mView.widthOrDisplay(), mView.heightOrDisplay());
	}

	public final void moveCamera(CameraUpdate update) {
		// The real map throws IllegalStateException for a bounds update made before layout. Here
		// the update is kept, and onSizeKnown applies it once the view has a width.
		if (update.mBounds != null && mView.getWidth() == 0) {
			// bounds need the map's size: the update waits for the view's layout
			mPendingBoundsUpdate = update;
			return;
		}
		mPendingBoundsUpdate = null;
		LatLng target = update.mTarget != null ? update.mTarget : mCamera.target;
		float zoom = Float.isNaN(update.mZoom) ? mCamera.zoom : update.mZoom;
		if (update.mBounds != null) {
			double west = Projection.worldX(update.mBounds.southwest.longitude);
			double east = Projection.worldX(update.mBounds.northeast.longitude);
			if (east < west) {
				east += 1;
			}
			double north = Projection.worldY(update.mBounds.northeast.latitude);
			double south = Projection.worldY(update.mBounds.southwest.latitude);
			double width = Math.max(1, mView.widthOrDisplay() - 2 * update.mPadding);
			double height = Math.max(1, mView.heightOrDisplay() - 2 * update.mPadding);
			double spanX = Math.max(east - west, 1e-12) * Projection.TILE_SIZE;
			double spanY = Math.max(south - north, 1e-12) * Projection.TILE_SIZE;
			zoom = (float) Math.min(Math.log(width / spanX), Math.log(height / spanY)) / (float) Math.log(2);
			target = Projection.fromWorld((west + east) / 2, (north + south) / 2);
		}
		// Tilt and bearing always reset to 0, and zoom is held to the fixed range 2 to 21. The
		// real map keeps the current tilt and bearing.
		mCamera = new CameraPosition(target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)), 0, 0);
		mView.refresh();
		if (mOnCameraChangeListener != null) {
			mOnCameraChangeListener.onCameraChange(mCamera);
		}
	}

	/** The stand-in does not animate: the camera is there at once. */
	public final void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public final int getMapType() {
		return mMapType;
	}

	public final void setMapType(int type) {
		mMapType = type;
		mView.refresh();
	}

	public final UiSettings getUiSettings() {
		return mUiSettings;
	}

	public final boolean isMyLocationEnabled() {
		return mMyLocationEnabled;
	}

	/**
	 * With no location source set, nothing ever reports a position, whereas the real map falls
	 * back on its own location provider.
	 */
	public final void setMyLocationEnabled(boolean enabled) {
		if (enabled == mMyLocationEnabled) {
			return;
		}
		mMyLocationEnabled = enabled;
		if (mLocationSource != null) {
			if (enabled) {
				activateLocationSource();
			} else {
				mLocationSource.deactivate();
			}
		}
	}

	public final void setLocationSource(LocationSource source) {
		if (mLocationSource != null && mMyLocationEnabled) {
			mLocationSource.deactivate();
		}
		mLocationSource = source;
		if (source != null && mMyLocationEnabled) {
			activateLocationSource();
		}
	}

	private void activateLocationSource() {
		mLocationSource.activate(new LocationSource.OnLocationChangedListener() {
			@Override
			public void onLocationChanged(Location location) {
				mMyLocation = location;
				mView.refresh();
			}
		});
	}

	/** The last position the location source reported while my-location is on, or null. */
	public final Location getMyLocation() {
		return mMyLocationEnabled ? mMyLocation : null;
	}

	public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mOnMarkerClickListener = listener;
	}

	public final void setOnCameraChangeListener(OnCameraChangeListener listener) {
		mOnCameraChangeListener = listener;
	}

	public final void setOnMapClickListener(OnMapClickListener listener) {
		mOnMapClickListener = listener;
	}

	public final void setOnMapLongClickListener(OnMapLongClickListener listener) {
		mOnMapLongClickListener = listener;
	}

	public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		mOnInfoWindowClickListener = listener;
	}

	public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		mInfoWindowAdapter = adapter;
	}

	/** The view has its size: a bounds update that waited for it is applied. */
	void onSizeKnown() {
		if (mPendingBoundsUpdate != null) {
			moveCamera(mPendingBoundsUpdate);
		}
	}

	InfoWindowAdapter getInfoWindowAdapter() {
		return mInfoWindowAdapter;
	}

	Marker getInfoWindowMarker() {
		return mInfoWindowMarker;
	}

	Location getShownLocation() {
		return getMyLocation();
	}

	/** A tap on the view: the topmost marker within reach is clicked, otherwise the map. */
	void onTap(int x, int y) {
		List<Marker> markers = getMarkers();
		Projection projection = getProjection();
		for (int i = markers.size() - 1; i >= 0; i--) {
			Marker marker = markers.get(i);
			Point p = projection.toScreenLocation(marker.getPosition());
			// The hit area is a 60-pixel square centred on the marker's point, not the bounds of
			// its icon as on the real map.
			if (Math.abs(p.x - x) <= MARKER_HIT_RADIUS && Math.abs(p.y - y) <= MARKER_HIT_RADIUS) {
				if (mOnMarkerClickListener == null || !mOnMarkerClickListener.onMarkerClick(marker)) {
					// the default: show the info window and center the marker
					marker.showInfoWindow();
					moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
				}
				return;
			}
		}
		if (mInfoWindowMarker != null) {
			mInfoWindowMarker.hideInfoWindow();
		}
		if (mOnMapClickListener != null) {
			mOnMapClickListener.onMapClick(projection.fromScreenLocation(new Point(x, y)));
		}
	}

	void onLongPress(int x, int y) {
		if (mOnMapLongClickListener != null) {
			mOnMapLongClickListener.onMapLongClick(getProjection().fromScreenLocation(new Point(x, y)));
		}
	}

	void onInfoWindowTap() {
		if (mInfoWindowMarker != null && mOnInfoWindowClickListener != null) {
			mOnInfoWindowClickListener.onInfoWindowClick(mInfoWindowMarker);
		}
	}
}

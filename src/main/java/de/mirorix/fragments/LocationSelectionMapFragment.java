/*
 * A map screen for picking a place. It starts at the place passed in, if that is valid. Each tap
 * moves a single marker and replaces the activity's result, so leaving the screen returns the last
 * chosen point with RESULT_OK.
 */
package de.mirorix.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import de.mirorix.bundles.MapLocation;
import de.mirorix.maps.MapAccess;

/**
 * A map on which the user picks a place by tapping it. The place is marked and becomes the
 * screen's result (extra "mapLocation"); argument "mapLocation" is where it starts.
 */
public class LocationSelectionMapFragment extends BaseMapFragment {
	/**
	 * The zoom used when centring on the starting place.
	 */
	private static final float LOCATION_ZOOM = 14f;
	private Marker mMarker;

	@Override
	protected boolean hidesContentPanel(Bundle args) {
		return true;
	}

	@Override
	protected void onMapAvailable(final MapAccess map) {
		MapLocation location = getArguments() != null ? (MapLocation) getArguments().getParcelable("mapLocation") : null;
		if (location != null && location.isValid()) {
			select(map, location.asLatLng());
			map.moveTo(location.asLatLng(), LOCATION_ZOOM);
		}
		map.getGoogleMap().setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng point) {
				select(map, point);
			}
		});
	}

	private void select(MapAccess map, LatLng point) {
		// Only one marker is kept: the previous one is removed before the new one is added.
		if (mMarker != null) {
			mMarker.remove();
		}
		mMarker = map.addMarker(new MarkerOptions().position(point));
		Intent result = new Intent();
		// Carries the raw coordinates. Before any tap, the result comes from the valid starting
		// place, if there is one.
		result.putExtra("mapLocation", new MapLocation(point.latitude, point.longitude));
		getActivity().setResult(Activity.RESULT_OK, result);
	}
}

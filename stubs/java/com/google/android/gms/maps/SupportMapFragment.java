// Stand-in for the map renderer's SupportMapFragment: it shows the stand-in's plain map view.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
	private MapView mMapView;

	public static SupportMapFragment newInstance() {
		return new SupportMapFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (mMapView == null) {
			mMapView = new MapView(inflater.getContext());
		} else if (mMapView.getParent() != null) {
			((ViewGroup) mMapView.getParent()).removeView(mMapView);
		}
		return mMapView;
	}

	/** The map, or null before the fragment's view has been made. */
	public final GoogleMap getMap() {
		return mMapView != null ? mMapView.getMap() : null;
	}
}

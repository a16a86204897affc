/*
 * Edits the shared RoutingContainer from the map and mirrors it there. Map taps append waypoints,
 * info-window clicks remove them, and each change runs calculate. calculate draws at once. When
 * checkResults is not empty, it has Routing store the tour and draws again in the callback. draw
 * removes every marker and polyline it made and rebuilds them from the container, so the order of
 * mMarkers follows the container's item order.
 */
package de.mirorix.fragments;

import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import de.mirorix.adapters.DnDListAdapter;
import de.mirorix.maps.MapAccess;
import de.mirorix.objects.RoutingAddress;
import de.mirorix.objects.RoutingContainer;
import de.mirorix.routeguidance.MapFactory;
import de.mirorix.routing.Routing;
import de.mirorix.routing.RoutingResult;
import de.mirorix.views.MapInfoWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * The tour planner on the map: a tap adds a waypoint, a waypoint's info window removes it. The
 * waypoints are lettered markers, and once two are there the legs are routed and drawn, public
 * transport in its means' colour.
 */
public class TourPlanningMapFragment extends BaseMapFragment {

	private MapAccess mMap;
	private MapInfoWindow mInfoWindow;
	/**
	 * Index i holds the marker of container item i, so a clicked marker can be turned back into a
	 * waypoint index.
	 */
	private List<Marker> mMarkers = new ArrayList<Marker>();
	private List<Polyline> mPolylines = new ArrayList<Polyline>();

	@Override
	protected boolean hidesContentPanel(Bundle args) {
		return true;
	}

	@Override
	protected void onMapAvailable(MapAccess map) {
		mMap = map;
		mInfoWindow = new MapInfoWindow(getActivity());
		GoogleMap googleMap = map.getGoogleMap();
		googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
			@Override
			public View getInfoWindow(Marker marker) {
				return mInfoWindow.getWindow(marker);
			}

			@Override
			public View getInfoContents(Marker marker) {
				return mInfoWindow.getContentsWithDeleteButton(marker);
			}
		});
		googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {
				// A marker that draw did not make gives -1 and is ignored.
				int waypoint = mMarkers.indexOf(marker);
				if (waypoint >= 0) {
					RoutingContainer container = RoutingContainer.instance();
					// The marker index goes through getListPosition before removal instead of
					// being used directly.
					container.removeItem(container.getListPosition(waypoint));
					calculate();
				}
			}
		});
		googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng point) {
				// The new waypoint carries only the tapped coordinates and no address text.
				RoutingContainer.instance().addItem(new RoutingAddress(point.latitude, point.longitude, null));
				calculate();
			}
		});
		calculate();
		// The camera is placed only here. Several waypoints are fitted to their bounds, a single
		// one is centred at zoom 13, and with none the camera is left as it is.
		if (mMarkers.size() > 1) {
			// The bounds start as the first marker's point and grow with each marker. Including
			// the first marker again changes nothing.
			LatLngBounds bounds = new LatLngBounds(mMarkers.get(0).getPosition(), mMarkers.get(0).getPosition());
			for (Marker marker : mMarkers) {
				bounds = bounds.including(marker.getPosition());
			}
			map.moveToBounds(bounds);
		} else if (mMarkers.size() == 1) {
			map.moveTo(mMarkers.get(0).getPosition(), 13);
		}
	}

	/** Draws the plan, routes the legs not routed yet and then draws it again. */
	private void calculate() {
		draw();
		if (!RoutingContainer.instance().checkResults().isEmpty()) {
			Routing.storeAsRoutingTour(getActivity(), RoutingContainer.instance(), new Runnable() {
				@Override
				public void run() {
					draw();
				}
			});
		}
	}

	private void draw() {
		// Before onMapAvailable, mMap is null, so calculate can run without drawing anything.
		if (mMap == null || !mMap.mapAvailable()) {
			return;
		}
		for (Marker marker : mMarkers) {
			marker.remove();
		}
		mMarkers.clear();
		for (Polyline polyline : mPolylines) {
			polyline.remove();
		}
		mPolylines.clear();
		RoutingContainer container = RoutingContainer.instance();
		for (int i = 0; i < container.getItemsSize(); i++) {
			RoutingAddress address = container.getItem(i);
			// Titles are letters by position: items 0, 1 and 2 get "A", "B" and "C". The snippet
			// holds the address text.
			mMarkers.add(mMap.addMarker(new MarkerOptions().position(new LatLng(address.getLatitude(), address.getLongitude()))
					.title(String.valueOf((char) ('A' + i))).snippet(DnDListAdapter.convertAddressToString(address))));
		}
		for (RoutingResult result : container.getResultValues()) {
			// Only the first route of each result, and the first leg of that route, is looked at.
			RoutingResult.Route route = result.getRoutes().get(0);
			// The line takes the colour of the selected travel mode unless a step carries Mentz
			// info. The first such step sets the colour from its own travel mode, and later steps
			// are not checked.
			int travelModeDrawable = Routing.getSelectedTravelModeDrawable();
			for (RoutingResult.Step step : route.getLegs().get(0).getSteps()) {
				if (step.getMentzInfo() != null) {
					travelModeDrawable = Routing.getTravelModeDrawable(step.getTravelMode());
					break;
				}
			}
			PolylineOptions line = MapFactory.createRoute(route.getGeometry());
			line.color(Routing.getPolyLineColor(travelModeDrawable));
			mPolylines.add(mMap.addPolyline(line));
		}
	}
}

/*
 * Builds Google Maps option objects for route guidance: the route polyline, crossing markers, the
 * user's position marker, a beeline and a highlighted part of the route. The zIndex values stack
 * them: route 2, highlighted route 3, beeline 4. The caller has to add the returned options to a
 * map.
 */
package de.mirorix.routeguidance;

import android.graphics.Color;
import android.location.Location;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.application.MyApplication;
import de.mirorix.utils.Convert;
import de.mirorix.utils.DimensionUtils;

import java.util.ArrayList;
import java.util.List;

public class MapFactory {

	public static PolylineOptions createRoute(String geometry){
		PolylineOptions route = new PolylineOptions();
		route.zIndex(2);
		route.color(Color.argb(200, 255, 50, 50));
		route.width(DimensionUtils.dpToPx(MyApplication.getAppContext(), 12));

		// geometry ist "lon,lat lon,lat ..."
		String[] firstSplit = geometry.split(" ");
		for(int i=0; i<firstSplit.length; i++){
			String[] secondSplit = firstSplit[i].split(",");
			double lat = Double.valueOf(secondSplit[1]);
			double lon = Double.valueOf(secondSplit[0]);
			route.add(new LatLng(lat, lon));
		}

		return route;
	}

	public static ArrayList<MarkerOptions> createWaypoints(List<Location> waypoints){
		ArrayList<MarkerOptions> markers = new ArrayList<MarkerOptions>();
		for (Location waypoint : waypoints) {
			MarkerOptions marker = new MarkerOptions();
			marker.position(Convert.toLatLng(waypoint));
			marker.anchor(0.5f, 0.5f);
			marker.flat(true);
			marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.routeguidance_crossing));
			markers.add(marker);
		}
		return markers;
	}

	public static MarkerOptions createMyLocation(Location myLocation) {
		MarkerOptions marker = new MarkerOptions();
		marker.position(Convert.toLatLng(myLocation));
		marker.flat(true);
		marker.anchor(0.5f, 0.5f);
		// A bearing switches to the moving icon and rotates it. Since the marker is flat, the
		// rotation turns with the map.
		if (myLocation.hasBearing()) {
			marker.rotation(myLocation.getBearing());
			marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.routeguidance_position_moving));
		} else {
			marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.routeguidance_position));
		}
		return marker;
	}

	public static PolylineOptions createBeeline(Location loc1, Location loc2) {
		// Returns null when either end is missing, so callers must check before adding it to a
		// map.
		if(loc1==null || loc2==null){
			return null;
		}

		PolylineOptions opts = new PolylineOptions();
		opts.zIndex(4);
		opts.color(Color.BLACK);
		// No width was set before this, so the line is 0.7 times the PolylineOptions default
		// width.
		opts.width(opts.getWidth() * 0.7f);
		opts.add(Convert.toLatLng(loc1));
		opts.add(Convert.toLatLng(loc2));
		return opts;
	}

	public static PolylineOptions createHighlightedRoute(List<Location> waypoints) {
		PolylineOptions opts = new PolylineOptions();
		opts.zIndex(3);
		opts.color(Color.argb(200, 85, 0, 0));
		opts.width(DimensionUtils.dpToPx(MyApplication.getAppContext(), 12));
		for (Location waypoint : waypoints) {
			opts.add(Convert.toLatLng(waypoint));
		}
		return opts;
	}
}

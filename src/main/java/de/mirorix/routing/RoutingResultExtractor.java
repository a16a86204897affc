package de.mirorix.routing;

import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.DetailedTourOrPoiType;
import de.mirorix.objects.RoutingContainer;

import java.util.ArrayList;

/**
 * Makes a planned route from the routed legs of a container: the legs in their order (a round
 * tour's closing leg last) joined to one geometry, and the tour's length, duration and altitudes.
 */
public class RoutingResultExtractor {

	private RoutingContainer mRoutingContainer;

	public RoutingResultExtractor(RoutingContainer routingContainer) {
		mRoutingContainer = routingContainer;
	}

	/** Type, network, container, geometry, start and statistics of the planned route. */
	public void fillAllTourValues(DetailedTourOrPoi tour) {
		tour.setType(DetailedTourOrPoiType.routingTour.name());
		tour.setRoutingNetwork(Routing.getSelectedRoutingNetwork().getConfigName());
		tour.setRoutingContainer(mRoutingContainer);
		StringBuilder geometry = new StringBuilder();
		for (RoutingResult.Route route : getRoutes()) {
			String[] points = route.getGeometry().split(" ");
			// a leg starts where the one before ended
			for (int i = geometry.length() == 0 ? 0 : 1; i < points.length; i++) {
				if (geometry.length() > 0) {
					geometry.append(' ');
				}
				geometry.append(points[i]);
			}
		}
		tour.setGeometry(geometry.toString());
		if (geometry.length() > 0) {
			String[] start = geometry.toString().split(" ")[0].split(",");
			tour.setLongitude(Double.parseDouble(start[0]));
			tour.setLatitude(Double.parseDouble(start[1]));
			if (start.length > 2) {
				tour.setAltitude(Double.parseDouble(start[2]));
			}
		}
		fillTourStatistics(tour);
	}

	/**
	 * Length (meters), time (minutes), ascent, descent and the lowest and highest altitude of the
	 * legs; the altitudes come from the third value of each geometry point.
	 */
	public void fillTourStatistics(DetailedTourOrPoi tour) {
		double length = 0;
		int seconds = 0;
		double ascent = 0;
		double descent = 0;
		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;
		for (RoutingResult.Route route : getRoutes()) {
			length += route.getDistance();
			seconds += route.getDuration();
			Double last = null;
			for (String point : route.getGeometry().split(" ")) {
				String[] values = point.split(",");
				if (values.length < 3) {
					continue;
				}
				double altitude = Double.parseDouble(values[2]);
				if (last != null) {
					if (altitude > last) {
						ascent += altitude - last;
					} else {
						descent += last - altitude;
					}
				}
				last = altitude;
				min = Math.min(min, altitude);
				max = Math.max(max, altitude);
			}
		}
		tour.setLength(length);
		tour.setTime(Math.round(seconds / 60f));
		tour.setAscent((int) Math.round(ascent));
		tour.setDescent((int) Math.round(descent));
		if (max >= min) {
			tour.setMinAltitude(min);
			tour.setMaxAltitude(max);
		}
	}

	/** The first route of each routed leg, in the order of the tour. */
	private ArrayList<RoutingResult.Route> getRoutes() {
		ArrayList<RoutingResult.Route> routes = new ArrayList<RoutingResult.Route>();
		for (int p = 0; p + 1 < mRoutingContainer.getItemsSize(); p++) {
			addRoute(routes, mRoutingContainer.getResult(2 * p + 1));
		}
		if (mRoutingContainer.isRoundTour()) {
			addRoute(routes, mRoutingContainer.getResult(-1));
		}
		return routes;
	}

	private static void addRoute(ArrayList<RoutingResult.Route> routes, RoutingResult result) {
		if (result != null && result.isValid()) {
			routes.add(result.getRoutes().get(0));
		}
	}
}

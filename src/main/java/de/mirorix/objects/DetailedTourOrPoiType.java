package de.mirorix.objects;

/**
 * The object types as the web api names them.
 */
public enum DetailedTourOrPoiType {
	tour, poi, hut, gpxtrack, routingTour, skiresort, condition, offer;

	public boolean matches(String type) {
		return name().equalsIgnoreCase(type);
	}

	/**
	 * Tours, planned routes and recorded tracks are tours.
	 */
	public static boolean isTour(String type) {
		return tour.matches(type) || routingTour.matches(type) || gpxtrack.matches(type);
	}
}

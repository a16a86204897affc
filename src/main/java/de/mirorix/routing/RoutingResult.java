package de.mirorix.routing;

import java.util.ArrayList;

/**
 * A routing engine's answer as Gson reads it: a status and the routes, each with its geometry
 * ("lon,lat,alt lon,lat,alt ..."), length in meters, duration in seconds and legs of steps. A
 * public-transport step carries the timetable data (mentzInfo).
 */
public class RoutingResult {
	private String status;
	private ArrayList<Route> routes;

	public String getStatus() {
		return status;
	}

	/** OK with a route that has a geometry and a leg. */
	public boolean isValid() {
		return "OK".equals(status) && routes != null && !routes.isEmpty() && routes.get(0).geometry != null
				&& routes.get(0).legs != null && !routes.get(0).legs.isEmpty();
	}

	public ArrayList<Route> getRoutes() {
		return routes;
	}

	public static class Route {
		private String geometry;
		private double distance;
		private int duration;
		private ArrayList<Leg> legs;

		public String getGeometry() {
			return geometry;
		}

		public double getDistance() {
			return distance;
		}

		/** Seconds. */
		public int getDuration() {
			return duration;
		}

		public ArrayList<Leg> getLegs() {
			return legs;
		}
	}

	public static class Leg {
		private ArrayList<Step> steps;

		public ArrayList<Step> getSteps() {
			return steps;
		}
	}

	public static class Step {
		private String travelMode;
		private Distance distance;
		private TravelTime travelStart;
		private TravelTime travelEnd;
		private Info mentzInfo;

		/** E.g. HIKING, CYCLING, BUS, TRAIN. */
		public String getTravelMode() {
			return travelMode;
		}

		public Distance getDistance() {
			return distance;
		}

		public TravelTime getTravelStart() {
			return travelStart;
		}

		public TravelTime getTravelEnd() {
			return travelEnd;
		}

		/** The timetable data of a public-transport step; null for others. */
		public Info getMentzInfo() {
			return mentzInfo;
		}
	}

	public static class Distance {
		private String text;

		/** Whole meters with the unit letter, e.g. "850m". */
		public String getText() {
			return text;
		}
	}

	/** A departure or arrival, its time as the timetable writes it: HHmm. */
	public static class TravelTime {
		private String time;

		/** E.g. "09:05". */
		public String getReadableTimeString() {
			if (time == null || time.length() != 4) {
				return "";
			}
			return time.substring(0, 2) + ":" + time.substring(2);
		}
	}

	public static class Info {
		private String productName;
		private Stop from;
		private Stop to;

		public String getProductName() {
			return productName;
		}

		public Stop getFrom() {
			return from;
		}

		public Stop getTo() {
			return to;
		}
	}

	public static class Stop {
		private String name;
		private String platformName;

		public String getName() {
			return name;
		}

		public String getPlatformName() {
			return platformName;
		}
	}
}

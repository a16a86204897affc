package de.mirorix.routeguidance;

import java.util.ArrayList;

/**
 * The crossings engine's answer as Gson reads it: the points of a route geometry where other
 * paths branch off, each with the index of that point in the geometry.
 */
public class Crossings {
	private String status;
	private ArrayList<Crossing> crossings;

	public String getStatus() {
		return status;
	}

	public boolean isValid() {
		return "OK".equals(status) && crossings != null;
	}

	public ArrayList<Crossing> getCrossings() {
		return crossings;
	}

	public static class Crossing {
		private double lat;
		private double lng;
		private int index;

		public double getLatitude() {
			return lat;
		}

		public double getLongitude() {
			return lng;
		}

		/** The index of the point in the geometry the crossings were asked for. */
		public int getIndex() {
			return index;
		}
	}
}

/*
 * Holds a starting point's latitude and longitude, read through two getters.
 */
package de.mirorix.objects;

public class StartingPoint {
	private double lat;
	private double lon;

	public double getLat() {
		return lat;
	}

	public double getLon() {
		return lon;
	}
}

/*
 * Holds ascent and descent as whole numbers and the minimum and maximum altitude as decimals, all
 * read through getters.
 */
package de.mirorix.objects;

public class Elevation {
	private int ascent;
	private int descent;
	private double minAltitude;
	private double maxAltitude;

	public int getAscent() {
		return ascent;
	}

	public int getDescent() {
		return descent;
	}

	public double getMinAltitude() {
		return minAltitude;
	}

	public double getMaxAltitude() {
		return maxAltitude;
	}
}

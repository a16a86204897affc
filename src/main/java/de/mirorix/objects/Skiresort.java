package de.mirorix.objects;

/**
 * Ski resort data of a POI: base and top station altitude in metres.
 */
public class Skiresort {
	private int altitudeBase;
	private int altitudeTop;

	public int getAltitudeBase() {
		return altitudeBase;
	}

	public int getAltitudeTop() {
		return altitudeTop;
	}
}

/*
 * Formats one coordinate as whole degrees, minutes and seconds, with a leading minus sign for
 * negative values.
 */
package de.mirorix.location;

/**
 * Coordinates as text.
 */
public class LocationFormat {

	/**
	 * Degrees, minutes and seconds, e.g. 47.5034 gives 47°30'12".
	 */
	public static String getCoordinateDegreesString(double coordinate) {
		// Rounding to whole seconds first carries into minutes and degrees: 47.99999 gives 172800
		// seconds, so 48°0'0".
		long totalSeconds = Math.round(Math.abs(coordinate) * 3600);
		long degrees = totalSeconds / 3600;
		long minutes = (totalSeconds % 3600) / 60;
		long seconds = totalSeconds % 60;
		return (coordinate < 0 ? "-" : "") + degrees + "°" + minutes + "'" + seconds + "\"";
	}
}

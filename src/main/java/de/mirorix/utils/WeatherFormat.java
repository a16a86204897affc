package de.mirorix.utils;

import java.util.Locale;

/** Writes the values of a weather forecast with their units. */
public class WeatherFormat {

	/** The least wind speeds in km/h of Beaufort forces 1 to 12. */
	private static final int[] BEAUFORT_LIMITS = { 1, 6, 12, 20, 29, 39, 50, 62, 75, 89, 103, 118 };

	public static String getTemperature(int celsius) {
		return celsius + " °C";
	}

	public static String getPrecipitation(float millimeters) {
		return formatDecimal(millimeters) + " mm";
	}

	public static String getWindspeed(int kilometersPerHour) {
		return kilometersPerHour + " km/h";
	}

	public static String getWindspeedBeaufort(int kilometersPerHour) {
		int force = 0;
		while (force < BEAUFORT_LIMITS.length && kilometersPerHour >= BEAUFORT_LIMITS[force]) {
			force++;
		}
		return force + " Bft";
	}

	public static String getSnowLine(int meters) {
		return meters + " m";
	}

	public static String getSnowfall(float centimeters) {
		return formatDecimal(centimeters) + " cm";
	}

	/** Whole numbers without decimals, others with one. */
	private static String formatDecimal(float value) {
		if (value == Math.round(value)) {
			return String.valueOf(Math.round(value));
		}
		return String.format(Locale.getDefault(), "%.1f", value);
	}
}

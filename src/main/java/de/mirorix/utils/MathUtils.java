package de.mirorix.utils;

public class MathUtils {

	/** Rounds half up to the nearest int. */
	public static int round(double value) {
		return (int) Math.round(value);
	}
}

package de.mirorix.ar;

/**
 * The device orientation that the AR view and the pitch switch read: where the camera (the back of
 * the device) points. Azimuth is the compass direction of that view in degrees (0 north, 90 east),
 * pitch its angle above (+90 straight up) or below (-90 straight down) the horizon.
 */
public class Calculator {

	private static float sAzimuth = 0;
	private static float sPitch = 0;

	/**
	 * Takes the 3x3 rotation matrix of SensorManager.getRotationMatrix (device to world
	 * coordinates). The camera looks along the device's -Z axis; its world direction is minus the
	 * matrix's third column.
	 */
	public static synchronized void calcOrientation(float[] rotation) {
		float east = -rotation[2];
		float north = -rotation[5];
		float up = -rotation[8];
		sPitch = (float) Math.toDegrees(Math.asin(Math.max(-1f, Math.min(1f, up))));
		sAzimuth = normalizeDegrees((float) Math.toDegrees(Math.atan2(east, north)));
	}

	public static synchronized float getAzimuth() {
		return sAzimuth;
	}

	public static synchronized float getPitch() {
		return sPitch;
	}

	/** The angle in [0, 360). */
	public static float normalizeDegrees(float degrees) {
		float result = degrees % 360f;
		return result < 0 ? result + 360f : result;
	}

	/** The signed difference to - from in (-180, 180]: how far to turn right to face "to". */
	public static float angleDifference(float from, float to) {
		float difference = normalizeDegrees(to - from);
		return difference > 180f ? difference - 360f : difference;
	}
}

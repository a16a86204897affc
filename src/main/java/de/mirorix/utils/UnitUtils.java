package de.mirorix.utils;

import android.location.Location;

import java.util.Locale;

/** Writes lengths given in meters, below 1 km in meters and from 1 km on in kilometers. */
public class UnitUtils {

	public interface IValueWithUnit {
		boolean hasValue();

		String getValue();

		String getUnit();

		/** E.g. "5,2 km". */
		String getValueWithUnit();
	}

	private static class ValueWithUnit implements IValueWithUnit {
		private final boolean mHasValue;
		private final String mValue;
		private final String mUnit;

		ValueWithUnit(boolean hasValue, String value, String unit) {
			mHasValue = hasValue;
			mValue = value;
			mUnit = unit;
		}

		public boolean hasValue() {
			return mHasValue;
		}

		public String getValue() {
			return mValue;
		}

		public String getUnit() {
			return mUnit;
		}

		public String getValueWithUnit() {
			return mValue + " " + mUnit;
		}
	}

	/** The length with its unit: "850 m", "5,2 km"; without a value when it is not positive. */
	public static IValueWithUnit getLengthValue(double meters) {
		if (meters < 1000) {
			return new ValueWithUnit(meters > 0, String.valueOf(Math.round(meters)), "m");
		}
		// beyond 100 km a decimal place tells nothing
		String format = meters < 100000 ? "%.1f" : "%.0f";
		return new ValueWithUnit(true, String.format(Locale.getDefault(), format, meters / 1000), "km");
	}

	/** The length with its unit, or "" when it is not positive. */
	public static String getReadableDistance(double meters) {
		IValueWithUnit length = getLengthValue(meters);
		return length.hasValue() ? length.getValueWithUnit() : "";
	}

	/**
	 * The distance between the two locations, meters rounded to tens; "" when either is missing.
	 */
	public static String getRoundedDistanceString(Location from, Location to) {
		if (from == null || to == null) {
			return "";
		}
		double meters = from.distanceTo(to);
		if (meters < 1000) {
			meters = Math.max(10, Math.round(meters / 10) * 10);
		}
		return getReadableDistance(meters);
	}
}

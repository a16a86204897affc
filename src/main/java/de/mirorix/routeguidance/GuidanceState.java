package de.mirorix.routeguidance;

import de.mirorix.utils.TimeFormat;
import de.mirorix.utils.UnitUtils;

/**
 * Where the guidance stands: the route's length and duration and how much of it lies behind.
 * The time behind is the time since the guidance started; the time ahead is the route's
 * duration for the part ahead.
 */
public class GuidanceState {
	private final double mTotalDistance;
	private final double mPastDistance;
	private final int mTotalMinutes;
	private final int mElapsedMinutes;

	public GuidanceState(double totalDistance, double pastDistance, int totalMinutes, int elapsedMinutes) {
		mTotalDistance = totalDistance;
		mPastDistance = pastDistance;
		mTotalMinutes = totalMinutes;
		mElapsedMinutes = elapsedMinutes;
	}

	public String getSummaryDistance(SummaryMode mode) {
		switch (mode) {
		case PAST:
			return UnitUtils.getLengthValue(mPastDistance).getValueWithUnit();
		case REMAINING:
			return UnitUtils.getLengthValue(mTotalDistance - mPastDistance).getValueWithUnit();
		default:
			return UnitUtils.getLengthValue(mTotalDistance).getValueWithUnit();
		}
	}

	public String getSummaryTime(SummaryMode mode) {
		switch (mode) {
		case PAST:
			return formatMinutes(mElapsedMinutes);
		case REMAINING:
			return formatMinutes(mTotalDistance > 0 ? (int) Math.round(mTotalMinutes * (mTotalDistance - mPastDistance) / mTotalDistance) : 0);
		default:
			return formatMinutes(mTotalMinutes);
		}
	}

	private static String formatMinutes(int minutes) {
		return minutes > 0 ? TimeFormat.format(TimeFormat.Format.HH_MM_h, minutes) : "0:00 h";
	}
}

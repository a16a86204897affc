/*
 * Maps a turn angle to one of the route guidance arrow drawables. TARGET has an icon but
 * getByAngle never returns it.
 */
package de.mirorix.routeguidance;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;

public enum Direction {
	STRAIGHT(R.drawable.routeguidance_straight),
	HALF_LEFT(R.drawable.routeguidance_half_left),
	LEFT(R.drawable.routeguidance_left),
	FULL_LEFT(R.drawable.routeguidance_full_left),
	HALF_RIGHT(R.drawable.routeguidance_half_right),
	RIGHT(R.drawable.routeguidance_right),
	FULL_RIGHT(R.drawable.routeguidance_full_right),
	TARGET(R.drawable.routeguidance_target);

	private int mDrawableResId;


	Direction(int drawableResId) {
		mDrawableResId = drawableResId;
	}

	public int getDrawableResId() {
		return mDrawableResId;
	}

	/**
	 * The first threshold the angle is below wins. So 30 gives HALF_RIGHT, exactly 12.5 gives
	 * HALF_RIGHT, and exactly -12.5 gives STRAIGHT. NaN fails every comparison and gives
	 * FULL_RIGHT.
	 */
	public static Direction getByAngle(float angle) {
		return angle < -112.5 ? FULL_LEFT  :
		       angle < -57.5  ? LEFT       :
		       angle < -12.5  ? HALF_LEFT  :
		       angle < 12.5   ? STRAIGHT   :
		       angle < 57.5   ? HALF_RIGHT :
		       angle < 112.5  ? RIGHT      :
		                        FULL_RIGHT;
	}
}

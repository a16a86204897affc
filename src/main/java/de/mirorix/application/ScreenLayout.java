/*
 * Holds the fixed background and footer choices for one screen, plus a static picker for a random
 * background drawable. getNextRandomScreen counts the numbered drawables by probing names upward
 * from 1, then picks one of them uniformly.
 */
package de.mirorix.application;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.Random;

/**
 * Background image, its alignment and the footer of one screen.
 */
public class ScreenLayout {

	private static final String RANDOM_SCREEN_PREFIX = "random_screen_";

	/**
	 * A single generator is shared by all calls instead of a new one being created for each pick.
	 */
	private static final Random RANDOM = new Random();

	private final int mBackgroundImageResId;
	private final boolean mAlignBackgroundImageOnTop;
	private final boolean mShowOutdooractiveFooter;

	public ScreenLayout(int backgroundImageResId, boolean alignBackgroundImageOnTop, boolean showOutdooractiveFooter) {
		mBackgroundImageResId = backgroundImageResId;
		mAlignBackgroundImageOnTop = alignBackgroundImageOnTop;
		mShowOutdooractiveFooter = showOutdooractiveFooter;
	}

	public int getBackgroundImageResId() {
		return mBackgroundImageResId;
	}

	public boolean alignBackgroundImageOnTop() {
		return mAlignBackgroundImageOnTop;
	}

	public boolean showOutdooractiveFooter() {
		return mShowOutdooractiveFooter;
	}

	/**
	 * One of the drawables random_screen_1, random_screen_2, ... picked at random, or null when the
	 * app has none.
	 */
	public static Drawable getNextRandomScreen(Context context) {
		String packageName = context.getPackageName();
		int count = 0;
		// Counting stops at the first missing number: if random_screen_1, _2 and _4 exist, the
		// count is 2 and _4 is never chosen.
		while (context.getResources().getIdentifier(RANDOM_SCREEN_PREFIX + (count + 1), "drawable", packageName) != 0) {
			count++;
		}
		if (count == 0) {
			return null;
		}
		// nextInt(count) yields 0 to count-1, so adding 1 gives a number from 1 to count, and each
		// of those names was found by the loop above.
		int resId = context.getResources().getIdentifier(RANDOM_SCREEN_PREFIX + (RANDOM.nextInt(count) + 1), "drawable", packageName);
		return context.getResources().getDrawable(resId);
	}
}

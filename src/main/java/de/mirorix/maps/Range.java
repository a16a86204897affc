package de.mirorix.maps;

/**
 * An inclusive range of whole numbers, e.g. the zoom levels a map layer serves.
 */
public class Range {
	private int mMinimum;
	private int mMaximum;

	public Range(int minimum, int maximum) {
		mMinimum = minimum;
		mMaximum = maximum;
	}

	public int getMinimum() {
		return mMinimum;
	}

	public int getMaximum() {
		return mMaximum;
	}

	public boolean contains(int value) {
		return mMinimum <= value && value <= mMaximum;
	}
}

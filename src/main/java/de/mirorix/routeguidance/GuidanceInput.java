package de.mirorix.routeguidance;

import android.os.Bundle;

import de.mirorix.objects.DetailedTourOrPoi;

/**
 * The tour that route guidance follows, handed to the guidance screen as a Bundle: its
 * geometry ("lon,lat[,alt] ..."), length, duration and whether it is saved offline.
 */
public class GuidanceInput {
	private String mGeometry;
	private double mLength;
	private int mTime;
	private boolean mSavedOffline;

	public static Bundle createBundle(DetailedTourOrPoi tour) {
		Bundle bundle = new Bundle();
		bundle.putString("geometry", tour.getGeometry());
		bundle.putDouble("length", tour.getLength());
		bundle.putInt("time", tour.getTime());
		bundle.putBoolean("savedOffline", tour.isSavedOffline());
		return bundle;
	}

	public static GuidanceInput loadFromBundle(Bundle bundle) {
		GuidanceInput input = new GuidanceInput();
		input.mGeometry = bundle.getString("geometry");
		input.mLength = bundle.getDouble("length");
		input.mTime = bundle.getInt("time");
		input.mSavedOffline = bundle.getBoolean("savedOffline");
		return input;
	}

	public String getGeometry() {
		return mGeometry;
	}

	/** Meters, 0 when unknown. */
	public double getLength() {
		return mLength;
	}

	/** Minutes, 0 when unknown. */
	public int getTime() {
		return mTime;
	}

	public boolean isSavedOffline() {
		return mSavedOffline;
	}
}

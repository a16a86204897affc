package de.mirorix.routing;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.application.MyApplication;

/**
 * How a routing network is travelled; its name heads the network's steps of a planned route.
 */
public enum TravelMode {
	Hiking(R.string.Wandern),
	Biking(R.string.Radfahren),
	Skiing(R.string.Skifahren);

	private int mNameResId;

	TravelMode(int nameResId) {
		mNameResId = nameResId;
	}

	public String getName() {
		return MyApplication.getStringValue(mNameResId);
	}
}

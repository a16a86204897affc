package de.mirorix.templates;

import android.content.Context;

/**
 * The details page of a tour: the general details page with the tour's facts, sections and season.
 */
public class TourTemplate extends PoiTemplate {

	public TourTemplate(Context context) {
		super(context);
	}

	@Override
	protected String getDefaultImage() {
		return "file:///android_asset/tour_default.png";
	}
}

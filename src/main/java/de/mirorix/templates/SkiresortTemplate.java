package de.mirorix.templates;

import android.content.Context;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.Skiresort;

import java.util.ArrayList;

/**
 * The details page of a ski resort: the general details page with the valley and mountain
 * altitudes among the facts.
 */
public class SkiresortTemplate extends PoiTemplate {

	public SkiresortTemplate(Context context) {
		super(context);
	}

	@Override
	protected void addQuickfacts(DetailedTourOrPoi object, ArrayList<String[]> facts) {
		Skiresort skiresort = object.getSkiresort();
		if (skiresort != null) {
			if (skiresort.getAltitudeBase() > 0) {
				addFact(facts, R.string.Tal, skiresort.getAltitudeBase() + " m");
			}
			if (skiresort.getAltitudeTop() > 0) {
				addFact(facts, R.string.Berg, skiresort.getAltitudeTop() + " m");
			}
		}
		super.addQuickfacts(object, facts);
	}
}

/*
 * Fills the statistics tab as rows of name and value. Length, ascent, descent and altitudes are
 * shown for every object. Recording time, moving time and the three speeds are shown only when the
 * object is a GPXTrack. shouldUpdateContent answers true for every call, so the content is
 * refilled whenever the base class asks.
 */
package de.mirorix.templates;

import android.content.Context;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.GPXTrack;
import de.mirorix.utils.TimeFormat;

import java.util.Locale;

import net.sourceforge.jtpl.Template;

/**
 * The statistics tab of a recorded track: distance, recording and moving time, speeds, ascent,
 * descent and altitudes. The track grows while it is recorded, so the page is rebuilt each time.
 */
public class TrackStatisticTemplate extends DetailedTourOrPoiTemplate {

	public TrackStatisticTemplate(Context context) {
		super(context);
	}

	@Override
	protected String getTemplateFilename() {
		return "trackStatisticTemplate.html";
	}

	@Override
	protected boolean shouldUpdateContent(DetailedTourOrPoi data) {
		return true;
	}

	@Override
	protected void assignData(Template tpl, DetailedTourOrPoi object) {
		assignHeaderTitle(object, tpl);
		assignRow(tpl, R.string.Strecke, object.getReadableLength());
		if (object instanceof GPXTrack) {
			GPXTrack track = (GPXTrack) object;
			// Both times are divided by 60 before formatting with HH_MM_h; for example, 5400
			// becomes 90.
			assignRow(tpl, R.string.Aufnahmezeit, TimeFormat.format(TimeFormat.Format.HH_MM_h, track.getRecordingTime() / 60));
			assignRow(tpl, R.string.Bewegungszeit, TimeFormat.format(TimeFormat.Format.HH_MM_h, track.getMovementTime() / 60));
			assignRow(tpl, R.string.Durchschnittsgeschwindigkeit, speed(track.getAverageSpeed()));
			assignRow(tpl, R.string.Gesamtdurchschnitt, speed(track.getTotalAverageSpeed()));
			assignRow(tpl, R.string.Hoechstgeschwindigkeit, speed(track.getMaxSpeed()));
		}
		assignRow(tpl, R.string.Aufstieg, object.getAscent() + " m");
		assignRow(tpl, R.string.Abstieg, object.getDescent() + " m");
		// The altitudes are cast to int, so fractions are dropped.
		assignRow(tpl, R.string.Hoechster_Punkt, (int) object.getMaxAltitude() + " m");
		assignRow(tpl, R.string.Tiefster_Punkt, (int) object.getMinAltitude() + " m");
	}

	private void assignRow(Template tpl, int nameResId, String value) {
		tpl.assign("name", getString(nameResId));
		// The value must not be null. An empty value shows as "-", so every row has something in
		// it.
		tpl.assign("value", value.length() > 0 ? value : "-");
		tpl.parse("row");
	}

	private static String speed(double kmh) {
		// The German locale gives a decimal comma and one decimal place, so 12.34 becomes "12,3
		// km/h".
		return String.format(Locale.GERMAN, "%.1f km/h", kmh);
	}
}

/*
 * Fills the elevation profile tab. It sets the header title, then the profile picture block with
 * its full-screen link only when the object has an elevation profile with an id. Length, ascent,
 * descent and altitudes are always assigned, so missing values show as "0 m".
 */
package de.mirorix.templates;

import android.content.Context;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.navigation.UriHandler;
import de.mirorix.objects.DetailedTourOrPoi;

import net.sourceforge.jtpl.Template;

/**
 * The elevation profile tab: the profile picture, which opens full screen, with the tour's
 * altitudes, ascent and descent.
 */
public class ProfileTemplate extends DetailedTourOrPoiTemplate {

	public ProfileTemplate(Context context) {
		super(context);
	}

	@Override
	protected String getTemplateFilename() {
		return "profileTemplate.html";
	}

	@Override
	protected void assignData(Template tpl, DetailedTourOrPoi object) {
		assignHeaderTitle(object, tpl);
		// Both the profile and its id are needed. The same id names the picture and the
		// full-screen link, and the link also carries the title.
		if (object.getElevationProfile() != null && object.getElevationProfile().getId() != null) {
			String id = object.getElevationProfile().getId();
			tpl.assign("profileImage", addElevationProfileImage(id));
			tpl.assign("fullscreenLink", UriHandler.createElevationProfileLink(id, object.getTitle()));
			tpl.parse("profile");
		}
		tpl.assign("Strecke", getString(R.string.Strecke));
		tpl.assign("length", object.getReadableLength());
		tpl.assign("Aufstieg", getString(R.string.Aufstieg));
		tpl.assign("ascent", object.getAscent() + " m");
		tpl.assign("Abstieg", getString(R.string.Abstieg));
		tpl.assign("descent", object.getDescent() + " m");
		tpl.assign("Hoechster_Punkt", getString(R.string.Hoechster_Punkt));
		// The altitudes are cast to int, which drops any fraction of a meter.
		tpl.assign("maxAltitude", (int) object.getMaxAltitude() + " m");
		tpl.assign("Tiefster_Punkt", getString(R.string.Tiefster_Punkt));
		tpl.assign("minAltitude", (int) object.getMinAltitude() + " m");
	}
}

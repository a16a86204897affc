/*
 * Fills the lifts and slopes tab. It sets the header title and heading, then the altitude block
 * only when the object has a ski resort, then one property line per property.
 */
package de.mirorix.templates;

import android.content.Context;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.Property;
import de.mirorix.objects.Skiresort;

import net.sourceforge.jtpl.Template;

/**
 * The lifts and slopes tab of a ski resort: the valley and mountain altitudes and the resort's
 * properties, one a line.
 */
public class LiftsTemplate extends DetailedTourOrPoiTemplate {

	public LiftsTemplate(Context context) {
		super(context);
	}

	@Override
	protected String getTemplateFilename() {
		return "liftsTemplate.html";
	}

	@Override
	protected void assignData(Template tpl, DetailedTourOrPoi object) {
		assignHeaderTitle(object, tpl);
		tpl.assign("Lifte_Pisten", getString(R.string.Lifte_Pisten));
		Skiresort skiresort = object.getSkiresort();
		if (skiresort != null) {
			tpl.assign("Tal", getString(R.string.Tal));
			// Both altitudes are assigned before the altitudes block is parsed. Without a resort
			// the block is never parsed and stays out of the page.
			tpl.assign("altitudeBase", skiresort.getAltitudeBase() + " m");
			tpl.assign("Berg", getString(R.string.Berg));
			tpl.assign("altitudeTop", skiresort.getAltitudeTop() + " m");
			tpl.parse("altitudes");
		}
		if (object.hasProperties()) {
			for (Property property : object.getProperties()) {
				// A property without text shows its tag instead. Each parse of the property block
				// adds one more line.
				tpl.assign("property", property.getText() != null ? property.getText() : property.getTag());
				tpl.parse("property");
			}
		}
	}
}

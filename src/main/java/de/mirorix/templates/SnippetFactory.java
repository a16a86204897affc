package de.mirorix.templates;

import android.content.Context;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.objects.RegionDescription;

/**
 * HTML pieces shared by the pages that show protected areas.
 */
public class SnippetFactory {

	/** The mark of a protected area. */
	public static String getProtectedAreaImageString() {
		return "<img src=\"file:///android_asset/protected_area.png\" style=\"height: 1em;\" />";
	}

	/** The area's restrictions and rules, each under its heading; "" if it has neither. */
	public static String getProtectedAreaRestrictionsAndRulesSnippet(Context context, RegionDescription region) {
		StringBuilder html = new StringBuilder();
		if (region.hasRestrictions()) {
			html.append("<h4>").append(context.getString(R.string.Einschraenkungen)).append("</h4><p>").append(region.getRestrictions())
					.append("</p>");
		}
		if (region.hasRules()) {
			html.append("<h4>").append(context.getString(R.string.Regeln)).append("</h4><p>").append(region.getRules()).append("</p>");
		}
		return html.toString();
	}
}

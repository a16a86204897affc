/*
 * Fills a region page from a RegionDescription. It sets the title, the protected-area mark or an
 * empty string, and the category name, and adds the description block only when there is one. The
 * restrictions and rules come from SnippetFactory, and a top tours block appears when the region
 * has any.
 */
package de.mirorix.templates;

import android.content.Context;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.objects.RegionDescription;

import net.sourceforge.jtpl.Template;

/**
 * The page of a region: its title (marked if it is a protected area), kind, description,
 * restrictions and rules, and its top tours.
 */
public class RegionTemplate extends TemplateBaseWithImages<RegionDescription> {

	public RegionTemplate(Context context) {
		super(context);
	}

	@Override
	protected String getTemplateFilename() {
		return "regionTemplate.html";
	}

	@Override
	protected void assignData(Template tpl, RegionDescription region) {
		tpl.assign("title", region.getTitle());
		// Regions that are not protected get an empty string in place of the mark.
		tpl.assign("protectedAreaImage", region.isProtectedArea() ? SnippetFactory.getProtectedAreaImageString() : "");
		tpl.assign("categoryName", region.getCategoryName());
		if (region.hasDescription()) {
			tpl.assign("description", region.getDescription());
			tpl.parse("description");
		}
		// The snippet is an empty string when the region has neither restrictions nor rules.
		tpl.assign("restrictionsAndRules", SnippetFactory.getProtectedAreaRestrictionsAndRulesSnippet(getContext(), region));
		// A null or empty list leaves the block out. Otherwise the count shown is the list's size.
		if (region.getTopTenTours() != null && region.getTopTenTours().size() > 0) {
			tpl.assign("Top_Touren", getString(R.string.Top_Touren));
			tpl.assign("topToursCount", Integer.toString(region.getTopTenTours().size()));
			tpl.assign("topTours", additionalToursToHtml(region.getTopTenTours()));
			tpl.parse("topTours");
		}
	}
}

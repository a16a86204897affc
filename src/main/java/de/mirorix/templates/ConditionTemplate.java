/*
 * Builds a condition's details page on top of the general details page. The inspection date goes
 * ahead of the inherited quick facts, and the risk and weather texts go ahead of the inherited
 * sections. The condition's author also gets a delete link among the options. The inherited
 * assignData sets the order and calls these overrides while it fills the template.
 */
package de.mirorix.templates;

import android.content.Context;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.community.UserData;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.utils.DateParser;

import java.util.ArrayList;

import net.sourceforge.jtpl.Template;

/**
 * The details page of a current condition: its date of inspection, the risks (marked) and the
 * weather, before the general parts.
 */
public class ConditionTemplate extends PoiTemplate {

	public ConditionTemplate(Context context) {
		super(context);
	}

	@Override
	protected String getTemplateFilename() {
		return "conditionTemplate.html";
	}

	@Override
	protected String getDefaultImage() {
		return "file:///android_asset/condition_default.png";
	}

	@Override
	protected void addQuickfacts(DetailedTourOrPoi object, ArrayList<String[]> facts) {
		if (object.getDayOfInspection() != null) {
			// The date is added before super is called, so it is the first fact in the list.
			addFact(facts, R.string.Datum, DateParser.getReadableDateString(object.getDayOfInspection()));
		}
		super.addQuickfacts(object, facts);
	}

	/** The own condition of the logged-in user can be deleted from its page. */
	@Override
	protected void assignOptionsBlock(DetailedTourOrPoi data, Template myTemplate) {
		super.assignOptionsBlock(data, myTemplate);
		// The author id goes through String.valueOf so it can be compared with the stored user id
		// string. The delete block is parsed only when a user is logged in and the two ids match.
		if (UserData.userLoggedIn() && String.valueOf(data.getAuthorId()).equals(UserData.getUserId())) {
			myTemplate.assign("Bedingung_loeschen", getString(R.string.Bedingung_loeschen));
			// The link puts the object's id after the deleteobject scheme.
			myTemplate.assign("deleteobjectLink", "deleteobject://".concat(data.getId()));
			myTemplate.parse("deleteobject");
		}
	}

	@Override
	protected void addSections(DetailedTourOrPoi object, ArrayList<String[]> sections) {
		if (object.getRiskDescription() != null) {
			// The risk text is wrapped in a span of class risk so the page's style can mark it. It
			// is inserted as given, and only when it is not null.
			addSection(sections, R.string.Gefahren, "<span class=\"risk\">" + object.getRiskDescription() + "</span>");
		}
		// No null check is needed here because addSection drops a null or blank weather text.
		addSection(sections, R.string.Wetter, object.getWeatherDescription());
		super.addSections(object, sections);
	}
}

/*
 * Builds the general details page from a DetailedTourOrPoi. assignData fills the template part by
 * part. Quick facts and text sections are first gathered into lists of name and value pairs
 * through addQuickfacts and addSections, and then written out as repeated template rows.
 * Subclasses override these two methods to add entries before calling super. addFact and
 * addSection drop empty values, so callers need no checks of their own. Most blocks are parsed
 * only when the object has data for them, so parts without data stay out of the page.
 */
package de.mirorix.templates;

import android.content.Context;
import android.text.TextUtils;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.objects.Comment;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.Difficulty;
import de.mirorix.objects.Images;
import de.mirorix.objects.Property;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.utils.TimeFormat;

import java.util.ArrayList;

import net.sourceforge.jtpl.Template;

/**
 * The details page of a point of interest, and of every object without a page of its own (huts).
 * It shows each part whose data the object has: title, quick facts, short text, description, the
 * text sections, season, weather, conditions, comments, protected areas, lists of tours, the options and the
 * author. The tour, ski resort and condition pages build on it.
 */
public class PoiTemplate extends DetailedTourOrPoiTemplate {

	public PoiTemplate(Context context) {
		super(context);
	}

	@Override
	protected String getTemplateFilename() {
		return "poiTemplate.html";
	}

	@Override
	protected void assignData(Template tpl, DetailedTourOrPoi object) {
		assignTitle(object, tpl);
		assignQuickfacts(object, tpl);
		if (object.getShortText() != null) {
			tpl.assign("shorttext", object.getShortText());
			tpl.parse("shorttext");
		}
		assignSections(object, tpl);
		assignSeason(object, tpl);
		assignWeatherBlock(object, tpl);
		assignConditions(object, tpl);
		assignComments(object, tpl);
		assignProtectedAreasBlock(object, tpl);
		assignTours(object, tpl);
		assignOptionsBlock(object, tpl);
		assignAuthorBlock(object, tpl);
		assignPlaceForMediaPlayer(object, tpl);
	}

	/** The picture shown until the object's own is loaded. */
	protected String getDefaultImage() {
		return "file:///android_asset/poi_default.png";
	}

	private void assignTitle(DetailedTourOrPoi object, Template tpl) {
		assignTitleWithAltitude(object, tpl);
		// The default image is always assigned. The preview image is assigned only when the object
		// has an image id.
		tpl.assign("defaultImage", getDefaultImage());
		if (object.getImageid() != null) {
			tpl.assign("previewImage", addThumbImage(object.getImageid()));
		}
		// The distance string must not be null here. An empty one leaves the title.distance
		// sub-block out, though the variable is still assigned.
		String distance = object.getDistanceString();
		tpl.assign("distance", distance);
		if (distance.length() > 0) {
			tpl.parse("title.distance");
		}
		if (object.getIconName() != null) {
			tpl.assign("imageCategoryId", addCategoryIcon(object));
			tpl.assign("imageCategoryColor", getCustomerColor());
		}
		if (object.getFavicon() != null) {
			tpl.assign("imageFaviconId", addFavicon(object));
		}
		// The title block is parsed last, after its sub-block and all its variables, because a
		// parse takes the values assigned so far.
		tpl.parse("title");
	}

	private void assignQuickfacts(DetailedTourOrPoi object, Template tpl) {
		ArrayList<String[]> facts = new ArrayList<String[]>();
		addQuickfacts(object, facts);
		// Each fact becomes one quickfacts.fact row. The enclosing quickfacts block is parsed
		// after the rows, and only if there is at least one, so an object without facts shows no
		// facts box.
		for (String[] fact : facts) {
			tpl.assign("factName", fact[0]);
			tpl.assign("factValue", fact[1]);
			tpl.parse("quickfacts.fact");
		}
		if (facts.size() > 0) {
			tpl.parse("quickfacts");
		}
	}

	/** Adds the object's quick facts, name and HTML value, to the list. */
	protected void addQuickfacts(DetailedTourOrPoi object, ArrayList<String[]> facts) {
		// Tour facts come first. Length, duration and difficulty appear whenever they are
		// non-empty. Ascent, descent and the altitudes appear only above zero, so 0 reads as
		// unknown. Altitudes are cast to int, so 1234.7 becomes "1234 m".
		if (object.isTour()) {
			addFact(facts, R.string.Strecke, object.getReadableLength());
			addFact(facts, R.string.Dauer, TimeFormat.format(TimeFormat.Format.HH_MM_h, object.getTime()));
			if (object.getAscent() > 0) {
				addFact(facts, R.string.Aufstieg, object.getAscent() + " m");
			}
			if (object.getDescent() > 0) {
				addFact(facts, R.string.Abstieg, object.getDescent() + " m");
			}
			addFact(facts, R.string.Schwierigkeit, object.getReadableDifficulty());
			if (object.getMaxAltitude() > 0) {
				addFact(facts, R.string.Hoechster_Punkt, (int) object.getMaxAltitude() + " m");
			}
			if (object.getMinAltitude() > 0) {
				addFact(facts, R.string.Tiefster_Punkt, (int) object.getMinAltitude() + " m");
			}
			// Only ratings above zero are shown, out of six: a rating of 4 becomes "4 / 6".
			addRating(facts, R.string.Kondition, object.getCondition());
			addRating(facts, R.string.Technik, object.getTechnique());
			addRating(facts, R.string.Erlebnis, object.getQualityOfExperience());
			addRating(facts, R.string.Landschaft, object.getLandscape());
		}
		// A phone value of just "/" counts as no number. The link target comes from getPhoneHref,
		// while the visible text is the number itself.
		if (object.getPhone() != null && !object.getPhone().equals("/")) {
			addFact(facts, R.string.Telefon, "<a href=\"" + object.getPhoneHref() + "\">" + object.getPhone() + "</a>");
		}
		// The mobile fact needs a mountain hut whose cell phone is set. The shown number and its
		// link come from the object itself.
		if (object.getMountainHut() != null && object.getMountainHut().getCellPhone() != null) {
			addFact(facts, R.string.Mobil, "<a href=\"" + object.getCellPhoneHref() + "\">" + object.getCellPhone() + "</a>");
		}
	}

	protected void addFact(ArrayList<String[]> facts, int nameResId, String value) {
		// Drops null and empty values. A value of only spaces still passes here, unlike in
		// addSection, which trims before checking.
		if (value != null && value.length() > 0) {
			facts.add(new String[] { getString(nameResId), value });
		}
	}

	private void addRating(ArrayList<String[]> facts, int nameResId, int value) {
		if (value > 0) {
			addFact(facts, nameResId, value + " / 6");
		}
	}

	private void assignSections(DetailedTourOrPoi object, Template tpl) {
		ArrayList<String[]> sections = new ArrayList<String[]>();
		addSections(object, sections);
		for (String[] section : sections) {
			tpl.assign("sectionTitle", section[0]);
			tpl.assign("sectionText", section[1]);
			tpl.parse("section");
		}
	}

	/** Adds the object's text sections, heading and HTML text, to the list. */
	protected void addSections(DetailedTourOrPoi object, ArrayList<String[]> sections) {
		String description = object.getLongText();
		addSection(sections, R.string.Beschreibung, description);
		addSection(sections, R.string.Startpunkt, object.getStartingPoint());
		addSection(sections, R.string.Zielpunkt, object.getDestination());
		addSection(sections, R.string.Wegbeschreibung, object.getDirections());

		String[] address = object.getAddressStringArray();
		// Parts 0 and 1 of the address make the first line and parts 2 and 3 the second, so the
		// array needs at least four entries. Trimming removes the space left between empty parts.
		// A line break is added only when both lines have text, so an address with only the second
		// line gives just that line.
		String street = (address[0] + " " + address[1]).trim();
		String town = (address[2] + " " + address[3]).trim();
		addSection(sections, R.string.Adresse, street.length() > 0 && town.length() > 0 ? street + "<br />" + town : street + town);

		StringBuilder contact = new StringBuilder();
		// Entry 2 of the phone array is shown as a contact line and must not be null; an empty
		// entry is skipped.
		String fax = object.getPhoneStringArray()[2];
		if (fax.length() > 0) {
			contact.append(fax).append("<br />");
		}
		if (object.getEmail() != null) {
			contact.append("<a href=\"mailto:").append(object.getEmail()).append("\">").append(object.getEmail()).append("</a><br />");
		}
		if (object.getHomepage() != null) {
			// The link target is getHomepageString, while the visible text is getHomepage.
			contact.append("<a href=\"").append(object.getHomepageString()).append("\">").append(object.getHomepage()).append("</a>");
		}
		// With no fax, e-mail or homepage the text is empty, and addSection then drops the contact
		// section.
		addSection(sections, R.string.Kontakt, contact.toString());
		addSection(sections, R.string.Oeffnungszeiten, object.getBusinessHours());
		addSection(sections, R.string.Preise, object.getFees());

		addSection(sections, R.string.Anfahrt, object.getGettingThere());
		addSection(sections, R.string.Parken, object.getParking());
		addSection(sections, R.string.Oeffentliche_Verkehrsmittel, object.getPublicTransit());
		addSection(sections, R.string.Ausruestung, object.getEquipment());
		addSection(sections, R.string.Tipp, object.getTip());
		addSection(sections, R.string.Sicherheitshinweise, object.getSafetyGuidelines());
		addSection(sections, R.string.Weitere_Informationen, object.getAdditionalInformation());

		if (object.hasDifficulties()) {
			StringBuilder text = new StringBuilder();
			for (Difficulty difficulty : object.getDifficulties()) {
				// Each difficulty becomes one "type: value" line.
				text.append(difficulty.getType()).append(": ").append(difficulty.getValue()).append("<br />");
			}
			addSection(sections, R.string.Schwierigkeiten, text.toString());
		}
		if (object.hasProperties()) {
			StringBuilder text = new StringBuilder();
			for (Property property : object.getProperties()) {
				text.append(property.getText() != null ? property.getText() : property.getTag()).append("<br />");
			}
			addSection(sections, R.string.Eigenschaften, text.toString());
		}
	}

	protected void addSection(ArrayList<String[]> sections, int titleResId, String text) {
		// Text made only of whitespace is dropped. Text that passes is added untrimmed.
		if (text != null && text.trim().length() > 0) {
			sections.add(new String[] { getString(titleResId), text });
		}
	}

	private void assignSeason(DetailedTourOrPoi object, Template tpl) {
		if (object.getSeason() != null) {
			assignMonthAcronyms(tpl);
			boolean[] months = object.getSeason().getMonths();
			// Each month gets a variable named from one upward, season1, season2 and so on, set to
			// on or off. For example, a true third entry sets season3 to on.
			for (int i = 0; i < months.length; i++) {
				tpl.assign("season" + (i + 1), months[i] ? "on" : "off");
			}
			tpl.assign("Beste_Jahreszeit", getString(R.string.Beste_Jahreszeit));
			tpl.parse("season");
		}
	}

	/**
	 * The comments of the community: title, rating as stars, text and photos; a photo opens the
	 * comment's gallery (commentgallery://comment/photo).
	 */
	private void assignComments(DetailedTourOrPoi object, Template tpl) {
		if (object.hasComments()) {
			ArrayList<Comment> comments = object.getComments();
			for (int c = 0; c < comments.size(); c++) {
				Comment comment = comments.get(c);
				StringBuilder photos = new StringBuilder();
				ArrayList<Images.Image> images = comment.getGalleryImages();
				for (int i = 0; i < images.size(); i++) {
					// The link carries the index of the comment and of the photo, so the gallery
					// must read the same list order. The image tag has an empty src and the id
					// returned by addThumbImage.
					photos.append("<a href=\"commentgallery://" + c + "/" + i + "\"><img id=\"" + addThumbImage(images.get(i).getId()) + "\" src=\"\" /></a>");
				}
				// The rating is clamped to 0 through 5. The ten-character string holds five filled
				// then five empty stars, and the substring takes five of them. For 3 stars that is
				// substring(2, 7), giving three filled and two empty stars. A rating of 0 or below
				// gives an empty string.
				int stars = Math.max(0, Math.min(5, comment.getRating()));
				// Title and text are HTML-encoded and a null counts as empty, unlike the sections,
				// which are inserted as given.
				tpl.assign("commentTitle", TextUtils.htmlEncode(comment.getTitle() != null ? comment.getTitle() : ""));
				tpl.assign("commentRating", stars > 0 ? "★★★★★☆☆☆☆☆".substring(5 - stars, 10 - stars) : "");
				tpl.assign("commentText", TextUtils.htmlEncode(comment.getText() != null ? comment.getText() : ""));
				tpl.assign("commentPhotos", photos.toString());
				tpl.parse("comments.comment");
			}
			// The comments block is parsed after all its rows, with the number of comments as its
			// count.
			tpl.assign("Kommentare", getString(R.string.Kommentare));
			tpl.assign("commentsCount", Integer.toString(comments.size()));
			tpl.parse("comments");
		}
	}

	private void assignTours(DetailedTourOrPoi object, Template tpl) {
		// Up to four tour lists can appear, each as its own tours block: recommendations, then
		// access and transit tours when the object is a mountain hut, then related objects.
		assignTourList(tpl, R.string.Touren, object.getTourRecommendations());
		if (object.getMountainHut() != null) {
			assignTourList(tpl, R.string.Zustiege, object.getMountainHut().getAccessTours());
			assignTourList(tpl, R.string.Uebergaenge, object.getMountainHut().getTransitTours());
		}
		assignTourList(tpl, R.string.In_der_Naehe, object.getRelatedObjects());
	}

	private void assignTourList(Template tpl, int titleResId, ArrayList<TourOrPoi> items) {
		// A null or empty list adds no block.
		if (items != null && items.size() > 0) {
			tpl.assign("toursTitle", getString(titleResId));
			tpl.assign("toursCount", Integer.toString(items.size()));
			tpl.assign("tours", additionalToursToHtml(items));
			tpl.parse("tours");
		}
	}
}

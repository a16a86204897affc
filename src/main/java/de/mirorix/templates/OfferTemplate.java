/*
 * Renders an offer page for a detailed tour or POI by filling the HTML template named here.
 * assignData runs its steps in a fixed order: title, offer details, options, author and related
 * objects. Each step assigns template variables and then parses the matching named block, and only
 * parsed blocks appear in the output. A block whose data is missing is simply never parsed, so
 * that section is left out of the page. Sub-blocks such as "title.distance" and "quickfacts.phone"
 * are parsed before their parent block, as jtpl needs.
 */
package de.mirorix.templates;

import android.content.Context;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.navigation.UriHandler;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.Offer;

import net.sourceforge.jtpl.Template;

public class OfferTemplate extends DetailedTourOrPoiTemplate {

    public OfferTemplate(Context context) {
        super(context);
    }

    @Override
    protected String getTemplateFilename() {
        return "offerTemplate.html";
    }

    @Override
    protected void assignData(Template tpl, DetailedTourOrPoi object) {
        assignTitle(object, tpl);
        assignOfferBlock(object, tpl);
        assignOptionsBlock(object, tpl);
        assignAuthorBlock(object, tpl);
        assignRelatedObjects(object, tpl);
    }

    /**
     * Fills and parses the title block, then the optional quickfacts and shorttext blocks; both of
     * those are parsed after the title.
     */
    private void assignTitle(DetailedTourOrPoi object, Template tpl) {
        assignTitleWithAltitude(object, tpl);

        if (object.getImageid() != null) {
            String bild = addThumbImage(object.getImageid());
            tpl.assign("offerPreviewImage", bild);
        }
        // The result is used without a null check, so an empty string stands for "no distance".
        // The variable is still assigned, but its sub-block is skipped.
        String distance = object.getDistanceString();
        tpl.assign("distance", distance);
        if (distance.length() > 0) {
            tpl.parse("title.distance");
        }

        // icons
        if (object.getIconName() != null) {
            String kategorie = addCategoryIcon(object);
            tpl.assign("imageCategoryId", kategorie);
            tpl.assign("imageCategoryColor", getCustomerColor());
        }

        if (object.getFavicon() != null) {
            String favicon = addFavicon(object);
            tpl.assign("imageFaviconId", favicon);
        }

        // Parsed last so the distance sub-block parsed above is already part of it.
        tpl.parse("title");

        // Keeps the quickfacts container out of the page unless at least one fact inside it was
        // parsed; the phone number is the only fact here.
        boolean parseQuickfacts = false;

        if (object.getPhone() != null) {
            tpl.assign("phone", object.getPhone());
            tpl.assign("phoneLink", object.getPhoneHref());
            tpl.parse("quickfacts.phone");
            parseQuickfacts = true;
        }

        if (parseQuickfacts)
            tpl.parse("quickfacts");

        //Beschreibung
        if (object.getShortText() != null) {
            tpl.assign("shorttext", object.getShortText());
            tpl.parse("shorttext");
        }
    }

    private void assignOfferBlock(DetailedTourOrPoi object, Template tpl) {
        // Beschreibung
        tpl.assign("Beschreibung", getString(R.string.Beschreibung));
        String desc = object.getLongText();
        // Falls back to the short text when the long text is null or empty. If the long text is ""
        // and the short text is null, the description block is skipped. If both are "", the block
        // is parsed with empty text.
        if (desc == null || desc.length() == 0) {
            desc = object.getShortText();
        }
        if (desc != null) {
            tpl.assign("descriptionText", desc);
            tpl.parse("description");
        }
        // With no offer, none of the price, duration, offerer, booking, terms or services blocks
        // is parsed. Each of them is checked on its own.
        Offer offer = object.getOffer();
        if (offer != null) {
            if (offer.hasPriceText()) {
                tpl.assign("Preis", getString(R.string.Preis));
                tpl.assign("ab", getString(R.string.ab));
                tpl.assign("priceText", offer.getPriceText());
                tpl.parse("price");
            }
            if (offer.hasDuration()) {
                tpl.assign("Dauer", getString(R.string.Dauer));
                tpl.assign("durationText", offer.getDurationText());
                tpl.parse("duration");
            }
            if (offer.hasOfferer()) {
                tpl.assign("Anbieter", getString(R.string.Anbieter));
                tpl.assign("offererName", offer.getOffererName());
                tpl.assign("offererLink", UriHandler.createOffererLink(offer));
                tpl.parse("offerer");
            }
            if (offer.showBookingLink()) {
                tpl.assign("Buchen", getString(R.string.Buchen));
                tpl.assign("openbookingLink", "openbookingurl://".concat(offer.getBookingLink()));
                tpl.parse("booking");
            }
            if (offer.hasTerms()) {
                tpl.assign("Bedingungen", getString(R.string.Bedingungen));
                tpl.assign("termsText", offer.getTerms());
                tpl.parse("terms");
            }
            if (offer.hasServices()) {
                tpl.assign("Dienstleistungen", getString(R.string.Dienstleistungen));
                tpl.assign("servicesText", offer.getServices());
                tpl.parse("services");
            }

        }
    }

    private void assignRelatedObjects(DetailedTourOrPoi object, Template tpl) {
        // A null list and an empty list both leave the related block out.
        if (object.getRelatedObjects() != null && object.getRelatedObjects().size() > 0) {
            tpl.assign("In_der_Naehe", getString(R.string.In_der_Naehe));
            // The count is turned into a string by concatenation, e.g. 3 becomes "3".
            tpl.assign("relatedObjectsCount", "" + object.getRelatedObjects().size());
            tpl.assign("relatedOOI", additionalToursToHtml(object.getRelatedObjects()));
            tpl.parse("relatedOOI");
        }
    }
}

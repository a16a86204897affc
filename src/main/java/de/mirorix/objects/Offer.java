/*
 * Each has method treats a text as present only when it is non-null and not blank after trimming,
 * so a value of spaces counts as missing.
 */
package de.mirorix.objects;

/**
 * Offer data of a POI: price, duration, offerer, booking link, terms and services.
 */
public class Offer {
	private String priceText;
	private String durationText;
	private long offererId;
	private String offererName;
	private String bookingLink;
	private String terms;
	private String services;

	public boolean hasPriceText() {
		return hasText(priceText);
	}

	public String getPriceText() {
		return priceText;
	}

	public boolean hasDuration() {
		return hasText(durationText);
	}

	public String getDurationText() {
		return durationText;
	}

	/**
	 * The offerer counts only with both a nonzero id and a non-blank name; for example, id 0 with
	 * the name "Tours" gives false.
	 */
	public boolean hasOfferer() {
		return offererId != 0 && hasText(offererName);
	}

	public long getOffererId() {
		return offererId;
	}

	public String getOffererName() {
		return offererName;
	}

	public boolean showBookingLink() {
		return hasText(bookingLink);
	}

	public String getBookingLink() {
		return bookingLink;
	}

	public boolean hasTerms() {
		return hasText(terms);
	}

	public String getTerms() {
		return terms;
	}

	public boolean hasServices() {
		return hasText(services);
	}

	public String getServices() {
		return services;
	}

	/**
	 * The shared blank test behind every has method: null, "" and "   " all give false.
	 */
	private static boolean hasText(String text) {
		return text != null && text.trim().length() > 0;
	}
}

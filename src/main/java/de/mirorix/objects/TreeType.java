package de.mirorix.objects;

import java.util.Locale;

/**
 * The kinds of category tree. name() travels in intents and URIs; getIdentifier() prefixes the
 * stored tree, e.g. "tourtree-" + "de".
 */
public enum TreeType {
	TOUR, POI, HUT, OFFER, CONDITION, TOPTIP, SKIRESORT;

	public String getIdentifier() {
		return name().toLowerCase(Locale.US) + "tree-";
	}
}

package de.mirorix.utils;

/**
 * The tab a list of objects opens on. The configured start tab is given by ordinal;
 * DISTANCEORRANK opens the distance tab.
 */
public enum DetailListPreselectedTab {
	DISTANCEORRANK, DISTANCE, RANKING, DATE;

	/** The tab of the ordinal, or the first for an unknown one. */
	public static DetailListPreselectedTab fromOrdinal(int ordinal) {
		DetailListPreselectedTab[] tabs = values();
		return ordinal >= 0 && ordinal < tabs.length ? tabs[ordinal] : tabs[0];
	}
}

package de.mirorix.routeguidance;

/**
 * What the guidance summary shows: the whole route, the part behind or the part ahead.
 */
public enum SummaryMode {
	ALL, PAST, REMAINING;

	/** The mode a tap on the summary switches to, ALL after REMAINING. */
	public SummaryMode getNext() {
		return values()[(ordinal() + 1) % values().length];
	}
}

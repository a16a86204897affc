package de.mirorix.objects;

/**
 * One property of a tour, e.g. {"tag":"familyfriendly","text":"Familienfreundlich"}.
 */
public class Property {
	private String tag;
	private String text;

	public String getTag() {
		return tag;
	}

	public String getText() {
		return text;
	}
}

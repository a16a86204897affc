package de.mirorix.objects;

/**
 * One difficulty of a tour, e.g. {"type":"klettern","value":"V"}.
 */
public class Difficulty {
	private String type;
	private String value;

	public String getType() {
		return type;
	}

	public String getValue() {
		return value;
	}
}

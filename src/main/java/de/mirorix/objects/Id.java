package de.mirorix.objects;

/**
 * One entry of an id list, e.g. {"id":"123"}.
 */
public class Id {
	private String id;

	public String getId() {
		return id;
	}
}

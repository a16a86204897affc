/*
 * Holds only the id of a favicon, read through getId.
 */
package de.mirorix.objects;

public class Favicon {
	private String id;

	public String getId() {
		return id;
	}
}

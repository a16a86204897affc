/*
 * Holds only the id of an object's main image, read through getId.
 */
package de.mirorix.objects;

public class PrimaryImage {
	private String id;

	public String getId() {
		return id;
	}
}

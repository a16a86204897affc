/*
 * Wraps a list of tour properties under the field name property.
 */
package de.mirorix.objects;

import java.util.ArrayList;

public class Properties {
	private ArrayList<Property> property;

	public ArrayList<Property> getProperty() {
		return property;
	}
}

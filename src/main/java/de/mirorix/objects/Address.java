/*
 * Holds a postal address as four strings, read through getters; the class has no constructor or
 * setter that fills them.
 */
package de.mirorix.objects;

public class Address {
	private String street;
	private String housenumber;
	private String zipcode;
	private String town;

	public String getStreet() {
		return street;
	}

	public String getHousenumber() {
		return housenumber;
	}

	public String getZipcode() {
		return zipcode;
	}

	public String getTown() {
		return town;
	}
}

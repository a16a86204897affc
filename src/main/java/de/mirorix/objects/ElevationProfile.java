package de.mirorix.objects;

/**
 * The elevation profile image of a tour.
 */
public class ElevationProfile {
	private String id;

	public String getId() {
		return id;
	}
}

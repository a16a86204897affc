package de.mirorix.objects;

import java.util.ArrayList;

/**
 * Ids of the POIs along a tour.
 */
public class Pois {
	private ArrayList<String> poiIds;

	public ArrayList<String> getPoiIds() {
		return poiIds;
	}
}

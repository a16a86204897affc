package de.mirorix.objects;

import java.util.ArrayList;

/**
 * Hut data of a POI. Access and transit tours arrive as id-only entries and are replaced by the
 * loaded objects.
 */
public class MountainHut {
	private String gettingThere;
	private String parking;
	private String publicTransit;
	private String cellPhone;
	private ArrayList<TourOrPoi> accessTours;
	private ArrayList<TourOrPoi> transitTours;

	public String getGettingThere() {
		return gettingThere;
	}

	public String getParking() {
		return parking;
	}

	public String getPublicTransit() {
		return publicTransit;
	}

	public String getCellPhone() {
		return cellPhone;
	}

	public ArrayList<TourOrPoi> getAccessTours() {
		return accessTours;
	}

	public void setAccessTours(ArrayList<TourOrPoi> accessTours) {
		this.accessTours = accessTours;
	}

	public ArrayList<TourOrPoi> getTransitTours() {
		return transitTours;
	}

	public void setTransitTours(ArrayList<TourOrPoi> transitTours) {
		this.transitTours = transitTours;
	}
}

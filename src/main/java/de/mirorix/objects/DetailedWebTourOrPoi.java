/*
 * Converts a detail record into a DetailedTourOrPoi in two stages. First the shared fields come
 * through the parent transform and a Gson round trip; then everything only this record holds is
 * copied field by field. The copy passes references, so the result shares lists and nested objects
 * with this record.
 */
package de.mirorix.objects;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * Web-side detail record of a tour or POI. transform() takes what WebTourOrPoi makes of the
 * shared fields and adds the details.
 */
public class DetailedWebTourOrPoi extends WebTourOrPoi {
	private boolean winterActivity;
	private String shortText;
	private String startingPointDescr;
	private String destination;
	private String directions;
	private String gettingThere;
	private String parking;
	private String publicTransit;
	private String tip;
	private String equipment;
	private String safetyGuidelines;
	private String additionalInformation;
	private String phone;
	private String fax;
	private String email;
	private String homepage;
	private String businessHours;
	private String fee;
	private String audio;
	private String video;
	private Address address;
	private Season season;
	private Properties properties;
	private Pois pois;
	private Images images;
	private ElevationProfile elevationProfile;
	private Difficulties difficulties;
	private Comments comments;
	private Mountaineering mountaineering;
	private Offer offer;
	private ArrayList<TourOrPoi> relatedObjects;
	private ArrayList<TourOrPoi> tourRecommendations;
	private ArrayList<TourOrPoi> conditions;

	@Override
	public DetailedTourOrPoi transform() {
		// The shared fields are copied by a round trip through their JSON form.
		Gson gson = new Gson();
		// super.transform() is serialized with TourOrPoi as its declared type and parsed as
		// DetailedTourOrPoi. This builds a fresh detailed object that holds only the values the
		// TourOrPoi form carries, matched by JSON field name.
		DetailedTourOrPoi d = gson.fromJson(gson.toJsonTree(super.transform(), TourOrPoi.class), DetailedTourOrPoi.class);

		// Geometry is copied only when the new object reports itself as a tour; other types get no
		// geometry from this step.
		if (d.isTour()) {
			d.setGeometry(getGeometry());
		}
		// The four rating values are set only when a rating is present; without one this step
		// leaves them untouched.
		if (getRating() != null) {
			d.setCondition(getRating().getCondition());
			d.setTechnique(getRating().getTechnique());
			d.setQualityOfExperience(getRating().getQualityOfExperience());
			d.setLandscape(getRating().getLandscape());
		}
		d.setMeta(getMeta());
		d.setRegions(getRegions());
		d.setWinterActivity(winterActivity);
		d.setShortText(shortText);
		// The web field startingPointDescr feeds setStartingPoint, and fee further down feeds
		// setFees.
		d.setStartingPoint(startingPointDescr);
		d.setDestination(destination);
		d.setDirections(directions);
		d.setGettingThere(gettingThere);
		d.setParking(parking);
		d.setPublicTransit(publicTransit);
		d.setTip(tip);
		d.setEquipment(equipment);
		d.setSafetyGuidelines(safetyGuidelines);
		d.setAdditionalInformation(additionalInformation);
		d.setPhone(phone);
		d.setFax(fax);
		d.setEmail(email);
		d.setHomepage(homepage);
		d.setBusinessHours(businessHours);
		d.setFees(fee);
		d.setAudio(audio);
		d.setVideo(video);
		d.setAddress(address);
		d.setSeason(season);
		d.setProperties(properties);
		d.setPois(pois);
		d.setImages(images);
		d.setElevationProfile(elevationProfile);
		d.setDifficulties(difficulties);
		d.setComments(comments);
		d.setMountaineering(mountaineering);
		d.setOffer(offer);
		d.setRelatedObjects(relatedObjects);
		d.setTourRecommendations(tourRecommendations);
		d.setConditions(conditions);
		// Stamps the result with the wall-clock time of this conversion, in milliseconds.
		d.setExtractionTime(System.currentTimeMillis());
		return d;
	}
}

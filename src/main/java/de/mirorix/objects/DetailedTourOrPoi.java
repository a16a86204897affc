/*
 * Detail record of a tour or point of interest, extending TourOrPoi with descriptive texts,
 * contact data, nested objects and condition reports. Most members are plain accessors. The rest
 * derive display values: navigation targets, polyline colors, shareable text, tel: links, address,
 * phone and fax fields, homepage links and a distance line. The getters for getting there,
 * parking, public transit and cell phone consult getMountainHut() first. getPolylineColor writes a
 * normalised color back into strokeColor, and the condition helpers keep only stored conditions
 * that pass the ONE_YEAR time filter.
 */
package de.mirorix.objects;

import android.graphics.Color;
import android.location.Location;
import android.text.Html;
import android.text.SpannableString;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.application.MyApplication;
import de.mirorix.location.LocationManagement;
import de.mirorix.utils.UnitUtils;
import de.mirorix.views.ConditionFilterView;

import java.util.ArrayList;

public class DetailedTourOrPoi extends TourOrPoi{
	private boolean winterActivity;

	private int condition;
	private int technique;
	private int qualityOfExperience;
	private int landscape;

	/**
	 * Coordinate text; hasGeometry accepts it only when it contains a comma.
	 */
	private String geometry;
	private String routingNetwork;

	private String startingPointDescr;
	private String destination;
	private String shortText;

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

	/**
	 * Container whose inner list getProperties unwraps.
	 */
	private Properties properties;
	private Pois pois;
	private Images images;
	private ElevationProfile elevationProfile;
	private Meta meta;

	private RoutingContainer routingContainer;

	private Weather weather;

	private Address address;

	private long extractionTime;

	/**
	 * Hex color as "#rrggbb" or "#aarrggbb"; getPolylineColor rewrites the 7-character form into
	 * the 9-character one.
	 */
	private String strokeColor;

	private ArrayList<RegionDescription> protectedAreas;

	/**
	 * Condition reports linked to this object, kept unfiltered; the validity helpers filter them
	 * on each call.
	 */
	private ArrayList<TourOrPoi> conditions;

	private String audio;
	private String video;

	private ArrayList<TourOrPoi> relatedObjects;
	private String mapOverlays;
	private Season season;
	/**
	 * Filled from a Difficulties container by setDifficulties.
	 */
	private ArrayList<Difficulty> difficulties;

	/**
	 * Filled from a Region container by setRegions.
	 */
	private ArrayList<Region> regionList;
	private ArrayList<TourOrPoi> tourRecommendations;

	private ArrayList<Comment> comments;

	private Mountaineering mountaineering;

	private Offer offer;

	public String getMapOverlays() {
		return mapOverlays;
	}

	public void setMapOverlays(String mapOverlays) {
		this.mapOverlays = mapOverlays;
	}

	public void setWeather(Weather w){
		this.weather = w;
	}

	public Weather getWeather(){
		return weather;
	}

	public RoutingContainer getRoutingContainer() {
		return routingContainer;
	}

	public void setRoutingContainer(RoutingContainer routingContainer) {
		this.routingContainer = routingContainer;
	}

	public String getRoutingNetwork() {
		return routingNetwork;
	}

	public void setRoutingNetwork(String routingNetwork) {
		this.routingNetwork = routingNetwork;
	}
	/**
	 * Ski resorts with an address navigate to a space-separated text of town, street, house number
	 * and zip code, skipping null parts, e.g. "Town Street 5 12345". Any other object with a
	 * geolocation gets "lat,lng". A ski resort whose address parts are all null yields an empty
	 * string, because the else branch is not reached.
	 */
	public String getLocationForNavigation(){
		String navigationLocation = "";
		if(isOfType(DetailedTourOrPoiType.skiresort) && address != null){
			if(address.getTown() != null)
				navigationLocation += (address.getTown() + " ");
			if(address.getStreet() != null)
				navigationLocation += (address.getStreet() + " ");
			if(address.getHousenumber() != null)
				navigationLocation += (address.getHousenumber() + " ");
			if(address.getZipcode() != null)
				navigationLocation += (address.getZipcode());
		} else if(navigationLocation.equals("") && hasGeolocation()) {
			navigationLocation += (getLatitude() + "," + getLongitude());
		}

		return navigationLocation;
	}
	/**
	 * @return the audio
	 */
	public String getAudio() {
		return audio;
	}


	/**
	 * @return the video
	 */
	public String getVideo() {
		return video;
	}
	/**
	 * @param audio the audio to set
	 */
	public void setAudio(String audio) {
		this.audio = audio;
	}

	/**
	 * @param video the video to set
	 */
	public void setVideo(String video) {
		this.video = video;
	}

	public int getCondition(){
		return condition;
	}

	public int getTechnique(){
		// Stored values above 6 read as 0. For example, a stored 9 returns 0 and a stored 4
		// returns 4.
		return technique>6?0:technique;
	}

	public int getQualityOfExperience(){
		return qualityOfExperience;
	}

	public int getLandscape(){
		return landscape;
	}

	public String getShortText(){
		return shortText;
	}

	public String getStartingPoint(){
		return startingPointDescr;
	}

	public String getDestination(){
		return destination;
	}

	public String getDirections(){
		return directions;
	}

	public String getGettingThere() {
		// The mountain hut's own text wins when present, otherwise this object's field is used.
		// Parking and public transit below follow the same rule.
		return (getMountainHut() != null && getMountainHut().getGettingThere() != null) ? getMountainHut().getGettingThere() : gettingThere;
	}

	public String getParking(){
		return (getMountainHut() != null && getMountainHut().getParking() != null) ? getMountainHut().getParking() : parking;
	}

	public String getPublicTransit(){
		return (getMountainHut() != null && getMountainHut().getPublicTransit() != null) ? getMountainHut().getPublicTransit() : publicTransit;
	}

	public String getTip(){
		return tip;
	}

	public String getEquipment(){
		return equipment;
	}

	public String getSafetyGuidelines(){
		return safetyGuidelines;
	}

	public String getAdditionalInformation(){
		return additionalInformation;
	}

	public boolean hasGeometry() {
		return geometry != null && geometry.contains(",");
	}

	public String getGeometry() {
		return geometry;
	}

	public String getPhone(){
		return phone;
	}

	public String getCellPhone(){
		// The cell phone comes only from the mountain hut. Without a hut it is null, and
		// getCellPhoneHref then returns null too.
		return getMountainHut() != null ? getMountainHut().getCellPhone() : null;
	}

	public String getFax(){
		return fax;
	}

	public String getEmail(){
		return email;
	}

	public String getHomepage(){
		return homepage;
	}

	public String getBusinessHours(){
		return businessHours;
	}

	public String getFees(){
		return fee;
	}

	public void setMountaineering(Mountaineering mountaineering) {
		this.mountaineering = mountaineering;
	}

	public boolean hasMountaineering() {
		// Needs both a Mountaineering object and values inside it.
		return mountaineering != null && mountaineering.hasValues();
	}

	public Mountaineering getMountaineering() {
		return mountaineering;
	}

	public void setOffer(Offer offer) {
		this.offer = offer;
	}

	public Offer getOffer() {
		return offer;
	}

	public boolean hasProperties(){
		// A missing container and an empty list both count as no properties.
		return getProperties() != null && getProperties().size() > 0;
	}

	public ArrayList<Property> getProperties(){
		return properties!=null?properties.getProperty():null;
	}

	public Pois getPois(){
		return pois;
	}

	public Images getImages() {
		return images;
	}

	public ElevationProfile getElevationProfile(){
		return elevationProfile;
	}

	public boolean hasAuthorData(){
		// True when meta exists and has either an author or a source.
		return getMeta() != null && (getMeta().getAuthor() != null || getMeta().getSource() != null);
	}

	public Meta getMeta(){
		return meta;
	}

	public int getAuthorId(){
		// Returns 0 when no meta is set.
		return meta!=null?meta.getAuthorId():0;
	}

	public Address getAddress(){
		return address;
	}

	public boolean isWinterActivity(){
		return winterActivity;
	}

	public void setWinterActivity(boolean winterActivity){
		this.winterActivity = winterActivity;
	}

	public void setCondition(int condition){
		this.condition = condition;
	}

	public void setTechnique(int technique){
		this.technique = technique;
	}

	public void setQualityOfExperience(int qualityOfExperience){
		this.qualityOfExperience = qualityOfExperience;
	}

	public void setLandscape(int landscape){
		this.landscape = landscape;
	}

	public void setShortText(String shortDescription){
		shortText = shortDescription;
	}

	public void setStartingPoint(String startingPoint){
		startingPointDescr = startingPoint;
	}

	public void setDestination(String destination){
		this.destination = destination;
	}

	public void setDirections(String directions){
		this.directions = directions;
	}

	public void setGettingThere(String gettingThere){
		this.gettingThere = gettingThere;
	}

	public void setParking(String parking){
		this.parking = parking;
	}

	public void setPublicTransit(String publicTransit){
		this.publicTransit = publicTransit;
	}

	public void setTip(String tip){
		this.tip = tip;
	}

	public void setEquipment(String equipment){
		this.equipment = equipment;
	}

	public void setSafetyGuidelines(String safetyRegulations){
		this.safetyGuidelines = safetyRegulations;
	}

	public void setAdditionalInformation(String additionalInformation){
		this.additionalInformation = additionalInformation;
	}

	public void setGeometry(String geometry){
		this.geometry = geometry;
	}

	public void setPhone(String phone){
		this.phone = phone;
	}

	public void setFax(String fax){
		this.fax = fax;
	}

	public void setEmail(String email){
		this.email = email;
	}

	public void setHomepage(String homepage){
		this.homepage = homepage;
	}

	public void setBusinessHours(String businessHours){
		this.businessHours = businessHours;
	}

	public void setFees(String fee){
		this.fee = fee;
	}

	public void setProperties(Properties properties){
		this.properties = properties;
	}

	public void setPois(Pois pois){
		this.pois = pois;
	}

	public void setImages(Images images){
		this.images = images;
	}

	public void setElevationProfile(ElevationProfile elevationProfile){
		this.elevationProfile = elevationProfile;
	}

	public void setMeta(Meta meta){
		this.meta = meta;
	}

	public void setAddress(Address address){
		this.address = address;
	}

	public long getExtractionTime() {
		return extractionTime;
	}

	public void setExtractionTime(long extractionTime) {
		this.extractionTime = extractionTime;
	}

	public boolean isADACExclusiveTour(){
		// Compares both the author and the source name against two fixed spellings; a match on
		// either returns true. A missing meta, author or source simply fails its check.
		if(meta != null){
			String author = meta.getAuthor();
			String source = null;

			Source s = meta.getSource();
			if(s != null)
				source = s.getName();

			if((author != null && (author.equals("adac-bike-touren") || author.equals("ADAC Bike-Touren")))
					|| (source != null && (source.equals("adac-bike-touren") || source.equals("ADAC Bike-Touren")))){
				return true;
			}
		}

		return false;
	}

	public String getStrokeColor() {
		return strokeColor;
	}

	public void setStrokeColor(String strokeColor) {
		this.strokeColor = strokeColor;
	}

	public int getPolylineColor(){
		// Fallback red with alpha 200, used for null, wrong-length or unparsable colors.
		final int DEFAULT_COLOR = Color.argb(200, 255, 50, 50);
		String tmpColor = this.strokeColor;
		int plColor = DEFAULT_COLOR;
		// Only lengths 7 ("#rrggbb") and 9 ("#aarrggbb") are accepted. Anything else returns the
		// default and leaves strokeColor untouched.
		if(tmpColor == null || (tmpColor.length() != 7 && tmpColor.length() != 9)){
			return DEFAULT_COLOR;
		}

		// a 7 character color gets an alpha part and is stored that way
		if(tmpColor.length() == 7) {
			// Example: "#ff8800" becomes "#c8ff8800", and alpha 0xc8 is 200, matching the default.
			// Because the result is stored, later calls take the 9-character path directly.
			tmpColor = tmpColor.replace("#", "#c8");
			this.strokeColor = tmpColor;
		}

		try {
			// Color.parseColor throws IllegalArgumentException for text it cannot read, such as
			// non-hex digits; the catch then returns the default.
			plColor = Color.parseColor(tmpColor);
		} catch(Exception e){
			e.printStackTrace();
			plColor = DEFAULT_COLOR;
		}

		return plColor;
	}

	public String getShareableDescription() {
		// Falls back from long text to short text to the title, in that order.
		String description = getLongText();
		if(description == null)
			description = getShortText();
		if (description == null)
			description = getTitle();

		final int MAX_LENGTH = 200;
		// Cuts the raw text to 200 characters before the HTML is removed. The visible result can
		// therefore be shorter than 200, and it gains "..." only when the raw text was longer than
		// 200.
		int descriptionLength = (description.length() > MAX_LENGTH) ? MAX_LENGTH : description.length();

		//Removes HTML-Tags
		String shareable = new SpannableString(Html.fromHtml(description.substring(0, descriptionLength))).toString();

		if(description.length() > MAX_LENGTH){
			shareable += "...";
		}

		return shareable;
	}

	public String getPhoneHref(){
		return getPhoneNumberHref(getPhone());
	}

	public String getCellPhoneHref(){
		return getPhoneNumberHref(getCellPhone());
	}

	/**
	 * Keeps only digits and turns each '+' into "00". For example, "+49 (831) 12-3" becomes
	 * "tel:0049831123". Null input gives null.
	 */
	private String getPhoneNumberHref(String phoneNumber){
		String phoneUrl = null;
		if(phoneNumber != null){
			StringBuffer sb = new StringBuffer("");
			for(int i = 0; i < phoneNumber.length(); i++) {
				if(phoneNumber.charAt(i) == '+') {
					sb.append("00");
				}
				if(Character.isDigit(phoneNumber.charAt(i))) {
					sb.append(phoneNumber.charAt(i));
				}
			}
			phoneUrl = "tel:" + sb.toString();
		}
		return phoneUrl;
	}

	public ArrayList<TourOrPoi> getTourRecommendations() {
		return tourRecommendations;
	}

	public void setTourRecommendations(ArrayList<TourOrPoi> tourRecommendations) {
		this.tourRecommendations = tourRecommendations;
	}

	public boolean hasProtectedAreas(){
		return protectedAreas != null && protectedAreas.size() > 0;
	}

	public ArrayList<RegionDescription> getProtectedAreas(){
		return protectedAreas;
	}

	public void setProtectedAreas(ArrayList<RegionDescription> protectedAreas) {
		this.protectedAreas = protectedAreas;
	}

	public boolean hasConditionIds(){
		return conditions != null && conditions.size() > 0;
	}

	public ArrayList<TourOrPoi> getConditionIds() {
		return conditions;
	}

	public boolean hasValidConditions() {
		if(conditions != null){
			for(TourOrPoi top : conditions){
				// Returns on the first non-null condition that passes the ONE_YEAR filter; null
				// entries are skipped.
				if(top != null && top.isInTime(ConditionFilterView.TimeFilterValue.ONE_YEAR)){
					return true;
				}
			}
		}

		return false;
	}

	public ArrayList<TourOrPoi> getValidConditions(){
		// Builds a fresh list of the passing conditions in stored order. It is empty, never null,
		// when none pass.
		ArrayList<TourOrPoi> validConditions = new ArrayList<TourOrPoi>();

		if(conditions != null){
			for(TourOrPoi top : conditions){
				if(top != null && top.isInTime(ConditionFilterView.TimeFilterValue.ONE_YEAR)){
					validConditions.add(top);
				}
			}
		}

		return validConditions;
	}

	public void setConditions(ArrayList<TourOrPoi> conditions) {
		this.conditions = conditions;
	}

	public void setRelatedObjects(ArrayList<TourOrPoi> relatedObjects) {
		this.relatedObjects = relatedObjects;
	}

	public ArrayList<TourOrPoi> getRelatedObjects() {
		return relatedObjects;
	}

	public Season getSeason() {
		return season;
	}

	public void setSeason(Season season) {
		this.season = season;
	}

	public boolean hasDifficulties(){
		// True when there is at least one difficulty and either technique reads 0 or less or there
		// are several difficulties. For example, technique 3 with a single difficulty gives false.
		return difficulties != null && difficulties.size() > 0 && (getTechnique() <= 0 || difficulties.size() > 1);
	}

	public ArrayList<Difficulty> getDifficulties(){
		return difficulties;
	}

	public void setDifficulties(Difficulties difficulties) {
		// A null argument leaves the previous list in place; setComments and setRegions behave the
		// same way.
		if(difficulties != null)
			this.difficulties = difficulties.getDifficulties();
	}

	public boolean hasComments(){
		return comments != null && comments.size() > 0;
	}

	public ArrayList<Comment> getComments(){
		return comments;
	}

	public void setComments(Comments comments) {
		if(comments != null)
			this.comments = comments.getComments();
	}

	public boolean hasRegions(){
		return regionList != null && regionList.size() > 0;
	}

	public ArrayList<Region> getRegions(){
		return regionList;
	}

	public void setRegions(Region region) {
		if(region != null)
			this.regionList = region.getRegion();
	}

	/**
	 * The details page's distance line, "Entfernung von hier: 2,3 km"; empty while no position (or
	 * no geolocation) is known. The offline note follows, after "<br>" when there is a distance.
	 */
	public String getDistanceString() {
		Location tmp = null;
		if(hasGeolocation()){
			tmp = new Location("POI");
			tmp.setLatitude(getLatitude());
			tmp.setLongitude(getLongitude());
		}
		String distanceString = UnitUtils.getRoundedDistanceString(LocationManagement.instance().getLastKnownLocation(), tmp);
		if (distanceString.length() > 0) {
			distanceString = MyApplication.getStringValue(R.string.Entfernung_von_hier) + ": " + distanceString;
		}
		if(isSavedOffline()) {
			distanceString = distanceString.concat((distanceString.length() > 0 ? "<br>" : "") + MyApplication.getStringValue(R.string.Offline_gespeichert));
		}
		return distanceString;
	}

	/**
	 * Returns street, house number, zip code and town in that order, each non-null and empty when
	 * missing. The house number is dropped when the street is empty. For example, a null street
	 * with number "5" gives {"", "", zip, town}.
	 */
	public String[] getAddressStringArray(){
		String street = "";
		String houseNumber = "";
		String zipCode = "";
		String town = "";

		Address address = this.getAddress();
		if(address != null){
			street = address.getStreet();
			street = street != null ? street:"";

			if(street.equals("")){
				houseNumber = "";
			} else {
				houseNumber = address.getHousenumber();
				houseNumber = houseNumber != null ? houseNumber:"";
			}

			zipCode = address.getZipcode();
			zipCode = zipCode != null ? zipCode:"";
			town = address.getTown();
			town = town != null ? town:"";
		}

		return new String[] {street, houseNumber, zipCode, town};
	}

	/**
	 * Returns three strings: the display phone prefixed with the icon entity and a space, the
	 * phone reduced to dial digits with each '+' as "00", and a "Fax: " text. A null phone or one
	 * equal to "/" empties both phone strings, and "/" empties the fax likewise.
	 */
	public String[] getPhoneStringArray(){
		String phone = "";
		StringBuffer phoneBuffer = new StringBuffer("");
		String fax = "";

		phone = this.getPhone();
		if(phone != null && !phone.equals("/")) {
			for(int i = 0; i < phone.length(); i++) {
				if(phone.charAt(i) == '+') {
					phoneBuffer.append("00");
				}
				if(Character.isDigit(phone.charAt(i))) {
					phoneBuffer.append(phone.charAt(i));
				}
			}

			phone = utf8phoneIcon + " " + phone;
		} else {
			phone = "";
		}

		fax = this.getFax();
		if(fax != null && !fax.equals("/")) {
			if(phone != null) {
				// A fax that starts with "/" borrows the area code from the phone. The displayed
				// phone begins with the 8-character icon prefix including its space, so
				// substring(8, first '/') is the part before the slash. For example, phone "0831 /
				// 123" becomes "&#x260E 0831 / 123", and fax "/ 456" then becomes "0831 / 456".
				if(fax.startsWith("/") && phone.contains("/")) {
					fax = phone.substring(8, phone.indexOf('/')) + fax;
				}
			}
			fax = "Fax: " + fax;
		} else {
			fax = "";
		}

		return new String[] {phone, phoneBuffer.toString(), fax};
	}

	public String getHomepageString(){
		String homepage = this.getHomepage();
		if(homepage != null) {
			if(!homepage.contains("http://") && !homepage.contains("https://")) {
				homepage = "http://" + homepage;
			}
		} else {
			homepage = "";
		}

		return homepage;
	}

	/**
	 * HTML character reference shown before the phone. Together with the following space it takes
	 * 8 characters, which the fax area-code step counts on.
	 */
	private static final String utf8phoneIcon = "&#x260E";
}

/*
 * Holds one tour or point of interest as web data and turns it into a TourOrPoi through
 * transform(). transform() first copies the plain fields, then takes one of two branches on
 * frontendtype. Tours read their position, time, rating and elevation from nested objects. Other
 * types parse their position from the geometry string. After that it copies the optional meta,
 * labels, category, image and region data, each only when present. extractIconName is static and
 * is also used on its own to turn an icon URL into a bare name.
 */
package de.mirorix.objects;

import de.mirorix.api.ITransformableObject;

import java.util.ArrayList;

public class WebTourOrPoi implements ITransformableObject<TourOrPoi> {

	private String id;
	private String frontendtype;
	private String title;
	private Category category;
	private String geometry;
	private double altitude;
	private PrimaryImage primaryImage;
	private String longText;
	private String priceText;
	private double price;
	private String riskDescription;
	private String weatherDescription;
	private StartingPoint startingPoint;
	private Time time;
	private Rating rating;
	private double length;
	private Region regions;
	private Meta meta;
	private Labels labels;
	private String dayOfInspection;
	private Skiresort skiresort;
	private Elevation elevation;
	private double ranking;
	private MountainHut mountainHut;

	@Override
	public TourOrPoi transform() {
		TourOrPoi t = new TourOrPoi();
		t.setId(id);
		t.setTitle(title);
		t.setType(frontendtype);
		t.setDayOfInspection(dayOfInspection);
		t.setRiskDescription(riskDescription);
		t.setWeatherDescription(weatherDescription);
		t.setLongText(longText);
		t.setPriceText(priceText);
		t.setPrice(price);
		t.setAltitude(altitude);
		// Anything whose frontendtype does not match the tour type goes to the point-of-interest
		// branch.
		if(DetailedTourOrPoiType.tour.matches(frontendtype)){
			// tour:
			if (startingPoint == null) {
				// A missing starting point gives coordinates 0,0 instead of leaving them unset,
				// and the same holds for time and elevation below.
				t.setLatitude(0.0);
				t.setLongitude(0.0);
			} else {
				t.setLatitude(startingPoint.getLat());
				t.setLongitude(startingPoint.getLon());
			}
			t.setLength(length);
			t.setRanking(ranking);
			if (time == null) {
				t.setTime(0);
			} else {
				t.setTime(time.getMin());
			}
			// Unlike the other nested objects, a null rating writes no zero defaults, so TourOrPoi
			// keeps whatever values it starts with.
			if (rating != null) { // falls rating nil ist ausgelassen
				t.setDifficulty(rating.getDifficulty());
				t.setCommunityRating(rating.getCommunityRating());
				t.setCommunityRatingCount(rating.getCommunityRatingCount());
			}
			if (elevation == null) {
				t.setAscent(0);
				t.setDescent(0);
				t.setMinAltitude(0.0);
				t.setMaxAltitude(0.0);
			} else {
				t.setAscent(elevation.getAscent());
				t.setDescent(elevation.getDescent());
				t.setMinAltitude(elevation.getMinAltitude());
				t.setMaxAltitude(elevation.getMaxAltitude());
			}
		}else{
			// poi:
			t.setSkiresort(skiresort);
			// Ski resort and mountain hut objects are handed over as they are, null included.
			t.setMountainHut(mountainHut);
			if (geometry == null) {
				t.setLatitude(0.0);
				t.setLongitude(0.0);
			} else {
				// geometry ist "lon,lat"
				int i = 0;
				// Scans to the first comma. A geometry with no comma, the empty string included,
				// runs past the end and charAt throws StringIndexOutOfBoundsException.
				while(geometry.charAt(i) != ','){
					i++;
				}
				// Longitude comes before the comma and latitude after it, so "10.5,47.3" gives
				// i=3, lon 10.5 and lat 47.3. Text that is not a number makes Double.valueOf throw
				// NumberFormatException.
				double lon = Double.valueOf(geometry.substring(0, i));
				double lat = Double.valueOf(geometry.substring(i+1, geometry.length()));
				t.setLatitude(lat);
				t.setLongitude(lon);
			}
		}
		// Each level of meta, source and favicon is null-checked. Favicon and source id are
		// written only when non-null, while the workflow state is written whenever meta exists.
		if (meta != null) {
			t.setWorkflowState(meta.getWorkflowState());
			Source source = meta.getSource();
			if (source != null) {
				Favicon favicon = source.getFavicon();
				if (favicon != null) {
					if(favicon.getId()!=null){
						t.setFavicon(favicon.getId());
					}
				}
				if (source.getId() != null) {
					t.setSourceId(source.getId());
				}
			}
		}
		if (labels != null) {
			t.setTop(labels.isTop());
		}
		if (category != null) {
			t.setCategoryid(category.getId());
			// The icon name may come out null if the URL is null or has no '.' after its last '/'.
			t.setIconName(extractIconName(category.getIconMapUrl()));
		}
		if (primaryImage != null) {
			t.setImageid(primaryImage.getId());
		}
		// The regions field is one Region wrapping a list of Regions. Null ids are skipped, and a
		// null inner list still sets an empty id list.
		if (regions != null) {
			ArrayList<Region> regionWeb = regions.getRegion();
			ArrayList<String> regionIds = new ArrayList<String>();
			if (regionWeb != null) {
				for (Region r : regionWeb) {
					String regionId = r.getId();
					if (regionId != null) {
						regionIds.add(regionId);
					}
				}
			}
			t.setRegionIds(regionIds);
		}

		return t;
	}

	/**
	 * Only null and "" count as no title; a title of blanks counts as present.
	 */
	public boolean hasTitle() {
		if (title == null || title.equals("")) {
			return false;
		} else {
			return true;
		}
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFrontendtype() {
		return frontendtype;
	}

	public void setFrontendtype(String frontendtype) {
		this.frontendtype = frontendtype;
	}

	public String getDayOfInspection() {
		return dayOfInspection;
	}

	public void setDayOfInspection(String dayOfInspection) {
		this.dayOfInspection = dayOfInspection;
	}

	public String getRiskDescription() {
		return riskDescription;
	}

	public void setRiskDescription(String riskDescription) {
		this.riskDescription = riskDescription;
	}

	public String getWeatherDescription() {
		return weatherDescription;
	}

	public void setWeatherDescription(String weatherDescription) {
		this.weatherDescription = weatherDescription;
	}

	public String getLongText() {
		return longText;
	}

	public void setLongText(String longText) {
		this.longText = longText;
	}

	public String getPriceText() {
		return priceText;
	}

	public void setPriceText(String priceText) {
		this.priceText = priceText;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public Category getCategory() {
		return category;
	}

	public void setCategory(Category category) {
		this.category = category;
	}

	public PrimaryImage getPrimaryImage() {
		return primaryImage;
	}

	public void setPrimaryImage(PrimaryImage primaryImage) {
		this.primaryImage = primaryImage;
	}

	public String getGeometry() {
		return geometry;
	}

	public void setGeometry(String geometry) {
		this.geometry = geometry;
	}

	public double getAltitude() {
		return altitude;
	}

	public StartingPoint getStartingPoint() {
		return startingPoint;
	}

	public void setStartingPoint(StartingPoint startingPoint) {
		this.startingPoint = startingPoint;
	}

	public Time getTime() {
		return time;
	}

	public void setTime(Time time) {
		this.time = time;
	}

	public Rating getRating() {
		return rating;
	}

	public void setRating(Rating rating) {
		this.rating = rating;
	}

	public double getLength() {
		return length;
	}

	public void setLength(double length) {
		this.length = length;
	}

	public Region getRegions() {
		return regions;
	}

	public void setRegions(Region regions) {
		this.regions = regions;
	}

	public double getRanking() {
		return ranking;
	}

	public void setRanking(double ranking) {
		this.ranking = ranking;
	}

	public Meta getMeta() {
		return meta;
	}

	public void setMeta(Meta meta) {
		this.meta = meta;
	}

	public Labels getLabels() {
		return labels;
	}

	public void setLabels(Labels labels) {
		this.labels = labels;
	}

	public Skiresort getSkiresort() {
		return skiresort;
	}

	public void setSkiresort(Skiresort skiresort) {
		this.skiresort = skiresort;
	}

	public Elevation getElevation() {
		return elevation;
	}

	public void setElevation(Elevation elevation) {
		this.elevation = elevation;
	}
	
	public MountainHut getMountainHut() {
		return mountainHut;
	}

	/**
	 * Takes the text after the last '/' up to its first '.', so "icons/hut.png" gives "hut".
	 * Without a '/' the whole string is used. Without a '.' the substring call throws, the
	 * exception is printed and null is returned, as it is for null input.
	 */
	public static String extractIconName(String iconMapUrl) {
		if(iconMapUrl!=null){
			try {
				String temp = iconMapUrl.substring(iconMapUrl.lastIndexOf('/') + 1);
				return temp.substring(0, temp.indexOf('.'));
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}

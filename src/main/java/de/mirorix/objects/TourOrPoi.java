/*
 * Holds the data of one tour or point of interest and derives display values from it: whether it
 * is enabled, its map callout text, and its readable length, difficulty and country flag. Equality
 * and hash codes rest on the id alone. getType prefers subtype over type, and every type test
 * (isTour, isOfType, isOwnContent, supportsComments, supportsConditions) goes through it.
 * getSnippetString caches the tour descriptors in a transient field on first use, but adds the
 * publication state, the distance to the current location and the offline flag afresh on each
 * call. Transient fields hold list and download state and are left out by serializers that honour
 * the modifier.
 */
package de.mirorix.objects;

import com.google.android.gms.maps.model.LatLng;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.application.MyApplication;
import de.mirorix.location.LocationUtils;
import de.mirorix.utils.DateParser;
import de.mirorix.utils.FileUtils;
import de.mirorix.utils.MathUtils;
import de.mirorix.utils.TimeFormat;
import de.mirorix.utils.UnitUtils;
import de.mirorix.views.ConditionFilterView;

import java.util.ArrayList;
import java.util.List;

public class TourOrPoi {
    private String id;
    private String title;

    private String categoryid;
    private Skiresort skiresort;
    private String subtype;
    private String type;

    private String dayOfInspection;
    private String weatherDescription;
    private String riskDescription;
    private String longText;
    private String priceText;
    private double price;
    private double ranking;
    private String imageid;
    private String workflowState;
    private String sourceId;
    private String favicon;
    private boolean top;
    private String iconName;
    private ArrayList<String> regions;
    private MountainHut mountainHut;

    private double longitude;
    private double latitude;
    private double altitude;

    // tour descriptors
    private double length;
    private int descent;
    private int ascent;
    private int time;
    private double maxAltitude;
    private double minAltitude;
    /**
     * -1 means no difficulty is set; getReadableDifficulty turns any negative value into an empty
     * string.
     */
    private int difficulty = -1;

    /**
     * Cached tour part of the callout, built on the first getSnippetString call. No setter clears
     * it, so a later change to length, time, difficulty, ascent or descent does not show in the
     * snippet.
     */
    private transient String mFixSnippet;

    private transient boolean savedOffline = false; // true if trail download was started
    private transient boolean checkedInListView = false; // true if trail is checked in listview for trail download
    private transient boolean isCollected = false; // true if trail is collected
    private double communityRating;
    private int communityRatingCount;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean hasTitle() {
        // setTitle trims its input, so a title set through it that holds only spaces counts as
        // missing here.
        return title != null && !title.equals("");
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = (title != null) ? title.trim() : null;
    }

    public String getCategoryid() {
        return categoryid;
    }

    public void setCategoryid(String categoryid) {
        this.categoryid = categoryid;
    }

    public String getType() {
        // A non-null subtype always wins, so the type checks below see the subtype whenever one is
        // set.
        return (subtype != null) ? subtype : type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setSubtype(String subtype) {
        this.subtype = subtype;
    }

    public String getDayOfInspection() {
        return dayOfInspection;
    }

    public boolean isInTime(ConditionFilterView.TimeFilterValue timeFilter) {
        // The inspection date parsed by DateParser must be on or after the filter's date. An item
        // with no inspection date is never in time.
        return (getDayOfInspection() != null && DateParser.getDateFromString(getDayOfInspection()) >= timeFilter.getDate());
    }

    public void setDayOfInspection(String value) {
        this.dayOfInspection = value;
    }

    public String getRiskDescription() {
        return riskDescription;
    }

    public void setRiskDescription(String value) {
        this.riskDescription = value;
    }

    public String getWeatherDescription() {
        return weatherDescription;
    }

    public void setWeatherDescription(String value) {
        this.weatherDescription = value;
    }

    public String getLongText() {
        return longText;
    }

    public void setLongText(String value) {
        this.longText = value;
    }

    public String getPriceText() {
        return priceText;
    }

    public void setPriceText(String value) {
        this.priceText = value;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double value) {
        this.price = value;
    }

    public String getImageid() {
        return imageid;
    }

    public void setImageid(String imageid) {
        this.imageid = imageid;
    }

    public boolean hasGeolocation() {
        // Both coordinates must be non-zero. The default 0/0 means unset, so a point lying exactly
        // on the equator or the prime meridian also counts as having no location.
        return getLatitude() != 0 && getLongitude() != 0;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public int getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(int difficulty) {
        this.difficulty = difficulty;
    }

    public double getLength() {
        return length;
    }

    public void setLength(double length) {
        this.length = length;
    }

    public int getDescent() {
        return descent;
    }

    public void setDescent(int descent) {
        this.descent = descent;
    }

    public int getAscent() {
        return ascent;
    }

    public void setAscent(int ascent) {
        this.ascent = ascent;
    }

    public double getMaxAltitude() {
        return maxAltitude;
    }

    public void setMaxAltitude(double maxAltitude) {
        this.maxAltitude = maxAltitude;
    }

    public double getMinAltitude() {
        return minAltitude;
    }

    public void setMinAltitude(double minAltitude) {
        this.minAltitude = minAltitude;
    }

    public boolean isSavedOffline() {
        return savedOffline;
    }

    public void setSavedOffline(boolean savedOffline) {
        this.savedOffline = savedOffline;
    }

    public boolean isCollected() {
        return isCollected;
    }

    public void setCollected(boolean isCollected) {
        this.isCollected = isCollected;
    }

    public boolean hasRegionIds() {
        return (regions != null && regions.size() > 0);
    }

    public List<String> getRegionIds() {
        return regions;
    }

    public void setRegionIds(ArrayList<String> regionIds) {
        regions = regionIds;
    }

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof TourOrPoi) {
            TourOrPoi other = (TourOrPoi) o;
            // An item with a null id is equal to nothing, not even to itself. A null id hashes to
            // 0 in hashCode.
            result = (this.getId() != null && this.getId().equals(other.getId()));
        }

        return result;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    public void setCheckedInListView(boolean checkedInListView) {
        this.checkedInListView = checkedInListView;
    }

    public boolean isCheckedInListView() {
        return checkedInListView;
    }

    public double getRanking() {
        // Only values strictly between Double.MIN_VALUE (the smallest positive double) and
        // MAX_VALUE pass. Zero, negatives, NaN and infinity all give 0. For example, 4.2 stays 4.2
        // and -3.5 becomes 0.
        return ranking < Double.MAX_VALUE && ranking > Double.MIN_VALUE ? ranking : 0;
    }

    public void setRanking(double ranking) {
        this.ranking = ranking;
    }

    public void setCommunityRating(double rating) {
        communityRating = rating;
    }

    public void setCommunityRatingCount(int count) {
        communityRatingCount = count;
    }

    public int getCommunityRatingCount() {
        return communityRatingCount;
    }

    public int getCommunityRating() {
        // The stored double is rounded to an int through MathUtils, so a rating of 3.6 is shown as
        // a whole number.
        return MathUtils.round(communityRating);
    }

    /* Favicon methods */
    public String getFavicon() {
        return favicon;
    }

    public void setFavicon(String favicon) {
        this.favicon = favicon;
    }

    public boolean isTop() {
        return top;
    }

    public void setTop(boolean top) {
        this.top = top;
    }

    public void setWorkflowState(String state) {
        workflowState = state;
    }

    public String getWorkflowState() {
        return workflowState;
    }

    public boolean isPublished() {
        // A missing workflow state counts as published. Otherwise the state must be exactly
        // "published".
        return workflowState == null || workflowState.equals("published");
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public Skiresort getSkiresort() {
        return skiresort;
    }

    public void setSkiresort(Skiresort skiresort) {
        this.skiresort = skiresort;
    }

    public boolean isTour() {
        return DetailedTourOrPoiType.isTour(getType());
    }

    public boolean isOfType(DetailedTourOrPoiType type) {
        // Compares the effective type string with the enum constant's name, exactly and
        // case-sensitively.
        return getType() != null && getType().equals(type.name());
    }

    public boolean isOwnContent() {
        return isOfType(DetailedTourOrPoiType.gpxtrack) || isOfType(DetailedTourOrPoiType.routingTour);
    }

    public boolean isEnabled() {
        // Own content (gpxtrack or routingTour) is enabled even when unpublished. Every other item
        // must be published, and all items need a non-empty title.
        return hasTitle() && (isPublished() || isOwnContent());
    }

    public Comment getComment() {
        // Always returns null at this level.
        return null;
    }

    public boolean supportsComments() {
        // Comments need both an id and a category id, and the effective type must be tour or
        // offer.
        return getId() != null
                && getCategoryid() != null
                && (isOfType(DetailedTourOrPoiType.tour)
                || isOfType(DetailedTourOrPoiType.offer));
    }

    public boolean supportsConditions() {
        return !isOwnContent()
                && !isOfType(DetailedTourOrPoiType.condition)
                && !isOfType(DetailedTourOrPoiType.offer);
    }

    public int getCountryDrawableId() {
        // The first region id that RegionType resolves decides the flag, and later ids are
        // ignored. For regions ["x", "de"], where only "de" resolves, the flag of "de" is
        // returned.
        if (hasRegionIds()) {
            for (String regionId : getRegionIds()) {
                RegionType foundRegion = RegionType.getById(regionId);
                if (foundRegion != null) {
                    return foundRegion.getFlagIconResId();
                }
            }
        }
        // 0 means there is no flag, either because there are no regions or because none of them
        // resolves.
        return 0;
    }

    //
    // Length related methods
    //
    public String getReadableLength() {
        UnitUtils.IValueWithUnit length = UnitUtils.getLengthValue(this.getLength());
        // Gives an empty string when UnitUtils reports no value for the length.
        return (length.hasValue()) ? length.getValueWithUnit() : "";
    }

    //
    // Difficulty related methods
    //
    public String getReadableDifficulty() {
        // Mapping: negative gives an empty string, 0 and 1 give the R.string.leicht text, 2 gives
        // R.string.mittel, and anything above 2 gives R.string.schwer.
        if (this.getDifficulty() < 0) {
            return "";
        } else if (this.getDifficulty() > 2) {
            return MyApplication.getStringValue(R.string.schwer);
        } else if (this.getDifficulty() < 2) {
            return MyApplication.getStringValue(R.string.leicht);
        } else {
            return MyApplication.getStringValue(R.string.mittel);
        }
    }

    //
    // Map related methods
    //
    public LatLng asLatLng() {
        return new LatLng(latitude, longitude);
    }

    //
    // Callout related methods
    //
    public String getSnippetString() {
        // Only the tour descriptors are built once and cached here. Non-tours cache an empty
        // string.
        if (mFixSnippet == null) {
            mFixSnippet = "";

            if (isTour()) {
                String readableDistance = UnitUtils.getReadableDistance(getLength());
                String readableDuration = TimeFormat.format(TimeFormat.Format.HH_MM_h, getTime());
                String readableDifficulty = getReadableDifficulty();

                // Dividers go only between parts that are present. Distance "5 km", no duration
                // and difficulty set give "5 km | " followed by the difficulty text.
                if (readableDistance != null && !readableDistance.equals("")) {
                    mFixSnippet = mFixSnippet.concat(readableDistance);

                    // if distance is set and (time or difficulty is set), append divider
                    if ((readableDuration != null && !readableDuration.equals("")) || (readableDifficulty != null && !readableDifficulty.equals(""))) {
                        mFixSnippet = mFixSnippet.concat(" | ");
                    }
                }

                if (readableDuration != null && !readableDuration.equals("")) {
                    mFixSnippet = mFixSnippet.concat(readableDuration);

                    // if time is set and difficulty is set, append divider
                    if (readableDifficulty != null && !readableDifficulty.equals("")) {
                        mFixSnippet = mFixSnippet.concat(" | ");
                    }
                }

                if (readableDifficulty != null && !readableDifficulty.equals("")) {
                    mFixSnippet = mFixSnippet.concat(readableDifficulty);
                }

                // The elevation line is added on its own line when either value is positive.
                // Ascent 300 and descent 0 give "▲ 300 m | ▼ 0 m".
                if (getAscent() > 0 || getDescent() > 0) {
                    String elevation = ("▲ ").concat(getAscent() + " m").concat(" | ▼ ").concat(getDescent() + " m");
                    mFixSnippet = mFixSnippet.concat("\n").concat(elevation);
                }
            }
        }

        // Works on a copy of the cached text, so the parts added per call below never enter the
        // cache.
        String callOut = mFixSnippet;

        if (isPublished()) {
            String readableDistanceToCurrentLocation = LocationUtils.getReadableDistanceFromCurrentLocation(this);
            if (readableDistanceToCurrentLocation != null) {
                // The line break is added only when text comes before it, so the distance line
                // never starts with an empty line.
                if (!callOut.equals(""))
                    callOut = callOut.concat("\n");
                callOut = callOut.concat(MyApplication.getStringValue(R.string.Entfernung__)).concat(readableDistanceToCurrentLocation);
            }
        } else {
            // Unpublished items show the unpublished label instead of the distance to the current
            // location.
            callOut = callOut.concat("\n").concat(MyApplication.getStringValue(R.string.Unveroeffentlicht));
        }

        // The offline notice is added for every type except ski resorts.
        if (isSavedOffline() && !isOfType(DetailedTourOrPoiType.skiresort)) {
            callOut = callOut.concat("\n").concat(MyApplication.getStringValue(R.string.Offline_gespeichert));
        }

        return callOut;
    }

    public String generateFilename() {
        // The file name comes from the title alone, so two items with the same title get the same
        // name from FileUtils.
        return FileUtils.generateFilename(getTitle());
    }

    /*
     * Mountain Hut related methods
     */
    public MountainHut getMountainHut() {
        return mountainHut;
    }

    public void setMountainHut(MountainHut mountainHut) {
        this.mountainHut = mountainHut;
    }

}

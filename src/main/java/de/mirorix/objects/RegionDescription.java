/*
 * Holds a region description as loaded, together with the time it was loaded and a transient list
 * of top-ten tours that is filled separately from the stored ids. The load time is set with
 * setLastLoadedTime, and isUpToDate compares it with the current clock.
 */
package de.mirorix.objects;

import java.util.ArrayList;
import java.util.List;

/**
 * The description of a region or protected area with its top ten tours. A stored copy counts as
 * up to date for one day after it was loaded.
 */
public class RegionDescription {
	/**
	 * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000. The L suffix makes the product a
	 * long.
	 */
	private static final long MAX_AGE = 24L * 60 * 60 * 1000;

	private String id;
	private String title;
	private String categoryName;
	private String description;
	private boolean protectedArea;
	private String restrictions;
	private String rules;
	private ArrayList<Id> topTenTourIds;
	private long lastLoadedTime;

	/**
	 * Transient, so it is not stored with the description; it stays null until setTopTenTours is
	 * called.
	 */
	private transient ArrayList<TourOrPoi> topTenTours;

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getCategoryName() {
		// Never returns null: a missing category name gives the empty string.
		return categoryName != null ? categoryName : "";
	}

	public boolean hasDescription() {
		return description != null && description.length() > 0;
	}

	public String getDescription() {
		return description;
	}

	public boolean isProtectedArea() {
		return protectedArea;
	}

	public boolean hasRestrictions() {
		return restrictions != null && restrictions.length() > 0;
	}

	public String getRestrictions() {
		return restrictions;
	}

	public boolean hasRules() {
		return rules != null && rules.length() > 0;
	}

	public String getRules() {
		return rules;
	}

	public boolean hasTopTenTourIds() {
		return topTenTourIds != null && topTenTourIds.size() > 0;
	}

	public List<Id> getTopTenTourIds() {
		return topTenTourIds;
	}

	public ArrayList<TourOrPoi> getTopTenTours() {
		return topTenTours;
	}

	public void setTopTenTours(ArrayList<TourOrPoi> topTenTours) {
		this.topTenTours = topTenTours;
	}

	public void setLastLoadedTime(long lastLoadedTime) {
		this.lastLoadedTime = lastLoadedTime;
	}

	public boolean isUpToDate() {
		long age = System.currentTimeMillis() - lastLoadedTime;
		// A negative age, from a load time later than the clock, counts as stale. A load 23 hours
		// ago is up to date and one 25 hours ago is not; a load time never set, so still 0, gives
		// stale.
		return age >= 0 && age < MAX_AGE;
	}
}

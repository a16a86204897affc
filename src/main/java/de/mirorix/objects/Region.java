package de.mirorix.objects;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A node of the region tree (continent, country, province, region) with its bounding box. Whether
 * it holds content is true until a content check says otherwise.
 */
public class Region {
	private String id;
	private String name;
	private boolean protectedArea;
	private Bbox bbox;
	private ArrayList<Region> region;

	private transient boolean hasContent = true;
	private transient boolean checkedContent;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public ArrayList<Region> getRegion() {
		return region;
	}

	public boolean isProtectedArea() {
		return protectedArea;
	}

	public boolean hasContent() {
		return hasContent;
	}

	public void setHasContent(boolean hasContent) {
		this.hasContent = hasContent;
	}

	public boolean isCheckedContent() {
		return checkedContent;
	}

	public void setCheckedContent(boolean checkedContent) {
		this.checkedContent = checkedContent;
	}

	/**
	 * False without a bounding box.
	 */
	public boolean isInBbox(double lat, double lon) {
		return bbox != null && lat >= bbox.south && lat <= bbox.north && lon >= bbox.west && lon <= bbox.east;
	}

	/**
	 * Removes every descendant whose id is listed.
	 */
	public void filterBlacklist(List<Integer> blacklist) {
		if (region == null || blacklist == null)
			return;
		for (Iterator<Region> it = region.iterator(); it.hasNext();) {
			Region child = it.next();
			if (child == null || (child.id != null && blacklist.contains(parseId(child.id))))
				it.remove();
			else
				child.filterBlacklist(blacklist);
		}
	}

	/**
	 * This region if it or one of its descendants has the id, else null.
	 */
	public Region getParentRegion(String regionId) {
		if (regionId == null)
			return null;
		if (regionId.equals(id))
			return this;
		if (region != null) {
			for (Region child : region) {
				if (child != null && child.getParentRegion(regionId) != null)
					return this;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return name;
	}

	private static Integer parseId(String id) {
		try {
			return Integer.valueOf(id.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static class Bbox {
		private double north;
		private double south;
		private double east;
		private double west;
	}
}

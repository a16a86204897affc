package de.mirorix.objects;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The territories whose region trees the app loads. R.integer.region_tree is an ordinal of this
 * enum; RegionAll (ordinal 0) stands for all of the others.
 */
public enum RegionType {
	RegionAll("0", "Alle Regionen", 0, false),
	Germany("1000", "Deutschland", R.drawable.flag_de, true),
	Austria("2000", "Österreich", R.drawable.flag_at, true),
	Switzerland("3000", "Schweiz", R.drawable.flag_ch, true),
	Italy("4000", "Italien", R.drawable.flag_it, true);

	private final String mId;
	private final String mName;
	private final int mFlagIconResId;
	private final boolean mHasSkiResorts;

	private RegionType(String id, String name, int flagIconResId, boolean hasSkiResorts) {
		mId = id;
		mName = name;
		mFlagIconResId = flagIconResId;
		mHasSkiResorts = hasSkiResorts;
	}

	public String getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	/**
	 * The menu icon of the territory, its flag.
	 */
	public int getIconResId() {
		return mFlagIconResId;
	}

	public int getFlagIconResId() {
		return mFlagIconResId;
	}

	/**
	 * Null when no territory has this region id.
	 */
	public static RegionType getById(String id) {
		for (RegionType type : values()) {
			if (type != RegionAll && type.mId.equals(id)) {
				return type;
			}
		}
		return null;
	}

	public static List<RegionType> getSkiRegions() {
		List<RegionType> skiRegions = new ArrayList<RegionType>();
		for (RegionType type : values()) {
			if (type.mHasSkiResorts) {
				skiRegions.add(type);
			}
		}
		return skiRegions;
	}
}

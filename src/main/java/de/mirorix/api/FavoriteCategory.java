package de.mirorix.api;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.application.MyApplication;

/**
 * A list of kept objects: the memo list, the recently viewed ones, the own content loaded from the
 * community, or a list the user made. Its elements are stored under "fav-" + getFilename().
 */
public class FavoriteCategory {
	private static final String CUSTOM_PREFIX = "custom";

	public static final FavoriteCategory MEMO = new FavoriteCategory("memo", R.string.Merkzettel);
	public static final FavoriteCategory RECENT = new FavoriteCategory("recent", R.string.Zuletzt_angesehen);
	public static final FavoriteCategory MYTRACKS = new FavoriteCategory("mytracks", R.string.Meine_Tracks);
	public static final FavoriteCategory MYTOURS = new FavoriteCategory("mytours", R.string.Meine_Touren);
	public static final FavoriteCategory MYCOMMENTS = new FavoriteCategory("mycomments", R.string.Meine_Kommentare);
	public static final FavoriteCategory MYCONDITIONS = new FavoriteCategory("myconditions", R.string.Meine_Bedingungen);

	private final String mIdentifier;
	private final int mNameResId;
	private final String mName;

	private FavoriteCategory(String identifier, int nameResId) {
		mIdentifier = identifier;
		mNameResId = nameResId;
		mName = null;
	}

	private FavoriteCategory(String name) {
		mIdentifier = CUSTOM_PREFIX + Integer.toHexString(name.hashCode());
		mNameResId = 0;
		mName = name;
	}

	/**
	 * A list the user made and named.
	 */
	public static FavoriteCategory createCustomCategory(String name) {
		return new FavoriteCategory(name);
	}

	public static boolean isCustomCategory(String identifier) {
		return identifier != null && identifier.startsWith(CUSTOM_PREFIX);
	}

	public String getIdentifier() {
		return mIdentifier;
	}

	public String getFriendlyName() {
		return mName != null ? mName : MyApplication.getStringValue(mNameResId);
	}

	public int getIconResId() {
		return R.drawable.icon;
	}

	public String getFilename() {
		return mIdentifier;
	}

	public boolean isCustom() {
		return mName != null;
	}
}

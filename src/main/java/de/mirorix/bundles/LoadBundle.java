package de.mirorix.bundles;

import android.location.Location;

import de.mirorix.objects.TreeType;
import de.mirorix.views.ConditionFilterView;

/**
 * What a list screen loads: a category (by ids, or by name or tag in its tree), a list of object
 * ids, a favourite list or the recorded tracks, with the filters that narrow it.
 */
public class LoadBundle {

	public enum Mode {
		CATEGORY, OBJECT_ID_LIST, FAVORITES, TRACKS
	}

	private Mode mMode = Mode.CATEGORY;
	private TreeType mTreeType;
	private String mCategoryIds;
	private int[] mTreePositions;
	private String mCategoryName;
	private String[] mRegions;
	private String[] mObjectIds;
	private String mExternObjectList;
	private String[] mSourceIds;
	private ConditionFilterView.TimeFilterValue mConditionFilterValue;
	private Location mUserLocation;
	private String mSearchString;

	public Mode getMode() {
		return mMode;
	}

	public void setMode(Mode mode) {
		mMode = mode;
	}

	public TreeType getTreeType() {
		return mTreeType;
	}

	public void setTreeType(TreeType treeType) {
		mTreeType = treeType;
	}

	/** Comma-separated, e.g. "8010,8011". */
	public String getCategoryIds() {
		return mCategoryIds;
	}

	public void setCategoryIds(String categoryIds) {
		mCategoryIds = categoryIds;
	}

	public void setTreePositions(int[] treePositions) {
		mTreePositions = treePositions;
	}

	/** A category's name or tag in its tree, or the identifier of a favourite list. */
	public String getCategoryName() {
		return mCategoryName;
	}

	public void setCategoryName(String categoryName) {
		mCategoryName = categoryName;
	}

	public String[] getRegions() {
		return mRegions;
	}

	public void setRegions(String[] regions) {
		mRegions = regions;
	}

	public String[] getObjectIds() {
		return mObjectIds;
	}

	public void setObjectIds(String[] objectIds) {
		mObjectIds = objectIds;
	}

	/** Comma-separated object ids, e.g. "4711,4712". */
	public String getExternObjectList() {
		return mExternObjectList;
	}

	public void setExternObjectList(String externObjectList) {
		mExternObjectList = externObjectList;
	}

	public String[] getSourceIds() {
		return mSourceIds;
	}

	public void setSourceIds(String[] sourceIds) {
		mSourceIds = sourceIds;
	}

	public ConditionFilterView.TimeFilterValue getConditionFilterValue() {
		return mConditionFilterValue;
	}

	public void setConditionFilterValue(ConditionFilterView.TimeFilterValue conditionFilterValue) {
		mConditionFilterValue = conditionFilterValue;
	}

	/** The user's position, when the list stands for "current position" instead of regions. */
	public Location getUserLocation() {
		return mUserLocation;
	}

	public void setUserLocation(Location userLocation) {
		mUserLocation = userLocation;
	}

	public void setSearchString(String searchString) {
		mSearchString = searchString;
	}
}

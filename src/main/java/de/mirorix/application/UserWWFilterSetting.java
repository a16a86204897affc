package de.mirorix.application;

import android.content.SharedPreferences;

import de.mirorix.objects.TreeType;

/**
 * The what-where filter last chosen for one tree type. A value never chosen is null.
 */
public class UserWWFilterSetting {

	private final SharedPreferences mPreferences;
	private final String mPrefix;

	UserWWFilterSetting(SharedPreferences preferences, TreeType treeType) {
		mPreferences = preferences;
		mPrefix = "wwfilter_" + treeType.name() + "_";
	}

	public String getSelectedCategoryIds() {
		return mPreferences.getString(mPrefix + "category_ids", null);
	}

	public String getSelectedCategoryName() {
		return mPreferences.getString(mPrefix + "category_name", null);
	}

	public String getSelectedRegionId() {
		return mPreferences.getString(mPrefix + "region_id", null);
	}

	public String getSelectedRegionName() {
		return mPreferences.getString(mPrefix + "region_name", null);
	}

	public void setCategory(String categoryIds, String categoryName) {
		mPreferences.edit().putString(mPrefix + "category_ids", categoryIds).putString(mPrefix + "category_name", categoryName).commit();
	}

	public void setRegion(String regionId, String regionName) {
		mPreferences.edit().putString(mPrefix + "region_id", regionId).putString(mPrefix + "region_name", regionName).commit();
	}

	/**
	 * Keeps the region that a geocoder found for the user's position, with the geocoder's answer.
	 */
	public void setAsLastUsedRegion(String regionId, String geocoderResult) {
		mPreferences.edit().putString(mPrefix + "last_used_region_id", regionId).putString(mPrefix + "last_used_region_geocoder_result", geocoderResult)
				.commit();
	}
}

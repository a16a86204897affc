package de.mirorix.uifilter;

/**
 * Hears the what (categories) and where (region) chosen in a WWFilterFragmentBase.
 */
public interface IWWFilterFragmentListener {

	void onWhatSelected(String categoryIds, String categoryName);

	/**
	 * @param geocoderResult
	 *            the geocoder's answer when the region was found from a position, else null
	 */
	void onWhereSelected(String regionId, String regionName, String geocoderResult);
}

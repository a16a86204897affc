package de.mirorix.fragments;

import de.mirorix.objects.DetailedTourOrPoi;

import java.util.Locale;

/**
 * A tab of the details screen that shows the loaded object.
 */
public interface IDetailsFragment {

	/**
	 * The kinds of tabs. The tab order arrays name them by builder key, the lower-case name.
	 */
	public enum DetailsTabType {
		DETAILS, ELEVATIONPROFILE, IMAGES, MAP, OFFLINE, LIFTS, TRACK_STATISTIC, WAYPOINTS;

		/** The tab type of a builder key such as "details"; null if there is none. */
		public static DetailsTabType fromAlpBuilderKey(String key) {
			if (key != null) {
				for (DetailsTabType type : values()) {
					if (type.name().toLowerCase(Locale.GERMAN).equals(key.toLowerCase(Locale.GERMAN))) {
						return type;
					}
				}
			}
			return null;
		}
	}

	/** Called on the loading thread: prepare content, touch no views. */
	public void onNewDetailedDataAsync(DetailedTourOrPoi newDetailed);

	/** Called on the main thread once the object is loaded. */
	public void onNewDetailedData(DetailedTourOrPoi newDetailed);
}

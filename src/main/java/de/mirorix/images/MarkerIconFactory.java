package de.mirorix.images;

import de.mirorix.application.MyApplication;
import de.mirorix.utils.DimensionUtils;

/**
 * Sizes of the map's marker icons.
 */
public class MarkerIconFactory {
	private static final int CLUSTER_MARKER_WIDTH_DP = 40;

	/** Width in pixels of the icon that stands for a cluster of markers. */
	public static int getClusterMarkerWidth() {
		return DimensionUtils.dpToPx(MyApplication.getAppContext(), CLUSTER_MARKER_WIDTH_DP);
	}
}

package de.mirorix.clustering;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import de.mirorix.objects.TourOrPoi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A rectangle of the world in millionths of a degree and the items in it. Clustering splits it into
 * quarters until a quarter is no wider than the wanted cluster span or holds a single item; each
 * such quarter with items is one cluster.
 */
public class QuadTreeNode {
	/** The whole world: latitudes -90..90, longitudes -180..180, as south, west, north, east. */
	public static final int[] WHOLE_WORLD = { -90000000, -180000000, 90000000, 180000000 };
	private static final int SOUTH = 0, WEST = 1, NORTH = 2, EAST = 3;
	private int[] mBounds;
	private List<TourOrPoi> mItems = new ArrayList<TourOrPoi>();

	public interface ClusteringListener {
		void onClusterGenerated(QuadTreeNode clusterNode);
	}

	public QuadTreeNode(int[] bounds) {
		mBounds = bounds;
	}

	public List<TourOrPoi> getItems() {
		return mItems;
	}

	/**
	 * Clusters the items that lie in this node. Each cluster is reported to the listener as it is
	 * made, those nearest the center first; a non-null stopper stops the splitting.
	 */
	public List<QuadTreeNode> createClusters(List<TourOrPoi> items, int lonSpanE6, LatLngE6 center, ClusteringListener listener,
			Object stopper) {
		mItems.clear();
		for (TourOrPoi item : items) {
			if (contains(new LatLngE6(item.asLatLng()))) {
				mItems.add(item);
			}
		}
		List<QuadTreeNode> clusters = new ArrayList<QuadTreeNode>();
		split(Math.max(1, lonSpanE6), center, listener, stopper, clusters);
		return clusters;
	}

	private void split(int lonSpanE6, final LatLngE6 center, ClusteringListener listener, Object stopper, List<QuadTreeNode> clusters) {
		if (stopper != null || mItems.isEmpty()) {
			return;
		}
		if (mItems.size() == 1 || mBounds[EAST] - mBounds[WEST] <= lonSpanE6) {
			clusters.add(this);
			listener.onClusterGenerated(this);
			return;
		}
		int midLat = mBounds[SOUTH] + (mBounds[NORTH] - mBounds[SOUTH]) / 2;
		int midLon = mBounds[WEST] + (mBounds[EAST] - mBounds[WEST]) / 2;
		List<QuadTreeNode> children = new ArrayList<QuadTreeNode>();
		children.add(new QuadTreeNode(new int[] { mBounds[SOUTH], mBounds[WEST], midLat, midLon }));
		children.add(new QuadTreeNode(new int[] { mBounds[SOUTH], midLon, midLat, mBounds[EAST] }));
		children.add(new QuadTreeNode(new int[] { midLat, mBounds[WEST], mBounds[NORTH], midLon }));
		children.add(new QuadTreeNode(new int[] { midLat, midLon, mBounds[NORTH], mBounds[EAST] }));
		for (TourOrPoi item : mItems) {
			LatLngE6 position = new LatLngE6(item.asLatLng());
			int index = (position.latitude < midLat ? 0 : 2) + (position.longitude < midLon ? 0 : 1);
			children.get(index).mItems.add(item);
		}
		Collections.sort(children, new Comparator<QuadTreeNode>() {
			@Override
			public int compare(QuadTreeNode a, QuadTreeNode b) {
				return Double.compare(a.distanceTo(center), b.distanceTo(center));
			}
		});
		for (QuadTreeNode child : children) {
			child.split(lonSpanE6, center, listener, stopper, clusters);
		}
	}

	private boolean contains(LatLngE6 position) {
		return mBounds[SOUTH] <= position.latitude && position.latitude <= mBounds[NORTH] && mBounds[WEST] <= position.longitude
				&& position.longitude <= mBounds[EAST];
	}

	private double distanceTo(LatLngE6 position) {
		double dLat = (mBounds[SOUTH] + mBounds[NORTH]) / 2.0 - position.latitude;
		double dLon = (mBounds[WEST] + mBounds[EAST]) / 2.0 - position.longitude;
		return dLat * dLat + dLon * dLon;
	}

	/** The mean position of the items. */
	public LatLng getClusterCenter() {
		double latitude = 0, longitude = 0;
		for (TourOrPoi item : mItems) {
			latitude += item.getLatitude();
			longitude += item.getLongitude();
		}
		return new LatLng(latitude / mItems.size(), longitude / mItems.size());
	}

	/**
	 * A single item's marker has its title and snippet; a cluster's has neither, so a tap on it
	 * zooms in.
	 */
	public MarkerOptions toMarkerOptions() {
		MarkerOptions options = new MarkerOptions().position(getClusterCenter());
		if (mItems.size() == 1) {
			TourOrPoi item = mItems.get(0);
			options.title(item.getTitle()).snippet(item.getSnippetString());
		}
		return options;
	}
}

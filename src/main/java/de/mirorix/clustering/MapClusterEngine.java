/*
 * Shows TourOrPoi items on a map as markers or clusters. Items with usable coordinates are
 * collected, and updateClusters starts a ClusterTask on a copy of them. The task either builds
 * QuadTreeNode clusters in the background or wraps each item on its own. It hands each node to the
 * UI thread, where the node is appended to mGeneratedClusters. mVisibleMarkers maps an index in
 * that list to the marker drawn for it, and only nodes whose centre lies in the visible bounds get
 * a marker. onMapAfterCameraChanged repeats that add and remove pass after the camera moves. init
 * must set mMap before any method that touches the map.
 */
package de.mirorix.clustering;

import android.graphics.Point;
import android.os.AsyncTask;
import android.util.SparseArray;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import de.mirorix.framework.AsynchronousTask;
import de.mirorix.images.MarkerIconFactory;
import de.mirorix.maps.MapAccess;
import de.mirorix.maps.MapLayerContainer;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.utils.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MapClusterEngine implements GoogleMap.OnMarkerClickListener {

    private List<TourOrPoi> mClusterables;
    private List<QuadTreeNode> mGeneratedClusters;
    /**
     * Keys are indexes into mGeneratedClusters, not item ids, so a marker can be traced back to
     * its node.
     */
    private SparseArray<Marker> mVisibleMarkers;
    private MapAccess mMap;
    private ClusterTask mClusterTask;
    private boolean mShowClusters;

    public MapClusterEngine() {
        mClusterables = new ArrayList<TourOrPoi>();
        mGeneratedClusters = new ArrayList<QuadTreeNode>();
        mVisibleMarkers = new SparseArray<Marker>();
        mShowClusters = true;
    }

    public void init(MapAccess mapAccess) {
        // Cancels a task still running for an earlier map and removes its markers before the new
        // map is used.
        release();

        mMap = mapAccess;
        mMap.setOnMarkerClickListener(this);
        onMapAfterCameraChanged();
    }

    public void release() {
        if (mClusterTask != null) {
            // cancel(false) marks the task cancelled without interrupting its thread.
            // onProgressUpdate and onClusterGenerated check isCancelled and stop adding nodes.
            mClusterTask.cancel(false);
        }

        for (int i = 0; i < mVisibleMarkers.size(); i++) {
            mVisibleMarkers.valueAt(i).remove();
        }
        // mGeneratedClusters is kept. A later camera change can redraw those nodes as long as a
        // finished task exists.
        mVisibleMarkers.clear();
    }

    public void addClusterables(Collection<? extends TourOrPoi> clusterables) {
        for (TourOrPoi clusterable : clusterables) {
            double latitude = clusterable.getLatitude();
            double longitude = clusterable.getLongitude();
            // An item is dropped if either coordinate is NaN or exactly 0. For example, latitude
            // 48.37 with longitude 0 is rejected and logged.
            if (latitude != 0 && longitude != 0 && !Double.isNaN(latitude) && !Double.isNaN(longitude)) {
                mClusterables.add(clusterable);
            } else {
                Log.d(getClass(), "Invalid coordinates: " + clusterable.getTitle() + " (id=" + clusterable.getId() + ")");
            }
        }
    }

    public void removeClusterables(Collection<? extends TourOrPoi> clusterables) {
        // Matching uses the equals method of the items.
        mClusterables.removeAll(clusterables);
    }

    public void clearClusterables() {
        mClusterables.clear();
    }

    public void setShowClustersEnabled(boolean enabled) {
        mShowClusters = enabled;
    }

    public void moveCameraToClusterablesBounds() {
        if (mClusterables.size() > 0) {
            // A single point gives bounds of zero size, so the camera centres on it at the fixed
            // zoom 14 instead.
            if (mClusterables.size() == 1) {
                mMap.moveTo(mClusterables.get(0).asLatLng(), 14.0f);
            } else {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (TourOrPoi top : mClusterables) {
                    builder.include(top.asLatLng());
                }

                mMap.moveToBounds(builder.build());
            }
        }
    }

    public boolean ownsMarker(Marker marker) {
        for (int i = 0; i < mVisibleMarkers.size(); i++) {
            if (marker.equals(mVisibleMarkers.valueAt(i))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // A marker with a title or snippet is left to other listeners and the default behaviour. A
        // marker with neither is consumed, and the camera animates onto it one level closer, for
        // example from zoom 10 to 11.
        if (marker.getTitle() != null || marker.getSnippet() != null) {
            // Continue with other listeners
            return false;
        } else {
            mMap.animateTo(marker.getPosition(), mMap.getZoom() + 1.0f);
            return true;
        }
    }

    public void updateClusters() {
        if (mClusterables.size() > 0) {
            if (mClusterTask != null) {
                // The previous run is stopped and cancelled first. Its late progress updates are
                // then ignored and cannot mix nodes into the new run's indexes.
                mClusterTask.interruptClustering();
                mClusterTask.cancel(true);
            }

            // The task gets a copy of the clusterables, so changing them during a run does not
            // affect that run.
            mClusterTask = new ClusterTask(new ArrayList<TourOrPoi>(mClusterables), mShowClusters);
            mClusterTask.runOnThreadPool(new Void[0]);
        } else {
            // With no items left, this removes every marker and cancels any task.
            release();
        }
    }

    public void onMapAfterCameraChanged() {
        // The pass is skipped while a task runs, because onProgressUpdate and onPostExecute manage
        // the markers then. It is also skipped before the first run, when there are no nodes.
        if (mClusterables.size() > 0 && mClusterTask != null) {
            if (mClusterTask.getStatus() != AsyncTask.Status.RUNNING) {
                LatLngBounds bounds = mMap.getVisibleBounds();

                for (int i = 0; i < mGeneratedClusters.size(); i++) {
                    QuadTreeNode cluster = mGeneratedClusters.get(i);

                    if (bounds.contains(cluster.getClusterCenter())) {
                        // A marker is created only once per node index, so repeated camera moves
                        // do not stack duplicate markers.
                        if (mVisibleMarkers.get(i) == null) {
                            mVisibleMarkers.put(i, mMap.addMarker(cluster.toMarkerOptions()));
                        }
                    } else {
                        Marker marker = mVisibleMarkers.get(i);
                        if (marker != null) {
                            marker.remove();
                            // SparseArray.remove takes the key, which here is the node index i.
                            mVisibleMarkers.remove(i);
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds the marker among the visible ones and uses its key to look up the node. Returns null
     * for a marker this engine did not create.
     */
    public QuadTreeNode tryGetQuadTreeNodeByMarker(Marker marker) {
        for (int i = 0; i < mVisibleMarkers.size(); i++) {
            if (mVisibleMarkers.valueAt(i).equals(marker)) {
                try {
                    // If the index no longer fits mGeneratedClusters, the exception is printed,
                    // the loop breaks and null is returned.
                    return mGeneratedClusters.get(mVisibleMarkers.keyAt(i));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            }
        }

        return null;
    }

    private class ClusterTask extends AsynchronousTask<Void, Object, Void>
            implements QuadTreeNode.ClusteringListener {

        private List<TourOrPoi> mClusterables;
        private boolean mShowClusters;

        private QuadTreeNode mQuadTree;

        private Projection mProjection;
        private LatLng mPosition;

        private Object mRecursionStopper = null;

        public ClusterTask(List<TourOrPoi> clusterables, boolean showClusters) {
            mClusterables = clusterables;
            // Clustering runs only if it is enabled and the current zoom is below the selected
            // layer's maximum layered zoom minus one. With a maximum of 18, clustering stops from
            // zoom 17 on.
            mShowClusters = showClusters && mMap.getZoom() < MapLayerContainer.instance()
                    .getSelectedLayer().getZoomRangeLayered().getMaximum() - 1;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work. It clears the old markers and
            // nodes so the new run's indexes start again at 0.
            for (int i = 0; i < mVisibleMarkers.size(); i++) {
                mVisibleMarkers.valueAt(i).remove();
            }
            mVisibleMarkers.clear();
            mGeneratedClusters.clear();

            // The projection and camera position are captured here because doInBackground cannot
            // read them from the map.
            mProjection = mMap.getProjection();

            mPosition = mMap.getPosition();
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.e(getClass(), " objects size: " + params.length + " ");
            // The cell is 1.5 times the cluster marker width in pixels. Projecting screen points
            // (0,0) and (w,w) turns that width into a longitude span in E6 units.
            int cellWidth = (int) (MarkerIconFactory.getClusterMarkerWidth() * 1.5f);

            LatLng topLeft = mProjection.fromScreenLocation(new Point(0, 0));
            LatLng bottomRight = mProjection.fromScreenLocation(new Point(cellWidth, cellWidth));
            LatLngE6 topLeftE6 = new LatLngE6(topLeft);
            LatLngE6 bottomRightE6 = new LatLngE6(bottomRight);

            int lonSpan;
            // Takes the absolute difference, so the span stays positive whichever projected corner
            // has the larger longitude.
            if (topLeftE6.longitude > bottomRightE6.longitude) {
                lonSpan = topLeftE6.longitude - bottomRightE6.longitude;
            } else {
                lonSpan = bottomRightE6.longitude - topLeftE6.longitude;
            }

            Log.e(getClass(), "MarkerWidth = " + cellWidth + " , LonSpan " + lonSpan);

            if (mShowClusters) {
                mQuadTree = new QuadTreeNode(QuadTreeNode.WHOLE_WORLD);

                // The returned list is only logged. Nodes reach the UI through onClusterGenerated,
                // since this task is passed in as the listener.
                List<QuadTreeNode> clusters = mQuadTree.createClusters(mClusterables, lonSpan,
                        new LatLngE6(mPosition), this, mRecursionStopper);
                Log.e(getClass(), "Generated " + clusters.size() + " clusters");
            } else {
                // Without clustering, each item is published as a separate node and gets its own
                // marker.
                for (TourOrPoi clusterable : mClusterables) {
                    QuadTreeNodeWrapper wrapper = new QuadTreeNodeWrapper(clusterable);
                    publishProgress(wrapper);
                }

                Log.e(getClass(), "Added points without clustering");
            }

            Log.e(getClass(), "CLUSTERING DONE");
            return null;
        }

        public void interruptClustering() {
            mRecursionStopper = new Object();
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            if (!isCancelled()) {
                QuadTreeNode clusterNode = (QuadTreeNode) values[0];

                if (mMap.getVisibleBounds().contains(clusterNode.getClusterCenter())) {
                    // The key equals the index the node receives in the add below, which keeps
                    // marker keys aligned with mGeneratedClusters.
                    mVisibleMarkers.put(mGeneratedClusters.size(), mMap.addMarker(clusterNode.toMarkerOptions()));
                }

                mGeneratedClusters.add(clusterNode);
            }
        }

        @Override
        public void onPostExecute(Void result) {
            // A final pass over all nodes. It adds markers for nodes whose centre came into view
            // during the run and removes those that left it.
            LatLngBounds bounds = mMap.getVisibleBounds();

            for (int i = 0; i < mGeneratedClusters.size(); i++) {
                QuadTreeNode cluster = mGeneratedClusters.get(i);

                if (bounds.contains(cluster.getClusterCenter())) {
                    if (mVisibleMarkers.get(i) == null) {
                        mVisibleMarkers.put(i, mMap.addMarker(cluster.toMarkerOptions()));
                    }
                } else {
                    Marker marker = mVisibleMarkers.get(i);
                    if (marker != null) {
                        marker.remove();
                        mVisibleMarkers.remove(i);
                    }
                }
            }
        }

        @Override
        public void onClusterGenerated(QuadTreeNode clusterNode) {
            // Once the task is cancelled, nodes are no longer published.
            if (!isCancelled()) {
                publishProgress(clusterNode);
            }
        }
    }
}

/*
 * Draws either one detailed object or the objects of a list screen on a map. onMapAvailable
 * chooses between them by whether detailed data exists or the host is a DetailListActivity. In
 * list mode it registers itself with the host's DetailListObjectContainer, and each list callback
 * hands the affected objects to setObjects or addObjects. mCameraPlaced keeps the camera from
 * jumping on every change. It is reset only when objects are added or a search starts or ends, and
 * placeCamera then fits the view once, as soon as the map exists.
 */
package de.mirorix.fragments;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import de.mirorix.activities.DetailListActivity;
import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.maps.MapAccess;
import de.mirorix.objects.Category;
import de.mirorix.objects.DetailListObjectContainer;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.objects.TreeType;
import de.mirorix.routeguidance.MapFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * The map tab of the details and list screens: it shows the detailed object (its marker and, for a
 * tour, its route) or the listed objects as clustered markers, following the list's changes and
 * search result.
 */
public class MapFragmentContainer extends BaseMapFragment implements IDetailsFragment, IDetailListFragment {
	private DetailedTourOrPoi mDetailedObject;
	private boolean mCameraPlaced;
	private Marker mDetailMarker;
	private Polyline mDetailRoute;

	/** A tab made after the data arrived takes the host's current data. */
	@Override
	protected void onMapAvailable(MapAccess map) {
		// Data delivered before the map was ready is already in mDetailedObject and is drawn now.
		// Without it, the host's current object is taken.
		if (mDetailedObject == null && getActivity() instanceof DetailsTabActivity) {
			mDetailedObject = ((DetailsTabActivity) getActivity()).getCurrentObjectData();
		}
		if (mDetailedObject != null) {
			drawDetailedObject(map);
		} else if (getActivity() instanceof DetailListActivity) {
			DetailListObjectContainer objects = ((DetailListActivity) getActivity()).getObjectContainer();
			objects.addListener(this);
			// An active search decides what is shown, so a tab opened during a search shows only
			// the hits.
			setObjects(objects.hasSearchResult() ? objects.getSearchResult() : objects.getElements());
			placeCamera();
		}
	}

	// IDetailsFragment

	@Override
	public void onNewDetailedDataAsync(DetailedTourOrPoi data) {
	}

	@Override
	public void onNewDetailedData(DetailedTourOrPoi data) {
		mDetailedObject = data;
		// Before the map exists the object is only stored, and onMapAvailable draws it later.
		if (getMap().mapAvailable()) {
			drawDetailedObject(getMap());
		}
	}

	private void drawDetailedObject(MapAccess map) {
		// The old marker and route are removed first, so a new object never leaves the previous
		// one on the map.
		if (mDetailMarker != null) {
			mDetailMarker.remove();
			mDetailMarker = null;
		}
		if (mDetailRoute != null) {
			mDetailRoute.remove();
			mDetailRoute = null;
		}
		LatLngBounds.Builder bounds = new LatLngBounds.Builder();
		boolean hasBounds = false;
		if (mDetailedObject.hasGeometry()) {
			PolylineOptions route = MapFactory.createRoute(mDetailedObject.getGeometry());
			mDetailRoute = map.addPolyline(route);
			// Every route point widens the bounds. hasBounds records that at least one point went
			// in, because building empty bounds throws.
			for (int i = 0; i < route.getPoints().size(); i++) {
				bounds.include(route.getPoints().get(i));
				hasBounds = true;
			}
		}
		if (mDetailedObject.hasGeolocation()) {
			mDetailMarker = map.addMarker(new MarkerOptions().position(mDetailedObject.asLatLng()).title(mDetailedObject.getTitle())
					.snippet(mDetailedObject.getSnippetString()));
			bounds.include(mDetailedObject.asLatLng());
			// A point without a route has no area to fit, so the camera centres on it at zoom 14.
			// With a route, the marker only widens the route's bounds.
			if (!hasBounds) {
				map.moveTo(mDetailedObject.asLatLng(), 14f);
			}
		}
		// For example, a route from (48.0, 10.0) to (48.2, 10.3) fits the camera to that box, with
		// the marker inside it.
		if (hasBounds) {
			map.moveToBounds(bounds.build());
		}
	}

	// IDetailListFragment

	/** The camera is fitted to the shown objects when they arrive and when a search or its end changes them. */
	private void placeCamera() {
		// Fitting waits until the map exists. Until then mCameraPlaced stays false, so a later
		// call still fits the view.
		if (!mCameraPlaced && getMap().mapAvailable()) {
			moveToObjects();
			mCameraPlaced = true;
		}
	}

	@Override
	public void onDetailListElementsAdded(Collection<TourOrPoi> allElements, Collection<TourOrPoi> newElements) {
		// An empty batch changes nothing. A non-empty one resets the flag, so the camera is fitted
		// again.
		if (!newElements.isEmpty()) {
			addObjects(newElements);
			mCameraPlaced = false;
			placeCamera();
		}
	}

	@Override
	public void onLoadingCompleted() {
	}

	@Override
	public void onDetailListElementsCleared() {
		setObjects(new ArrayList<TourOrPoi>());
	}

	@Override
	public void onDetailListElementRemoved(Set<TourOrPoi> allElements, TourOrPoi removedElement) {
		// Removals redraw the remaining set without moving the camera.
		setObjects(allElements);
	}

	@Override
	public void onDetailListElementsRemoved(Set<TourOrPoi> allElements, Collection<? extends TourOrPoi> removedElements) {
		setObjects(allElements);
	}

	@Override
	public void onDetailListSearchResult(Set<TourOrPoi> searchResult) {
		setObjects(searchResult);
		// Resetting the flag before placeCamera forces a fresh fit to the hits, just as clearing
		// the search refits to all objects.
		mCameraPlaced = false;
		placeCamera();
	}

	@Override
	public void onDetailListSearchResultCleared(Set<TourOrPoi> allElements) {
		setObjects(allElements);
		mCameraPlaced = false;
		placeCamera();
	}

	@Override
	public void onCategoryObjectsLoaded(List<Category> categories, TreeType treeType) {
	}
}

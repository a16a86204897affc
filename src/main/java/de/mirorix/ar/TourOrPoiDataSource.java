/*
 * Builds one AR marker per element handed in, all sharing the icon and measured from the location
 * passed to loadMarkers. Because isValidFor accepts every pair of locations, these markers never
 * count as outdated by a change of position.
 */
package de.mirorix.ar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.objects.TourOrPoiParcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The tours and points of interest handed over by the list: one marker each, wherever the device
 * is, so they are loaded only once.
 */
public class TourOrPoiDataSource extends CacheDataSource {

	private final List<TourOrPoiParcelable> mElements;

	public TourOrPoiDataSource(Context context, List<TourOrPoiParcelable> elements) {
		super(context);
		// A null list becomes an empty one, so loadMarkers returns no markers instead of failing.
		mElements = elements != null ? elements : new ArrayList<TourOrPoiParcelable>();
	}

	@Override
	protected boolean isValidFor(Location markersLocation, Location location) {
		return true;
	}

	@Override
	protected List<ARMarker> loadMarkers(Location location) {
		// Decoded once per load and shared by every marker.
		Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ar_eye_black);
		List<ARMarker> markers = new ArrayList<ARMarker>();
		for (TourOrPoiParcelable element : mElements) {
			ARMarker marker = new IdIconARMarker(element.getId(), element.getTitle(), element.getLatitude(),
					element.getLongitude(), element.getAltitude(), icon);
			// Unlike the peak source, no marker is dropped for its distance; each element always
			// gets a marker.
			marker.calcRelativePosition(location);
			markers.add(marker);
		}
		return markers;
	}
}

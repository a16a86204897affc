/*
 * Shows a list of AR markers on a Google map and lets the user select one marker, which gets a
 * highlighted icon and fills an info panel with its altitude, distance and coordinates.
 * onActivityCreated adds a child SupportMapFragment under the tag "mapFragment". onResume takes
 * the GoogleMap from that fragment, picks the icon pair for the mode and replays any stored
 * markers. setMarkers stores the list and, once a map exists, runs an AsyncTask: it clears the old
 * markers, builds the new ones and a bounding box in the background, then adds them and fits the
 * camera. Altitude and distance travel in each marker's snippet as "altitude,distance", and
 * selection is tracked by title.
 */
package de.mirorix.ar;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.location.LocationFormat;
import de.mirorix.location.LocationManagement;
import de.mirorix.location.LocationUtils;
import de.mirorix.utils.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class ARMapFragment extends SherlockFragment implements GoogleMap.OnMarkerClickListener {

	private GoogleMap mMap = null;

	private AsyncTask<Void, Void, List<MarkerOptions>> mMarkerLoaderTask;

	private AugmentedReality.ARMode mARMode;

	/**
	 * Title of the selected marker. It survives marker reloads so that onPostExecute can highlight
	 * the marker with the same title again.
	 */
	private String mSelectedMarkerTitle = null;

	/**
	 * The last list passed to setMarkers, replayed by onResume; mMapMarkers holds the Marker
	 * objects now on the map, in the order they were added.
	 */
	private List<ARMarker> mARMarkers;
	private List<Marker> mMapMarkers;

	private BitmapDescriptor mHighlightedMarkerIcon, mDefaultMarkerIcon;

	private TextView mTextViewAltitude, mTextViewDistance, mTextViewLatitude, mTextViewLongitude;

	public static ARMapFragment newInstance(AugmentedReality.ARMode arMode) {
		ARMapFragment fragment = new ARMapFragment();
		Bundle args = new Bundle();
		// onCreate reads the mode back with valueOf, so only names produced by ARMode.name() are
		// valid here.
		args.putString("armode", arMode.name());
		fragment.setArguments(args);
		return fragment;
	}

	public ARMapFragment() {
	}

	@Override
	public void onCreate(Bundle instanceState) {
		super.onCreate(instanceState);
		if (getArguments() != null) {
			mARMode = AugmentedReality.ARMode.valueOf(getArguments().getString("armode"));
		} else {
			// Without arguments the fragment falls back to peak-finder icons.
			mARMode = AugmentedReality.ARMode.PEAKFINDER;
		}

		mMapMarkers = new ArrayList<Marker>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle instanceState) {
		View rootView = inflater.inflate(R.layout.mountain_map_fragment, container, false);
		mTextViewAltitude = (TextView) rootView.findViewById(R.id.textview_mountain_map_fragment_altitude);
		mTextViewDistance = (TextView) rootView.findViewById(R.id.textview_mountain_map_fragment_distance);
		mTextViewLatitude = (TextView) rootView.findViewById(R.id.textview_mountain_map_fragment_latitude);
		mTextViewLongitude = (TextView) rootView.findViewById(R.id.textview_mountain_map_fragment_longitude);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle state) {
		super.onActivityCreated(state);
		FragmentManager fManager = getChildFragmentManager();
		// Looking up by tag reuses a map fragment restored with the fragment state instead of
		// adding a second one.
		SupportMapFragment fragment = (SupportMapFragment) fManager.findFragmentByTag("mapFragment");
		if (fragment == null) {
			// Reset so that onResume fetches the map from the newly added fragment.
			mMap = null;
			fragment = SupportMapFragment.newInstance();
			fManager.beginTransaction().add(R.id.mountain_map_fragment_container, fragment, "mapFragment").commit();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		try {
			// Clears the support Fragment's private child manager field by reflection once the
			// fragment detaches. A missing field or denied access is rethrown unchecked, so it
			// ends in a crash.
			Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);

		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Map setup runs once per map instance; onActivityCreated nulls mMap whenever it adds a
		// fresh map fragment.
		if (mMap == null) {
			Log.e(this.getClass(), "mMap was null");
			SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentByTag(
					"mapFragment");
			mMap = mapFragment.getMap();
			// Without a map the method returns before replaying markers; the next onResume tries
			// again.
			if (mMap == null) {
				Log.e(this.getClass(), "GoogleMap cant be obtained -> Google Play Services not installed.");
				return;
			}
			// The default icon goes on every marker and the highlighted one on the selected
			// marker.
			switch (mARMode) {
			case PEAKFINDER:
				mHighlightedMarkerIcon = BitmapDescriptorFactory.fromResource(R.drawable.mountain_highlighted);
				mDefaultMarkerIcon = BitmapDescriptorFactory.fromResource(R.drawable.mountain_foreground);
				break;
			case TOURORPOIS:
				mHighlightedMarkerIcon = BitmapDescriptorFactory.fromResource(R.drawable.ar_eye_highlighted);
				mDefaultMarkerIcon = BitmapDescriptorFactory.fromResource(R.drawable.ar_eye_black);
				break;
			}
			mMap.setLocationSource(LocationManagement.instance());
			mMap.setMyLocationEnabled(true);
			mMap.getUiSettings().setZoomControlsEnabled(false);
			mMap.getUiSettings().setMyLocationButtonEnabled(false);
			mMap.getUiSettings().setCompassEnabled(true);
			mMap.setOnMarkerClickListener(this);
		}
		// Replays markers that setMarkers received while no map was available.
		if (mARMarkers != null && mARMarkers.size() > 0) {
			setMarkers(mARMarkers);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mMap != null) {
			mMap.clear();
		}
	}

	public void setMarkers(List<ARMarker> markers) {
		this.mARMarkers = markers;
		// The list is stored even when nothing can be drawn yet, so onResume can draw it later.
		if (mMap != null && mARMarkers != null && mARMarkers.size() > 0) {
			if (mMarkerLoaderTask != null) {
				// cancel(false) lets a running loop see isCancelled and return null, so an older
				// load never adds its markers on top of the new ones.
				mMarkerLoaderTask.cancel(false);
			}
			mMarkerLoaderTask = new AsyncTask<Void, Void, List<MarkerOptions>>() {

				// The start values lie outside the valid ranges, so the first marker sets both min
				// and max. For markers at (47.5, 10.2) and (48.1, 11.0) the bounds become SW
				// (47.5, 10.2) and NE (48.1, 11.0).
				private double minLatitude = 81, maxLatitude = -81, minLongitude = 181, maxLongitude = -181;

				@Override
				protected void onPreExecute() {
					for (Marker m : mMapMarkers) {
						m.remove();
					}
					mMapMarkers.clear();
					// Runs on the UI thread before the background work; mMap.clear() also removes
					// everything else drawn on the map.
					mMap.clear();
				}

				@Override
				protected List<MarkerOptions> doInBackground(Void... params) {
					List<MarkerOptions> markersToAdd = new ArrayList<MarkerOptions>();
					for (ARMarker marker : mARMarkers) {
						// Checked for each marker; a null result tells onPostExecute to add
						// nothing.
						if (isCancelled()) {
							markersToAdd = null;
							break;
						}
						double latitude = marker.getLatitude();
						double longitude = marker.getLongitude();

						minLatitude = minLatitude > latitude ? latitude : minLatitude;
						maxLatitude = maxLatitude < latitude ? latitude : maxLatitude;
						minLongitude = minLongitude > longitude ? longitude : minLongitude;
						maxLongitude = maxLongitude < longitude ? longitude : maxLongitude;
						MarkerOptions o = new MarkerOptions();
						o.title(marker.getName());
						o.position(new LatLng(latitude, longitude));
						o.icon(mDefaultMarkerIcon);
						// Double.toString always uses '.', so the single comma splits cleanly,
						// e.g. "812.0,15230.5".
						o.snippet(Double.toString(marker.getAltitude()) + "," + Double.toString(marker.getDistance()));
						markersToAdd.add(o);
					}
					return markersToAdd;
				}

				@Override
				protected void onPostExecute(List<MarkerOptions> markersToAdd) {
					if (!isCancelled() && markersToAdd != null) {
						for (MarkerOptions o : markersToAdd) {
							Marker marker = mMap.addMarker(o);
							// Highlights again the marker whose title matches the kept selection.
							if (mSelectedMarkerTitle != null && marker.getTitle().equals(mSelectedMarkerTitle)) {
								highlightMarker(marker);
							}
							mMapMarkers.add(marker);
						}
						// Fits all markers into view with 40 pixels of padding.
						mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(new LatLng(minLatitude,
								minLongitude), new LatLng(maxLatitude, maxLongitude)), 40));
					}
				}
			};
			mMarkerLoaderTask.execute();
		}
	}

	/**
	 * Only stores the title; it takes effect at the next marker load and does not change icons
	 * already on the map.
	 */
	public void setSelectedMarkerTitle(String title) {
		this.mSelectedMarkerTitle = title;
	}

	private void highlightMarker(Marker marker) {
		// The info panel is the parent of the altitude view; it fades in only the first time,
		// while it is still GONE.
		LinearLayout infoLayout = (LinearLayout) mTextViewAltitude.getParent();
		if (infoLayout.getVisibility() == View.GONE) {
			Animation animationFadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fadein);
			animationFadeIn.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}
			});
			infoLayout.setVisibility(View.VISIBLE);
			infoLayout.startAnimation(animationFadeIn);
		}
		// The stored title lets onMarkerClick reset this icon on the next click.
		marker.setIcon(mHighlightedMarkerIcon);
		mSelectedMarkerTitle = marker.getTitle();

		// The int cast truncates, so an altitude of 812.9 shows as "812 m".
		int altitude = (int) Double.parseDouble(marker.getSnippet().split(",")[0]);
		String distanceString = LocationUtils.asReadableDistance(Double.parseDouble(marker.getSnippet().split(",")[1]));
		mTextViewAltitude.setText(altitude + " m");
		mTextViewDistance.setText(distanceString);

		String latString = LocationFormat.getCoordinateDegreesString(marker.getPosition().latitude);
		String lonString = LocationFormat.getCoordinateDegreesString(marker.getPosition().longitude);

		mTextViewLatitude.setText(latString);
		mTextViewLongitude.setText(lonString);

		try {
			// Cuts the title at its last "(": "Peak A (North)" becomes "Peak A " with the trailing
			// space kept. Any exception, for example one from a missing activity, is printed and
			// ignored.
			String title = marker.getTitle().contains("(") ? marker.getTitle().substring(0,
					marker.getTitle().lastIndexOf("(")) : marker.getTitle();
			getSherlockActivity().getSupportActionBar().setTitle(title);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Resets only the first marker whose title matches the old selection.
		if (mSelectedMarkerTitle != null) {
			for (Marker m : mMapMarkers) {
				if (m.getTitle().equals(mSelectedMarkerTitle)) {
					m.setIcon(mDefaultMarkerIcon);
					break;
				}
			}
		}
		highlightMarker(marker);
		// Returning true consumes the click, so the map skips its default marker behaviour of
		// moving the camera and opening an info window.
		return true;
	}
}

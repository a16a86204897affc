/*
 * Draws a GPXTrack on the base map and drives the recording through its ITrackingActivity.
 * drawTrack rebuilds the template line, the track line and the waypoint markers from mTrack
 * whenever new track data arrives or the map becomes available. setTrackpoints only replaces the
 * points of the recorded line. onResume pulls the recording status and the current track data from
 * the activity. Button clicks go to the activity, and the status it reports back through
 * setRecordingStatus decides which buttons show.
 */
package de.mirorix.fragments;

import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.maps.MapAccess;
import de.mirorix.objects.GPXTrack;
import de.mirorix.objects.GPXWaypoint;
import de.mirorix.routeguidance.MapFactory;
import de.mirorix.tracking.ITrackingActivity;
import de.mirorix.tracking.TrackRecorder;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The map of the recording screen: the track with its template, waypoints and photos, the recorded
 * points as they come, an info bar and the buttons that start, pause, resume and stop the
 * recording and add waypoints and photos. Its activity is an {@link ITrackingActivity}.
 */
public class TrackingMapFragment extends BaseMapFragment implements ITrackingFragment, View.OnClickListener {

	private GPXTrack mTrack;
	private Vector<Location> mTrackpoints;
	/**
	 * Set after the first fit to the track's bounds, so later redraws keep the camera where the
	 * user left it.
	 */
	private boolean mCameraPlaced;
	private Polyline mTemplateLine;
	/**
	 * Holds the recorded line once points have been set, otherwise the track's stored geometry.
	 * drawTrack replaces it either way.
	 */
	private Polyline mTrackLine;
	private List<Marker> mMarkers = new ArrayList<Marker>();

	private View mInfoBar;
	private TextView[] mInfoTexts;
	private View mStartButton;
	private View mPauseButton;
	private View mResumeButton;
	private View mStopButton;
	private View mWaypointButton;
	private View mImageButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A FOLLOW mode is filled in only when arguments exist but lack a tracking mode; without
		// arguments nothing is set.
		if (getArguments() != null && getArguments().getString("tracking_mode") == null) {
			getArguments().putString("tracking_mode", LocationTrackingMode.FOLLOW.name());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.tracking_map_fragment, container, false);
		ViewGroup mapContainer = (ViewGroup) root.findViewById(R.id.tracking_map_container);
		// The base fragment's map view is nested inside this layout's container and gets the same
		// inflater and saved state.
		mapContainer.addView(super.onCreateView(inflater, mapContainer, savedInstanceState));

		mInfoBar = root.findViewById(R.id.tracking_info_bar);
		mInfoTexts = new TextView[] { (TextView) root.findViewById(R.id.tracking_info_left),
				(TextView) root.findViewById(R.id.tracking_info_center), (TextView) root.findViewById(R.id.tracking_info_right) };
		mStartButton = button(root, R.id.tracking_button_start);
		mPauseButton = button(root, R.id.tracking_button_pause);
		mResumeButton = button(root, R.id.tracking_button_resume);
		mStopButton = button(root, R.id.tracking_button_stop);
		mWaypointButton = button(root, R.id.tracking_button_waypoint);
		mImageButton = button(root, R.id.tracking_button_image);
		return root;
	}

	/**
	 * Registers this fragment as the click listener. onClick then tells the buttons apart by
	 * comparing the view with the stored fields.
	 */
	private View button(View root, int id) {
		View button = root.findViewById(id);
		button.setOnClickListener(this);
		return button;
	}

	@Override
	protected boolean hidesContentPanel(Bundle args) {
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		ITrackingActivity activity = (ITrackingActivity) getActivity();
		// The buttons follow the activity's current status, which may have changed while this
		// fragment was not resumed.
		setRecordingStatus(activity.getRecordingStatus());
		// the map outlives the tab: items deleted on another tab leave it here
		if (activity.getCurrentObjectData() != null) {
			onNewTrackData(activity.getCurrentObjectData());
		}
	}

	@Override
	protected void onMapAvailable(MapAccess map) {
		drawTrack();
	}

	public void onClick(View v) {
		ITrackingActivity activity = (ITrackingActivity) getActivity();
		if (v == mStartButton) {
			activity.startTracking();
		} else if (v == mPauseButton) {
			activity.pauseTracking();
		} else if (v == mResumeButton) {
			activity.resumeTracking();
		} else if (v == mStopButton) {
			activity.stopTracking();
		} else if (v == mWaypointButton) {
			activity.createGPXWaypoint();
		} else if (v == mImageButton) {
			activity.createGPXImage();
		}
	}

	public void onNewTrackData(GPXTrack track) {
		mTrack = track;
		// Dropping the recorded points makes drawTrack show the new track's stored geometry until
		// setTrackpoints is called again.
		mTrackpoints = null;
		drawTrack();
	}

	/** All recorded points of the track, the newest last. */
	public void setTrackpoints(Vector<Location> trackpoints) {
		// Stored even while the map is unavailable, so drawTrack can replay the points once the
		// map is there.
		mTrackpoints = trackpoints;
		if (!getMap().mapAvailable()) {
			return;
		}
		List<LatLng> points = new ArrayList<LatLng>();
		// Iterates over a copy, so points added to the vector in the meantime do not disturb the
		// loop.
		for (Location location : new ArrayList<Location>(trackpoints)) {
			points.add(new LatLng(location.getLatitude(), location.getLongitude()));
		}
		if (mTrackLine == null) {
			// The line is created once with no points; later calls only replace its points.
			mTrackLine = getMap().addPolyline(MapFactory.createHighlightedRoute(new ArrayList<Location>()));
		}
		mTrackLine.setPoints(points);
	}

	public void setRecordingStatus(TrackRecorder.RecordingStatus status) {
		// Before onCreateView there are no buttons, so the status is not applied.
		if (mStartButton == null) {
			return;
		}
		// STOPPED shows only Start. RECORDING shows Pause, Stop, Waypoint and Image. PAUSED shows
		// Resume, Stop, Waypoint and Image. Any other status shows Stop, Waypoint and Image.
		boolean stopped = status == TrackRecorder.RecordingStatus.STOPPED;
		mStartButton.setVisibility(stopped ? View.VISIBLE : View.GONE);
		mPauseButton.setVisibility(status == TrackRecorder.RecordingStatus.RECORDING ? View.VISIBLE : View.GONE);
		mResumeButton.setVisibility(status == TrackRecorder.RecordingStatus.PAUSED ? View.VISIBLE : View.GONE);
		mStopButton.setVisibility(stopped ? View.GONE : View.VISIBLE);
		mWaypointButton.setVisibility(stopped ? View.GONE : View.VISIBLE);
		mImageButton.setVisibility(stopped ? View.GONE : View.VISIBLE);
	}

	public void showInfoBar(String left, String center, String right) {
		if (mInfoBar != null) {
			// Indices 0, 1 and 2 are the left, center and right text views, in the order
			// onCreateView built them.
			mInfoTexts[0].setText(left);
			mInfoTexts[1].setText(center);
			mInfoTexts[2].setText(right);
			mInfoBar.setVisibility(View.VISIBLE);
		}
	}

	public void hideInfoBar() {
		if (mInfoBar != null) {
			mInfoBar.setVisibility(View.GONE);
		}
	}

	private void drawTrack() {
		MapAccess map = getMap();
		// Nothing is drawn before track data arrives or while the map is unavailable.
		// onNewTrackData and onMapAvailable each try again.
		if (mTrack == null || !map.mapAvailable()) {
			return;
		}
		if (mTemplateLine != null) {
			mTemplateLine.remove();
			mTemplateLine = null;
		}
		if (mTrackLine != null) {
			mTrackLine.remove();
			mTrackLine = null;
		}
		for (Marker marker : mMarkers) {
			marker.remove();
		}
		mMarkers.clear();

		LatLngBounds.Builder bounds = new LatLngBounds.Builder();
		boolean hasBounds = false;
		if (mTrack.getGeometryTemplate() != null && mTrack.getGeometryTemplate().length() > 0) {
			// The template is drawn in blue at alpha 150 of 255, so the recorded line stays
			// visible over it.
			PolylineOptions template = MapFactory.createRoute(mTrack.getGeometryTemplate()).color(Color.argb(150, 50, 50, 255));
			mTemplateLine = map.addPolyline(template);
			for (LatLng point : template.getPoints()) {
				bounds.include(point);
				hasBounds = true;
			}
		}
		// Recorded points take precedence over the stored geometry, and unlike that geometry they
		// add nothing to the bounds.
		if (mTrackpoints != null) {
			setTrackpoints(mTrackpoints);
		} else if (mTrack.hasGeometry()) {
			PolylineOptions route = MapFactory.createRoute(mTrack.getGeometry());
			mTrackLine = map.addPolyline(route);
			for (LatLng point : route.getPoints()) {
				bounds.include(point);
				hasBounds = true;
			}
		}
		// The markers carry only a title, and their positions do not widen the bounds.
		for (GPXWaypoint item : mTrack.getGpxItems()) {
			mMarkers.add(map.addMarker(new MarkerOptions().position(new LatLng(item.getLatitude(), item.getLongitude())).title(item.getTitle())));
		}
		// hasBounds keeps build() from running on an empty builder, which LatLngBounds.Builder
		// rejects with an exception.
		if (hasBounds && !mCameraPlaced) {
			map.moveToBounds(bounds.build());
			mCameraPlaced = true;
		}
	}
}

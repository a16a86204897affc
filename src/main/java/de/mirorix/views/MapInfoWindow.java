/*
 * Supplies views for Google Maps marker info windows. Both views are inflated once in the
 * constructor and reused. Each getContents call rewrites the same title, description and delete
 * button, so only the latest marker's data is shown.
 */
package de.mirorix.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;

public class MapInfoWindow {
	private View mEmptyView;
	private LinearLayout mContentView;
	private TextView mTitle;
	private TextView mDescription;
	private ImageView mDeleteButton;

	public MapInfoWindow(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		mEmptyView = inflater.inflate(R.layout.empty_view, null);
		mContentView = (LinearLayout) inflater.inflate(
				R.layout.gmap_routing_infowindow, null);
		mTitle = ((TextView) mContentView
				.findViewById(R.id.routingInfoWindowTitle));
		mDescription = ((TextView) mContentView
				.findViewById(R.id.routingInfoWindowDescription));
		mDeleteButton = ((ImageView) mContentView
				.findViewById(R.id.routingInfoWindowDelete));
	}

	/**
	 * Returns the empty view for a marker whose title is the empty string, and null for every
	 * other title.
	 */
	public View getWindow(Marker marker) {
		View v = null;
		if (marker.getTitle().equals("")) {
			/*
			 * Workaround for showing an empty InfoWindow for markers without
			 * a title.
			 */
			v = mEmptyView;
		}
		return v;
	}

	public View getContents(Marker marker) {
		return getContents(marker, View.GONE);
	}

	/**
	 * The title must be non-empty because its first character is read. A title starting with a
	 * space hides the delete button; any other title shows it.
	 */
	public View getContentsWithDeleteButton(Marker marker) {
		boolean showBtn = marker.getTitle().charAt(0) != ' ';
		return getContents(marker, showBtn ? View.VISIBLE : View.GONE);
	}

	private View getContents(Marker marker, int visibility) {
		mTitle.setText(marker.getTitle());
		mDescription.setText(marker.getSnippet());
		mDeleteButton.setVisibility(visibility);
		return mContentView;
	}
}

/*
 * Lists a recorded track's waypoints or its photos. The choice is made once in onCreateView from
 * the tab-type argument. The list is rebuilt whenever onNewTrackData is called, including from
 * onResume with the hosting activity's current track. One adapter serves both kinds, since bindRow
 * decides how to show a row from the shared mImages flag. The add button and every row's delete
 * button hand their clicks to the activity, which must implement both ITrackingActivity and
 * View.OnClickListener.
 */
package de.mirorix.fragments;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.objects.GPXTrack;
import de.mirorix.objects.GPXWaypoint;
import de.mirorix.tracking.ITrackingActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The waypoints or the photos of a track (argument "IDetailsFragment-tabtype": WAYPOINTS or
 * IMAGES), each with a delete button whose tag is the item's id and whose click goes to the
 * activity, and a button that adds one. Its activity is an {@link ITrackingActivity} and a
 * {@link View.OnClickListener}.
 */
public class GPXListFragment extends SherlockFragment implements ITrackingFragment {

	private boolean mImages;
	private ArrayAdapter<GPXWaypoint> mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A missing argument, or any value other than the IMAGES name, means the waypoints are
		// shown.
		mImages = getArguments() != null
				&& IDetailsFragment.DetailsTabType.IMAGES.name().equals(getArguments().getString("IDetailsFragment-tabtype"));
		View root = inflater.inflate(R.layout.gpx_list_fragment, container, false);

		// Starts empty and is filled by onNewTrackData. getView reuses a recycled row when one is
		// offered, so bindRow must set every field on every call, including hiding the image.
		mAdapter = new ArrayAdapter<GPXWaypoint>(getActivity(), R.layout.gpx_list_item, new ArrayList<GPXWaypoint>()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = convertView != null ? convertView : getActivity().getLayoutInflater().inflate(R.layout.gpx_list_item, parent, false);
				bindRow(row, getItem(position));
				return row;
			}
		};
		ListView list = (ListView) root.findViewById(R.id.gpx_list);
		list.setEmptyView(root.findViewById(R.id.gpx_list_empty));
		list.setAdapter(mAdapter);
		((TextView) root.findViewById(R.id.gpx_list_empty)).setText(mImages ? R.string.Keine_Bilder_vorhanden : R.string.Keine_Wegpunkte_vorhanden);

		Button add = (Button) root.findViewById(R.id.gpx_list_add);
		add.setText(mImages ? R.string.Foto_hinzufuegen : R.string.Wegpunkt_hinzufuegen);
		add.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mImages) {
					((ITrackingActivity) getActivity()).createGPXImage();
				} else {
					((ITrackingActivity) getActivity()).createGPXWaypoint();
				}
			}
		});
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume, so changes made while the fragment was in the background show
		// up.
		onNewTrackData(((ITrackingActivity) getActivity()).getCurrentObjectData());
	}

	private void bindRow(View row, GPXWaypoint item) {
		((TextView) row.findViewById(R.id.gpx_item_title)).setText(item.getTitle());
		// Locale.GERMAN uses a decimal comma, so latitude 48.12345 and longitude 10.5 become
		// "48,12345, 10,50000". An altitude, when present, is appended after another comma with "
		// m".
		String position = String.format(Locale.GERMAN, "%.5f, %.5f", item.getLatitude(), item.getLongitude());
		if (item.hasAltitude()) {
			position += ", " + item.getAltitude() + " m";
		}
		((TextView) row.findViewById(R.id.gpx_item_position)).setText(position);

		ImageView image = (ImageView) row.findViewById(R.id.gpx_item_image);
		if (mImages) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// inSampleSize 8 decodes an eighth of the width and height. A 4000×3000 photo becomes
			// 500×375, about 1/64 of the pixels.
			options.inSampleSize = 8;
			image.setImageBitmap(BitmapFactory.decodeFile(item.getId().replace("file://", ""), options));
			image.setVisibility(View.VISIBLE);
		} else {
			// Waypoint rows hide the image. This is also needed for a recycled row that showed a
			// photo.
			image.setVisibility(View.GONE);
		}

		View delete = row.findViewById(R.id.gpx_item_delete);
		// The tag carries the item's id to the activity's single click listener, which receives
		// this view.
		delete.setTag(item.getId());
		delete.setOnClickListener((View.OnClickListener) getActivity());
	}

	public void onNewTrackData(GPXTrack track) {
		// Track data can arrive before onCreateView has made the adapter. It is then dropped, and
		// onResume loads it later.
		if (mAdapter == null) {
			return;
		}
		// Clearing first means a null track or a null list leaves the list empty, so the empty
		// text is shown.
		mAdapter.clear();
		if (track != null) {
			List<? extends GPXWaypoint> items = mImages ? track.getGpxImages() : track.getGpxWaypoints();
			if (items != null) {
				for (GPXWaypoint item : items) {
					mAdapter.add(item);
				}
			}
		}
		mAdapter.notifyDataSetChanged();
	}
}

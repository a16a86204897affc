/*
 * Shows the waypoints and public-transport legs held in the shared RoutingContainer. The data is
 * read fresh on every getCount, getItem and getView, so the adapter keeps no copy. List positions
 * mix waypoint rows and leg rows. getDifferentOepnvPosition maps a row to its waypoint index, and
 * getListPosition maps a waypoint back to its row. After a click changes the container, the
 * onChanged callback tells the owner.
 */
package de.mirorix.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.application.AppProperties;
import de.mirorix.maps.GeocoderTask;
import de.mirorix.objects.RoutingAddress;
import de.mirorix.objects.RoutingContainer;

/**
 * The planner's list: the waypoints, lettered from A, and the public-transport legs between
 * them. A waypoint is moved up the list with its arrow button and its leg to the next switched to
 * public transport with its button.
 */
public class DnDListAdapter extends BaseAdapter {

	private final Context mContext;
	private final Runnable mOnChanged;

	/** onChanged runs after the list was reordered or a leg switched. */
	public DnDListAdapter(Context context, Runnable onChanged) {
		mContext = context;
		mOnChanged = onChanged;
	}

	public static String convertAddressToString(RoutingAddress address) {
		return GeocoderTask.addressToString(address);
	}

	private RoutingContainer getContainer() {
		return RoutingContainer.instance();
	}

	@Override
	public int getCount() {
		// Counts leg rows as well as waypoints.
		return getContainer().getOepnvItemsSize();
	}

	@Override
	public Object getItem(int position) {
		return getContainer().getOepnvItem(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled row is reused instead of being inflated again.
		View view = convertView != null ? convertView : LayoutInflater.from(mContext).inflate(R.layout.tourplanning_list_item, parent, false);
		TextView text = (TextView) view.findViewById(R.id.tourplanning_item_text);
		View up = view.findViewById(R.id.tourplanning_item_up);
		View oepnv = view.findViewById(R.id.tourplanning_item_oepnv);
		final RoutingContainer container = getContainer();
		// A leg row shows only its label and hides both buttons.
		if (container.isOepnvEntry(position)) {
			text.setText(R.string.Oeffentliche_Verkehrsmittel);
			up.setVisibility(View.GONE);
			oepnv.setVisibility(View.GONE);
			return view;
		}
		final int waypoint = container.getDifferentOepnvPosition(position);
		// The waypoint index picks the letter: 0 gives 'A', 2 gives 'C'.
		text.setText((char) ('A' + waypoint) + ": " + convertAddressToString(container.getOepnvItem(position)));
		// The first waypoint cannot move up, so it has no up button.
		up.setVisibility(waypoint > 0 ? View.VISIBLE : View.GONE);
		up.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The row moves to where the previous waypoint stands, e.g. C takes B's place.
				container.moveItem(position, container.getListPosition(waypoint - 1));
				mOnChanged.run();
			}
		});
		// The leg button shows only when the app supports public transport and a waypoint follows.
		// With three items, indices 0 and 1 show it and index 2 does not.
		oepnv.setVisibility(AppProperties.supportsOepnv() && waypoint + 1 < container.getItemsSize() ? View.VISIBLE : View.GONE);
		oepnv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The toggle is keyed by waypoint index, not by list position.
				container.toggleOepnv(waypoint);
				mOnChanged.run();
			}
		});
		return view;
	}
}

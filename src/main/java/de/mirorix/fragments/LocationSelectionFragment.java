/*
 * Lets the user choose a place in three ways and hands the choice to the hosting activity, which
 * must implement ILocationSelectionListener. Typed text goes to a GeocoderTask. Its addresses
 * become mResults and, as display strings, the rows of mResultAdapter, in the same order, so a
 * tapped row's position picks the matching address. The position button loads the device location
 * and wraps it as an address. The map button only asks the activity to open a map.
 */
package de.mirorix.fragments;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.location.LocationLoader;
import de.mirorix.maps.GeocoderTask;
import de.mirorix.objects.RoutingAddress;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Picks a place for the hosting activity, an ILocationSelectionListener: an address found by
 * searching, the own position, or, via the map, a tapped point.
 */
public class LocationSelectionFragment extends Fragment {
	/**
	 * Starts empty and is replaced by each search's result list. Its indexes match the adapter's
	 * rows.
	 */
	private List<RoutingAddress> mResults = new ArrayList<RoutingAddress>();
	/**
	 * Holds the display strings of mResults, in the same order.
	 */
	private ArrayAdapter<String> mResultAdapter;
	private TextView mEmptyView;

	/**
	 * The hosting activity must implement this. getListener casts to it and throws a
	 * ClassCastException otherwise.
	 */
	public interface ILocationSelectionListener {
		void onLocationSelected(RoutingAddress address);

		void onOpenMapRequested();
	}

	/**
	 * The ADAC menu layout hosts the same views, so the flag is only kept in the arguments.
	 */
	public static LocationSelectionFragment newInstance(boolean adacMode) {
		LocationSelectionFragment fragment = new LocationSelectionFragment();
		Bundle args = new Bundle();
		// The flag lives only in the arguments, so it survives the fragment being recreated.
		args.putBoolean("adac_mode", adacMode);
		fragment.setArguments(args);
		return fragment;
	}

	private ILocationSelectionListener getListener() {
		return (ILocationSelectionListener) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.location_selection_fragment, container, false);
		final EditText searchText = (EditText) view.findViewById(R.id.location_selection_search_text);
		mEmptyView = (TextView) view.findViewById(R.id.location_selection_empty);
		ListView results = (ListView) view.findViewById(R.id.location_selection_results);
		mResultAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
		results.setAdapter(mResultAdapter);
		results.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// A row's position equals its index in mResults, because both are filled in the
				// same loop.
				getListener().onLocationSelected(mResults.get(position));
			}
		});

		view.findViewById(R.id.location_selection_search_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Spaces around the text are trimmed, so a blank entry counts as empty and starts
				// no search.
				search(searchText.getText().toString().trim());
			}
		});
		view.findViewById(R.id.location_selection_position_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectOwnPosition();
			}
		});
		view.findViewById(R.id.location_selection_map_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getListener().onOpenMapRequested();
			}
		});
		return view;
	}

	private void search(String query) {
		// An empty query starts no lookup and leaves the previous results on screen.
		if (query.length() == 0) {
			return;
		}
		new GeocoderTask(getActivity(), new GeocoderTask.GeocoderListener() {
			@Override
			public void onAddressesFound(List<RoutingAddress> addresses) {
				// The lookup finishes later. If the fragment has been detached by then, the result
				// is dropped, since there is no activity or view left to update.
				if (!isAdded()) {
					return;
				}
				// The address list and the adapter rows are replaced together, which keeps tapped
				// positions aligned with mResults.
				mResults = addresses;
				mResultAdapter.clear();
				for (RoutingAddress address : addresses) {
					mResultAdapter.add(GeocoderTask.addressToString(address));
				}
				// The empty text shows only after a search that found nothing.
				mEmptyView.setVisibility(addresses.isEmpty() ? View.VISIBLE : View.GONE);
			}
		}).execute(query);
	}

	private void selectOwnPosition() {
		// Each press makes a new loader. The activity is told only when the loader's listener
		// receives a location.
		LocationLoader loader = new LocationLoader(getActivity());
		loader.setListener(new LocationLoader.ILocationLoaderListener() {
			@Override
			public void onLocationLoaded(Location currentLocation) {
				// The own position becomes an address named with the Mein_Standort string in the
				// device locale, carrying only the coordinates.
				RoutingAddress address = new RoutingAddress(Locale.getDefault());
				address.setFeatureName(getString(R.string.Mein_Standort));
				address.setLatitude(currentLocation.getLatitude());
				address.setLongitude(currentLocation.getLongitude());
				getListener().onLocationSelected(address);
			}
		});
		loader.loadUserLocation();
	}
}

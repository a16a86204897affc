/*
 * Runs a place search off the UI thread. doInBackground asks the Geocoder for up to MAX_RESULTS
 * matches of the text given to execute. It keeps only matches that have both coordinates and
 * converts each through toRoutingAddress. onPostExecute then hands the list to the listener.
 * addressToString turns a routing address back into display text.
 */
package de.mirorix.maps;

import android.content.Context;
import android.location.Address;
import android.os.AsyncTask;

import de.mirorix.objects.RoutingAddress;
import de.mirorix.utils.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Looks up the addresses matching a search text in the background and hands them, as routing
 * addresses, to its listener on the UI thread.
 */
public class GeocoderTask extends AsyncTask<String, Void, List<RoutingAddress>> {
	private static final int MAX_RESULTS = 10;
	private Context mContext;
	private GeocoderListener mListener;

	public interface GeocoderListener {
		void onAddressesFound(List<RoutingAddress> addresses);
	}

	public GeocoderTask(Context context, GeocoderListener listener) {
		mContext = context;
		mListener = listener;
	}

	/**
	 * The address lines joined by ", ", else the feature name, else "latitude, longitude".
	 */
	public static String addressToString(RoutingAddress address) {
		StringBuilder text = new StringBuilder();
		// The index bound is inclusive. A null line is skipped, and a separator goes only between
		// lines that are present, so the lines "Main St 1", null, "Berlin" give "Main St 1,
		// Berlin".
		for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
			if (address.getAddressLine(i) != null) {
				if (text.length() > 0) {
					text.append(", ");
				}
				text.append(address.getAddressLine(i));
			}
		}
		if (text.length() == 0 && address.getFeatureName() != null) {
			text.append(address.getFeatureName());
		}
		// Coordinates are the last fallback and are used only when both are set.
		if (text.length() == 0 && address.hasLatitude() && address.hasLongitude()) {
			text.append(address.getLatitude()).append(", ").append(address.getLongitude());
		}
		return text.toString();
	}

	/**
	 * Copies each address line at its own index, nulls included, plus the named fields.
	 * Coordinates are set only when both exist, so the other address's flags carry over.
	 */
	public static RoutingAddress toRoutingAddress(Address address) {
		RoutingAddress result = new RoutingAddress(address.getLocale());
		for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
			result.setAddressLine(i, address.getAddressLine(i));
		}
		result.setFeatureName(address.getFeatureName());
		result.setLocality(address.getLocality());
		result.setPostalCode(address.getPostalCode());
		result.setThoroughfare(address.getThoroughfare());
		if (address.hasLatitude() && address.hasLongitude()) {
			result.setLatitude(address.getLatitude());
			result.setLongitude(address.getLongitude());
		}
		return result;
	}

	@Override
	protected List<RoutingAddress> doInBackground(String... params) {
		List<RoutingAddress> result = new ArrayList<RoutingAddress>();
		try {
			// params[0] is the search text, so execute needs at least one argument.
			for (Address address : new Geocoder(mContext).getFromLocationName(params[0], MAX_RESULTS)) {
				// A match without a position could not be routed to, so it is dropped.
				if (address.hasLatitude() && address.hasLongitude()) {
					result.add(toRoutingAddress(address));
				}
			}
		} catch (Exception e) {
			// Any failure is only logged. The listener still gets the matches converted before it,
			// possibly none.
			Log.e(getClass(), "Geocoding failed: " + e.getMessage());
		}
		return result;
	}

	@Override
	protected void onPostExecute(List<RoutingAddress> result) {
		// Without a listener, the results are discarded.
		if (mListener != null) {
			mListener.onAddressesFound(result);
		}
	}
}

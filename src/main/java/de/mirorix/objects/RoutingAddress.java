/*
 * Extends android.location.Address with a constructor that takes coordinates and a name, plus a
 * Gson adapter. The adapter writes the name, the address lines and, when both are set, the
 * coordinates as one JSON object. It reads them back into a fresh instance and leaves unset any
 * key whose value is null.
 */
package de.mirorix.objects;

import android.location.Address;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Locale;

/**
 * A waypoint of a planned route. Gson writes it through {@link GsonAdapter} as its name, address
 * lines and coordinates, because android.location.Address holds a Bundle and a Locale that Gson
 * cannot write, and a planned route is stored whole with its waypoints.
 */
@JsonAdapter(RoutingAddress.GsonAdapter.class)
public class RoutingAddress extends Address {

	public RoutingAddress(Locale locale) {
		super(locale);
	}

	/**
	 * The name goes into the feature name, which the adapter writes under "name".
	 */
	public RoutingAddress(double latitude, double longitude, String name) {
		super(Locale.getDefault());
		setLatitude(latitude);
		setLongitude(longitude);
		setFeatureName(name);
	}

	public static class GsonAdapter extends TypeAdapter<RoutingAddress> {

		@Override
		public void write(JsonWriter out, RoutingAddress address) throws IOException {
			if (address == null) {
				out.nullValue();
				return;
			}
			out.beginObject();
			out.name("name").value(address.getFeatureName());
			out.name("lines").beginArray();
			// The bound is inclusive because the method returns the highest line index, not a
			// count.
			for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
				out.value(address.getAddressLine(i));
			}
			out.endArray();
			// A missing coordinate drops both, so an address read back from such JSON has neither.
			if (address.hasLatitude() && address.hasLongitude()) {
				out.name("lat").value(address.getLatitude());
				out.name("lng").value(address.getLongitude());
			}
			out.endObject();
		}

		@Override
		public RoutingAddress read(JsonReader in) throws IOException {
			if (in.peek() == JsonToken.NULL) {
				in.nextNull();
				return null;
			}
			RoutingAddress address = new RoutingAddress(Locale.getDefault());
			in.beginObject();
			while (in.hasNext()) {
				String name = in.nextName();
				// A null value is consumed and that field left unset, since nextString or
				// nextDouble would throw on it.
				if (in.peek() == JsonToken.NULL) {
					in.nextNull();
				} else if (name.equals("name")) {
					address.setFeatureName(in.nextString());
				} else if (name.equals("lines")) {
					in.beginArray();
					for (int i = 0; in.hasNext(); i++) {
						if (in.peek() == JsonToken.NULL) {
							in.nextNull();
						} else {
							address.setAddressLine(i, in.nextString());
						}
					}
					in.endArray();
				} else if (name.equals("lat")) {
					address.setLatitude(in.nextDouble());
				} else if (name.equals("lng")) {
					address.setLongitude(in.nextDouble());
				} else {
					// Unknown keys are skipped so that extra fields do not stop the read.
					in.skipValue();
				}
			}
			in.endObject();
			return address;
		}
	}
}

package de.mirorix.adapters;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import de.mirorix.objects.TourOrPoi;

import java.io.IOException;

/**
 * Writes and reads only the fields TourOrPoi declares, in their order, also for subclasses, so a
 * detailed object goes into an object list as its list entry.
 */
public class TourOrPoiGsonAdapter extends TypeAdapter<TourOrPoi> {
	private final Gson mGson = new Gson();

	@Override
	public void write(JsonWriter out, TourOrPoi value) throws IOException {
		if (value == null) {
			out.nullValue();
		} else {
			mGson.toJson(value, TourOrPoi.class, out);
		}
	}

	@Override
	public TourOrPoi read(JsonReader in) throws IOException {
		return mGson.fromJson(in, TourOrPoi.class);
	}
}

/*
 * Subclasses supply a tag and the storage, opened as a Reader or Writer by id. The base writer
 * refuses every write, so a provider is read-only unless it overrides openWriter. Both load
 * methods ask findRule for a transformation rule. With a rule, each element is parsed as the
 * rule's source class and converted by transform. transform casts the result to the requested
 * class and reports tag, id, source and result to every registered listener.
 */
package de.mirorix.api;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Reads and writes Gson JSON under a string id. Where transformation is on and a rule matches the
 * requested class and id, the rule's web-side class is parsed and its transform() handed on.
 * Collections are JSON arrays, written element by element with each element's own class.
 */
public abstract class AbstractDataProvider {
	protected final Context mContext;
	private final Gson mGson = new Gson();
	private final TransformationRules mRules = new TransformationRules();
	private final List<OAApiTransformListener> mTransformListeners = new ArrayList<OAApiTransformListener>();
	/**
	 * Off by default, so added rules have no effect until enabled.
	 */
	private boolean mTransformationEnabled = false;

	protected AbstractDataProvider(Context context) {
		mContext = context;
	}

	public abstract String getTag();

	/**
	 * Opens the stored JSON of the id; throws IOException (FileNotFoundException) when there is none.
	 */
	protected abstract Reader openReader(String id) throws IOException;

	/**
	 * Default for read-only providers; both store methods throw here before anything is written.
	 */
	protected Writer openWriter(String id) throws IOException {
		throw new IOException(getTag() + " is read-only");
	}

	public void setTransformationEnabled(boolean enabled) {
		mTransformationEnabled = enabled;
	}

	public <T> void addTransformationRule(Class<T> targetClass, TransformationRules.TransformationRule<T> rule) {
		mRules.add(targetClass, rule);
	}

	public void registerTransformListener(OAApiTransformListener listener) {
		mTransformListeners.add(listener);
	}

	/**
	 * The object stored under the id; null for a JSON null or an empty wrapped answer.
	 */
	public <T> T loadObject(String id, Class<T> classOfT) throws IOException {
		TransformationRules.TransformationRule<T> rule = findRule(classOfT, id);
		JsonReader reader = new JsonReader(openReader(id));
		try {
			// Without a rule, the whole document is parsed directly as the requested class.
			if (rule == null)
				return mGson.fromJson(reader, classOfT);

			ITransformableObject<?> source = null;
			// Wrapped form {"name":[first, ...]}: only the first element of the first property's
			// array is read. An empty object or empty array gives null.
			if (rule.isWrappedInArrays()) {
				reader.beginObject();
				if (reader.hasNext()) {
					reader.nextName();
					reader.beginArray();
					if (reader.hasNext())
						source = mGson.fromJson(reader, rule.getSourceClass());
				}
			} else {
				source = mGson.fromJson(reader, rule.getSourceClass());
			}
			// A null source, e.g. a JSON null, skips transform and the listeners.
			return source == null ? null : transform(id, source, classOfT);
		} finally {
			// Closing the JsonReader also closes the Reader from openReader.
			reader.close();
		}
	}

	/**
	 * Adds the elements stored under the id to the collection.
	 */
	public <T> void loadCollection(String id, Class<T> classOfT, Collection<T> collection) throws IOException {
		TransformationRules.TransformationRule<T> rule = findRule(classOfT, id);
		JsonReader reader = new JsonReader(openReader(id));
		try {
			// Every array-valued property is read into the collection and other values are
			// skipped. {"a":[x,y],"n":2,"b":[z]} adds x, y and z.
			if (rule != null && rule.isWrappedInArrays()) {
				reader.beginObject();
				while (reader.hasNext()) {
					reader.nextName();
					if (reader.peek() == JsonToken.BEGIN_ARRAY)
						readArray(reader, id, classOfT, rule, collection);
					else
						reader.skipValue();
				}
				reader.endObject();
			} else {
				// Otherwise the document itself must be a JSON array.
				readArray(reader, id, classOfT, rule, collection);
			}
		} finally {
			reader.close();
		}
	}

	public void storeObject(String id, Object object) throws IOException {
		JsonWriter writer = new JsonWriter(openWriter(id));
		try {
			if (object == null)
				writer.nullValue();
			else
				mGson.toJson(object, object.getClass(), writer);
		} finally {
			writer.close();
		}
	}

	public void storeCollection(String id, Collection<?> collection) throws IOException {
		JsonWriter writer = new JsonWriter(openWriter(id));
		try {
			// An array, the unwrapped form loadCollection reads back.
			writer.beginArray();
			for (Object element : collection) {
				if (element == null)
					writer.nullValue();
				else
					mGson.toJson(element, element.getClass(), writer);
			}
			writer.endArray();
		} finally {
			writer.close();
		}
	}

	private <T> void readArray(JsonReader reader, String id, Class<T> classOfT,
			TransformationRules.TransformationRule<T> rule, Collection<T> collection) throws IOException {
		reader.beginArray();
		while (reader.hasNext()) {
			T element;
			if (rule == null) {
				element = mGson.fromJson(reader, classOfT);
			} else {
				ITransformableObject<?> source = mGson.fromJson(reader, rule.getSourceClass());
				element = source == null ? null : transform(id, source, classOfT);
			}
			// Null elements, from a JSON null or a null transform result, are dropped, so the
			// collection receives no nulls from here.
			if (element != null)
				collection.add(element);
		}
		reader.endArray();
	}

	private <T> TransformationRules.TransformationRule<T> findRule(Class<T> classOfT, String id) {
		return mTransformationEnabled ? mRules.find(classOfT, id) : null;
	}

	private <T> T transform(String id, ITransformableObject<?> source, Class<T> classOfT) {
		// The cast throws ClassCastException when transform returns another type, and the
		// listeners are then not called.
		T result = classOfT.cast(source.transform());
		for (OAApiTransformListener listener : mTransformListeners)
			listener.onObjectTransformed(getTag(), id, source, result);
		return result;
	}
}

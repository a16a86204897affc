package de.mirorix.api;

import android.content.Context;

import com.google.gson.JsonParseException;

import de.mirorix.utils.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Asks its read providers in order (e.g. internal storage, bundled assets, web) until one answers;
 * a missing, failed or empty answer goes on to the next. Stores go to the write providers.
 */
public class ArrayedDataProvider {
	private final List<AbstractDataProvider> mReadProviders = new ArrayList<AbstractDataProvider>();
	private final List<AbstractDataProvider> mWriteProviders = new ArrayList<AbstractDataProvider>();
	private final List<IDataProviderListener> mListeners = new ArrayList<IDataProviderListener>();

	public ArrayedDataProvider(Context context) {
	}

	public ArrayedDataProvider addReadProviders(AbstractDataProvider... providers) {
		for (AbstractDataProvider provider : providers)
			mReadProviders.add(provider);
		return this;
	}

	public ArrayedDataProvider addWriteProviders(AbstractDataProvider... providers) {
		for (AbstractDataProvider provider : providers)
			mWriteProviders.add(provider);
		return this;
	}

	public void registerDataProviderListener(IDataProviderListener listener) {
		mListeners.add(listener);
	}

	public AbstractDataProvider getReadProviderByTag(String tag) {
		return findByTag(mReadProviders, tag);
	}

	public AbstractDataProvider getWriteProviderByTag(String tag) {
		return findByTag(mWriteProviders, tag);
	}

	/**
	 * The first answer of a read provider not blocked by the options; null if none answers.
	 */
	public <T> T loadObject(String id, Class<T> classOfT, ArrayedDataProviderOptions options) throws IOException {
		for (AbstractDataProvider provider : mReadProviders) {
			if (options != null && options.isReadProviderBlocked(provider.getTag()))
				continue;
			try {
				T object = provider.loadObject(id, classOfT);
				if (object != null) {
					for (IDataProviderListener listener : mListeners)
						listener.objectLoaded(provider.getTag(), id, null, object);
					return object;
				}
			} catch (IOException e) {
				Log.d(getClass(), provider.getTag() + " has no " + id + ": " + e.getMessage());
			} catch (JsonParseException | IllegalStateException e) {
				Log.e(getClass(), provider.getTag() + " could not read " + id + ": " + e.getMessage());
			}
		}
		return null;
	}

	/**
	 * Adds the first non-empty answer of a read provider not blocked by the options; the collection
	 * stays as it is if none answers.
	 */
	public <T> void loadCollection(String id, Class<T> classOfT, Collection<T> collection,
			ArrayedDataProviderOptions options) throws IOException {
		for (AbstractDataProvider provider : mReadProviders) {
			if (options != null && options.isReadProviderBlocked(provider.getTag()))
				continue;
			try {
				List<T> loaded = new ArrayList<T>();
				provider.loadCollection(id, classOfT, loaded);
				if (loaded.size() > 0) {
					collection.addAll(loaded);
					for (IDataProviderListener listener : mListeners)
						listener.collectionLoaded(provider.getTag(), id, null, collection);
					return;
				}
			} catch (IOException e) {
				Log.d(getClass(), provider.getTag() + " has no " + id + ": " + e.getMessage());
			} catch (JsonParseException | IllegalStateException e) {
				Log.e(getClass(), provider.getTag() + " could not read " + id + ": " + e.getMessage());
			}
		}
	}

	private static AbstractDataProvider findByTag(List<AbstractDataProvider> providers, String tag) {
		for (AbstractDataProvider provider : providers) {
			if (provider.getTag().equals(tag))
				return provider;
		}
		return null;
	}
}

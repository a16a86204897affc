package de.mirorix.api;

import java.util.Collection;

/**
 * Hears which provider answered a load or took a store.
 */
public interface IDataProviderListener {
	<T> void objectLoaded(String providerTag, String requestId, String requestArgs, T object);

	<T> void objectStored(String providerTag, String requestId, String requestArgs, T object);

	<T> void collectionLoaded(String providerTag, String requestId, String requestArgs, Collection<T> collection);

	<T> void collectionStored(String providerTag, String requestId, String requestArgs, Collection<T> collection);
}

package de.mirorix.api;

/**
 * A web-side record that turns into the app's own object.
 */
public interface ITransformableObject<T> {
	T transform();
}

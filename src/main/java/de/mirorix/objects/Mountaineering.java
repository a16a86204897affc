package de.mirorix.objects;

/**
 * Climbing data of a tour; it has values when a belay type is set.
 */
public class Mountaineering {
	private BelayProperties belay;

	public BelayProperties getBelay() {
		return belay;
	}

	public boolean hasValues() {
		return belay != null && belay.hasValue();
	}
}

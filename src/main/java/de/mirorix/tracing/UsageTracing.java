package de.mirorix.tracing;

import de.mirorix.utils.Log;

/**
 * Records which content is used (enabled by enable_tracing). The app sends it nowhere, so the
 * record goes to the log.
 */
public class UsageTracing {

	/** Where the content was used. */
	public enum AspectX {
		DETAIL
	}

	private static UsageTracing sInstance;

	public static synchronized UsageTracing instance() {
		if (sInstance == null) {
			sInstance = new UsageTracing();
		}
		return sInstance;
	}

	public void onLoadedObject(AspectX aspect, String objectId) {
		Log.i(UsageTracing.class, "usage " + aspect.name() + " " + objectId);
	}
}

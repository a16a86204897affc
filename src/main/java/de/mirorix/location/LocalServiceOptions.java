package de.mirorix.location;

import de.mirorix.objects.TourOrPoi;

import java.util.HashSet;
import java.util.Set;

/**
 * What the local service watches: the points with audio or video content of the shown object.
 */
public class LocalServiceOptions {
	private Set<TourOrPoi> mMultimediaPois;

	/** A null set means no points. */
	public LocalServiceOptions(Set<TourOrPoi> multimediaPois) {
		mMultimediaPois = multimediaPois != null ? multimediaPois : new HashSet<TourOrPoi>();
	}

	public Set<TourOrPoi> getMultimediaPois() {
		return mMultimediaPois;
	}
}

/*
 * Holds the set of read-provider tags that one ArrayedDataProvider load should skip. The Builder
 * collects tags across calls, and build() copies them, so later Builder calls don't change an
 * options object already built.
 */
package de.mirorix.api;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Options of one ArrayedDataProvider request: the tags of the read providers to skip.
 */
public class ArrayedDataProviderOptions {
	private final Set<String> mBlockedReadProviders;

	private ArrayedDataProviderOptions(Set<String> blockedReadProviders) {
		mBlockedReadProviders = blockedReadProviders;
	}

	public boolean isReadProviderBlocked(String tag) {
		return mBlockedReadProviders.contains(tag);
	}

	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {
		private final Set<String> mBlocked = new HashSet<String>();

		public Builder blockedReadProviders(String... tags) {
			// Duplicate tags collapse in the set, and a call with no tags adds nothing.
			mBlocked.addAll(Arrays.asList(tags));
			return this;
		}

		public ArrayedDataProviderOptions build() {
			return new ArrayedDataProviderOptions(new HashSet<String>(mBlocked));
		}
	}
}

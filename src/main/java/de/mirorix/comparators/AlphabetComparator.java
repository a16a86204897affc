package de.mirorix.comparators;

import de.mirorix.objects.Region;

import java.text.Collator;
import java.util.Comparator;

/**
 * Orders regions by name, as the locale sorts letters; regions without a name come last.
 */
public class AlphabetComparator implements Comparator<Region> {
	private final Collator mCollator = Collator.getInstance();

	@Override
	public int compare(Region lhs, Region rhs) {
		String left = lhs.getName();
		String right = rhs.getName();
		if (left == null || right == null)
			return left == null ? (right == null ? 0 : 1) : -1;
		return mCollator.compare(left, right);
	}
}

package de.mirorix.clustering;

import de.mirorix.objects.TourOrPoi;

/**
 * A node holding just one item, for markers shown without clustering.
 */
public class QuadTreeNodeWrapper extends QuadTreeNode {

	public QuadTreeNodeWrapper(TourOrPoi item) {
		super(WHOLE_WORLD);
		getItems().add(item);
	}
}

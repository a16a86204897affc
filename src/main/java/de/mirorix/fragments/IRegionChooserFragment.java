package de.mirorix.fragments;

import de.mirorix.objects.Region;

import java.util.List;

/**
 * A tab of the region chooser (RegionChooserActivity). It is told when the regions are loaded and
 * when their content flags have been checked.
 */
public interface IRegionChooserFragment {

	/**
	 * @param allRegions
	 *            the single regions, sorted by name
	 * @param regionTree
	 *            the regions as a tree
	 * @param hideEmptyRegions
	 *            whether regions without content are to be hidden
	 */
	void onElementsLoaded(List<Region> allRegions, List<Region> regionTree, boolean hideEmptyRegions);

	void onRegionContentChecked();
}

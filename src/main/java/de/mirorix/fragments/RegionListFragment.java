/*
 * Lists the regions of the RegionChooserActivity under two fixed rows and passes the tapped row's
 * id and name back to that activity. Regions come in at activity creation, when the activity
 * already holds a region tree, or later through onElementsLoaded. refill rebuilds the rows
 * whenever the regions, the empty-region filter or a subclass's accept test may have changed.
 */
package de.mirorix.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;

import de.mirorix.activities.RegionChooserActivity;
import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.objects.Region;

import java.util.ArrayList;
import java.util.List;

/**
 * The regions of the region chooser as a list by name, headed by "current position" and "all
 * regions". A tap chooses the region.
 */
public class RegionListFragment extends SherlockListFragment implements IRegionChooserFragment {

	/** The ids of the two rows that stand for no single region. */
	private static final String[] SPECIAL_IDS = { "useUserLocationAsRegion", "useAllRegions" };

	/**
	 * Kept parallel to mNames, so the row at position p has the id mIds.get(p); this is how a tap
	 * becomes a region id.
	 */
	private final List<String> mIds = new ArrayList<String>();
	/**
	 * The adapter shows this list itself, so refill changes it in place and then notifies the
	 * adapter.
	 */
	private final List<String> mNames = new ArrayList<String>();
	private List<Region> mAllRegions;
	private boolean mHideEmptyRegions;
	private ArrayAdapter<String> mAdapter;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, mNames);
		setListAdapter(mAdapter);
		RegionChooserActivity activity = (RegionChooserActivity) getActivity();
		// Without a region tree the list stays empty until onElementsLoaded is called.
		if (activity.getRegionTree() != null) {
			onElementsLoaded(activity.getAllRegions(), activity.getRegionTree(), activity.shouldHideEmptyRegions());
		}
	}

	@Override
	public void onElementsLoaded(List<Region> allRegions, List<Region> regionTree, boolean hideEmptyRegions) {
		mAllRegions = allRegions;
		mHideEmptyRegions = hideEmptyRegions;
		// onRegionContentChecked refills for the same reason: hasContent may have changed, and
		// with it which regions are hidden.
		refill();
	}

	@Override
	public void onRegionContentChecked() {
		refill();
	}

	/** Whether a region is listed; the search tab narrows this down. */
	protected boolean accept(Region region) {
		return true;
	}

	protected void refill() {
		// Before onActivityCreated there is no adapter, and before loading there are no regions;
		// in either case the rows stay as they are.
		if (mAdapter == null || mAllRegions == null) {
			return;
		}
		mIds.clear();
		mNames.clear();
		mIds.add(SPECIAL_IDS[0]);
		mNames.add(getString(R.string.Aktuelle_Position));
		mIds.add(SPECIAL_IDS[1]);
		mNames.add(getString(R.string.Alle_Regionen));
		for (Region region : mAllRegions) {
			// Example: with hiding on and regions X (with content) and Y (without), the rows are
			// the two fixed rows and X, so X sits at position 2.
			if ((!mHideEmptyRegions || region.hasContent()) && accept(region)) {
				mIds.add(region.getId());
				mNames.add(region.getName());
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Intent data = new Intent();
		// Position 0 gives "useUserLocationAsRegion", position 1 gives "useAllRegions", and any
		// later position gives that region's own id.
		data.putExtra("regionId", mIds.get(position));
		data.putExtra("regionName", mNames.get(position));
		((RegionChooserActivity) getActivity()).setSelection(data);
	}
}

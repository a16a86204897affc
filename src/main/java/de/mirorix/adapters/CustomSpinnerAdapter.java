package de.mirorix.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import de.mirorix.objects.Region;

import java.util.List;

/**
 * Regions for a spinner. With hiding on, regions without content are shown greyed out and cannot
 * be chosen.
 */
public class CustomSpinnerAdapter extends ArrayAdapter<Region> {

	private boolean mHideEmptyRegions;

	public CustomSpinnerAdapter(Context context, int textViewResourceId, List<Region> regions) {
		super(context, textViewResourceId, regions);
	}

	public void setHideEmptyRegions(boolean hideEmptyRegions) {
		mHideEmptyRegions = hideEmptyRegions;
	}

	public boolean isItemDisabled(int position) {
		return position < 0 || position >= getCount() || (mHideEmptyRegions && !getItem(position).hasContent());
	}

	@Override
	public boolean isEnabled(int position) {
		return !isItemDisabled(position);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/** The position of the region with the id; 0 if there is none. */
	public int getPositionByRegionId(String regionId) {
		for (int i = 0; i < getCount(); i++) {
			if (getItem(i).getId().equals(regionId)) {
				return i;
			}
		}
		return 0;
	}

	/** The first region that can be chosen; 0 if there is none. */
	public int getFirstUsefulPosition() {
		for (int i = 0; i < getCount(); i++) {
			if (!isItemDisabled(i)) {
				return i;
			}
		}
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return grey(super.getView(position, convertView, parent), position);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return grey(super.getDropDownView(position, convertView, parent), position);
	}

	private View grey(View view, int position) {
		// the theme's text colours grey a disabled row
		view.setEnabled(!isItemDisabled(position));
		return view;
	}
}

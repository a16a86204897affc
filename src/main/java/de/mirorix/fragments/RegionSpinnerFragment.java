package de.mirorix.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;

import com.actionbarsherlock.app.SherlockFragment;

import de.mirorix.activities.RegionChooserActivity;
import de.mirorix.adapters.CustomSpinnerAdapter;
import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.application.MyApplication;
import de.mirorix.objects.Region;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment which provides a spinner to select a region.
 *
 */
@SuppressWarnings("deprecation")
public class RegionSpinnerFragment extends SherlockFragment implements IRegionChooserFragment, AdapterView.OnItemSelectedListener, View.OnClickListener {

	/**
	 * list of regions on first level of hierarchy (countries)
	 */
	private List<Region> mListCountries;
	/**
	 * list of regions on second level of hierarchy (provinces)
	 */
	private List<Region> mListProvinces;
	/**
	 * list of regions on third level of hierarchy (regions)
	 */
	private List<Region> mListRegions;
	/**
	 * tree representation of all regions
	 */
	private List<Region> mRegionTree;
	/**
	 * adapter for {@link #mSpinnerCountries}
	 */
	private CustomSpinnerAdapter mAdapterCountries;
	/**
	 * adapter for {@link #mSpinnerProvinces}
	 */
	private CustomSpinnerAdapter mAdapterProvinces;
	/**
	 * adapter for {@link #mSpinnerRegions}
	 */
	private CustomSpinnerAdapter mAdapterRegions;
	/**
	 * spinner used to select a country
	 */
	private Spinner mSpinnerCountries;
	/**
	 * spinner used to select a province
	 */
	private Spinner mSpinnerProvinces;
	/**
	 * spinner used to select a region
	 */
	private Spinner mSpinnerRegions;
	/**
	 * button used to select a region
	 */
	private Button mButtonSelectRegion;
	/**
	 * id of currently selected country
	 */
	private String mSelectedCountryId;
	/**
	 * id of currently selected province
	 */
	private String mSelectedProvinceId;
	/**
	 * id of currently selected region
	 */
	private String mSelectedRegionId;
	/**
	 * flag to define if regions without content should be hidden
	 */
	private boolean mHideEmptyRegions;

	@Override
	public void onCreate(final Bundle instanceState) {
		super.onCreate(instanceState);

		// Starts false, so onResume reloads when the activity asks to hide empty regions, even if
		// the lists are already filled.
		mHideEmptyRegions = false;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// inflate the fragment layout
		final View root = inflater.inflate(R.layout.region_spinner_fragment, container, false);

		// set region button
		mButtonSelectRegion = (Button) root.findViewById(R.id.selectRegionButton);
		mButtonSelectRegion.setOnClickListener(this);

		// create the countries spinner and adapter
		mListCountries = new ArrayList<Region>();
		mAdapterCountries = new CustomSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item, mListCountries);
		mAdapterCountries.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerCountries = (Spinner) root.findViewById(R.id.spinnerCountries);
		mSpinnerCountries.setPrompt(MyApplication.getStringValue(R.string.Land_waehlen));
		mSpinnerCountries.setAdapter(mAdapterCountries);
		mSpinnerCountries.setOnItemSelectedListener(this);

		// create the provinces spinner and adapter
		mListProvinces = new ArrayList<Region>();
		mAdapterProvinces = new CustomSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item, mListProvinces);
		mAdapterProvinces.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerProvinces = (Spinner) root.findViewById(R.id.spinnerProvinces);
		mSpinnerProvinces.setPrompt(MyApplication.getStringValue(R.string.Bundesland_waehlen));
		mSpinnerProvinces.setAdapter(mAdapterProvinces);
		mSpinnerProvinces.setOnItemSelectedListener(this);

		 // create the regions spinner and adapter
		mListRegions = new ArrayList<Region>();
		mAdapterRegions = new CustomSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item, mListRegions);
		mAdapterRegions.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerRegions = (Spinner) root.findViewById(R.id.spinnerRegions);
		mSpinnerRegions.setPrompt(MyApplication.getStringValue(R.string.Region_waehlen));
		mSpinnerRegions.setAdapter(mAdapterRegions);
		mSpinnerRegions.setOnItemSelectedListener(this);

		 // get selected region id
		if (getArguments() != null) {
			mSelectedRegionId = getArguments().getString("selectedRegionId");
		}

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Lists are refilled when nothing is loaded yet or when the activity's hide flag differs
		// from the one last applied.
		final RegionChooserActivity activity = (RegionChooserActivity) getActivity();
		// update fragment if new content is available
		if (mListCountries.size() == 0 || mHideEmptyRegions != activity.shouldHideEmptyRegions()) {
			// Without a region tree nothing is loaded here, and the spinners stay empty.
			if (activity.getRegionTree() != null) {
				onElementsLoaded(activity.getAllRegions(), activity.getRegionTree(), activity.shouldHideEmptyRegions());
			}
		}
	}

	@Override
	public void onElementsLoaded(final List<Region> allRegions, final List<Region> regionTree, final boolean hideEmptyRegions) {
		// get hideEmptyContent flag
		mHideEmptyRegions = hideEmptyRegions;
		// The adapters get the flag before the lists are refilled, so the refill notifications
		// below draw rows with the current flag.
		mAdapterCountries.setHideEmptyRegions(mHideEmptyRegions);
		mAdapterProvinces.setHideEmptyRegions(mHideEmptyRegions);
		mAdapterRegions.setHideEmptyRegions(mHideEmptyRegions);

		// get region tree
		mRegionTree = regionTree;

		 // update regions to display in the countries spinner
		loadCountries(mRegionTree);

		// preselect country
		Region country = getSelectedRegion(mListCountries);
		// Preselection walks down level by level and stops at the first level where no entry
		// matches the selected id or has content; the lower lists are then not reloaded.
		if (country != null) {
			mSelectedCountryId = country.getId();
			mSpinnerCountries.setSelection(mAdapterCountries.getPositionByRegionId(mSelectedCountryId));
		} else {
			return;
		}

		 // update regions to display in the provinces spinner
		loadProvinces(country);

		// preselect province
		Region province = getSelectedRegion(mListProvinces);
		if (province != null) {
			mSelectedProvinceId = province.getId();
			mSpinnerProvinces.setSelection(mAdapterProvinces.getPositionByRegionId(mSelectedProvinceId));
		} else {
			return;
		}

		// update regions to display in the regions spinner
		loadRegions(province);

		// preselect region
		final Region selected = getSelectedRegion(mListRegions);
		// Clearing the id makes later calls of getSelectedRegion fall back to the first region
		// with content.
		if (selected == null) {
			mSelectedRegionId = null;
			return;
		}
		mSelectedRegionId = selected.getId();
		mSpinnerRegions.setSelection(mAdapterRegions.getPositionByRegionId(mSelectedRegionId));
	}

	@Override
	public void onRegionContentChecked() {
		mAdapterCountries.notifyDataSetChanged();
		mAdapterProvinces.notifyDataSetChanged();
		mAdapterRegions.notifyDataSetChanged();
	}

	@Override
	public void onItemSelected(final AdapterView<?> parent, final View view, final int pos, final long id) {
		// Selection events before a tree is loaded, or with an invalid position (negative), are
		// ignored.
		if (mRegionTree == null || pos < 0) {
			return;
		}

		// if the country selection changes
		if (parent == mSpinnerCountries) {
			if (pos >= mSpinnerCountries.getCount()) {
				return;
			}

			// check if country has changed
			final Region country = (Region) mSpinnerCountries.getItemAtPosition(pos);
			// An unchanged id returns early; this also stops the event fired by setSelection in
			// onElementsLoaded from resetting the lower levels.
			if (country.getId().equals(mSelectedCountryId)) {
				return;
			}

			mSelectedCountryId = country.getId();
			// Clearing the lower ids keeps the equality checks below from matching ids of the
			// previous country.
			mSelectedProvinceId = null;
			mSelectedRegionId = null;

			// update child content
			loadProvinces(country);
			if (mListProvinces.size() > 0) {
				mSpinnerProvinces.setSelection(mAdapterProvinces.getFirstUsefulPosition());
				// The province branch is run directly so the regions follow at once. The province
				// id is null, so that branch cannot return early as unchanged.
				this.onItemSelected(mSpinnerProvinces, mSpinnerProvinces.getSelectedView(), mSpinnerProvinces.getSelectedItemPosition(), mSpinnerProvinces.getSelectedItemId());
			} else {
				// Without provinces, the regions of the previous country are removed.
				mListRegions.clear();
				mAdapterRegions.notifyDataSetChanged();
			}
		}

		// if the province selection changes
		if (parent == mSpinnerProvinces) {
			if (pos >= mSpinnerProvinces.getCount()) {
				return;
			}

			// check if province has changed
			final Region province = (Region) mSpinnerProvinces.getItemAtPosition(pos);
			if (province.getId().equals(mSelectedProvinceId)) {
				return;
			}

			mSelectedProvinceId = province.getId();
			mSelectedRegionId = null;

			// update child content
			loadRegions(province);
			if (mListRegions.size() > 0) {
				mSpinnerRegions.setSelection(mAdapterRegions.getFirstUsefulPosition());
				this.onItemSelected(mSpinnerRegions, mSpinnerRegions.getSelectedView(), mSpinnerRegions.getSelectedItemPosition(), mSpinnerRegions.getSelectedItemId());
			}
		}

		// if the region selection changes
		if (parent == mSpinnerRegions) {
			if (pos >= mSpinnerRegions.getCount()) {
				return;
			}

			// check if region has changed
			final Region region = (Region) mSpinnerRegions.getItemAtPosition(pos);
			if (region.getId().equals(mSelectedRegionId)) {
				return;
			}

			mSelectedRegionId = region.getId();
		}

		// The button state depends only on whether the selected country row is disabled. Every
		// early return above leaves it as it was.
		mButtonSelectRegion.setEnabled(!mAdapterCountries.isItemDisabled(mSpinnerCountries.getSelectedItemPosition()));
	}

	/**
	 * load all country elements
	 *
	 * @param regionTree
	 *            the tree representation of all regions
	 */
	private void loadCountries(final List<Region> regionTree) {
		mListCountries.clear();
		// Null entries of the tree are skipped, so the spinner lists never hold null.
		for (int i = 0; i < regionTree.size(); i++) {
			final Region country = regionTree.get(i);
			if (country != null) {
				mListCountries.add(country);
			}
		}
		mAdapterCountries.notifyDataSetChanged();
	}

	/**
	 * load all province elements
	 *
	 * @param country
	 *            the currently selected country
	 */
	private void loadProvinces(final Region country) {
		mListProvinces.clear();
		// The child list must not be null; size() is called on it.
		final ArrayList<Region> provinces = country.getRegion();
		for (int i = 0; i < provinces.size(); i++) {
			final Region province = provinces.get(i);
			if (province != null) {
				mListProvinces.add(province);
			}
		}
		mAdapterProvinces.notifyDataSetChanged();
	}

	/**
	 * load all region elements
	 *
	 * @param province
	 *            the currently selected province
	 */
	private void loadRegions(final Region province) {
		mListRegions.clear();
		final ArrayList<Region> regions = province.getRegion();
		for (int i = 0; i < regions.size(); i++) {
			final Region region = regions.get(i);
			if (region != null) {
				mListRegions.add(region);
			}
		}
		mAdapterRegions.notifyDataSetChanged();
	}

	/**
	 * searches the region containing the selected region id in given region
	 * list
	 *
	 * @param regions
	 *            the region list to be searched
	 * @return the region of the list containing the selected region, else the
	 *         first region of the list with content, else <code>null</code>
	 */
	private Region getSelectedRegion(final List<Region> regions) {
		if (mSelectedRegionId != null) {
			for (int i = 0; i < regions.size(); i++) {
				// Returns whatever getParentRegion yields for the first entry that yields a
				// non-null value.
				final Region parentRegion = regions.get(i).getParentRegion(mSelectedRegionId);
				if (parentRegion != null) {
					return parentRegion;
				}
			}
		}

		// Fallback: the first region with content, or null if none has any.
		for (final Region region : regions) {
			if (region.hasContent()) {
				return region;
			}
		}

		return null;
	}

	@Override
	public void onNothingSelected(final AdapterView<?> parent) {
	}

	@Override
	public void onClick(final View v) {
		if (v == mButtonSelectRegion) {
			final Intent data = new Intent();

			// return next-lowest selected region
			if (mSpinnerRegions.getCount() > 0) {
				final Region selectedRegion = (Region) mSpinnerRegions.getSelectedItem();
				data.putExtra("regionId", selectedRegion.getId());
				data.putExtra("regionName", selectedRegion.getName());
			} else if (mSpinnerProvinces.getCount() > 0) {
				final Region selectedProvince = (Region) mSpinnerProvinces.getSelectedItem();
				data.putExtra("regionId", selectedProvince.getId());
				data.putExtra("regionName", selectedProvince.getName());
			} else if (mSpinnerCountries.getCount() > 0) {
				final Region selectedCountry = (Region) mSpinnerCountries.getSelectedItem();
				data.putExtra("regionId", selectedCountry.getId());
				data.putExtra("regionName", selectedCountry.getName());
			}

			final RegionChooserActivity activity = (RegionChooserActivity) getActivity();
			// The intent goes to the activity even when it has no extras.
			activity.setSelection(data);
		}
	}
}

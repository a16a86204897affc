/*
 * Hosts the what/where filter fragment for one tree type. It restores the user's last category and
 * region from the UserWWFilterSetting for that type and writes each new choice back to it.
 * onCreate reads the source ids, tree type and category root from the intent, builds the fragment
 * with the restored selections and registers itself as its listener. The fragment then reports
 * picks through onWhatSelected and onWhereSelected. The reset menu item asks the fragment to
 * reset.
 */
package de.mirorix.activities;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.application.AppProperties;
import de.mirorix.application.MenuLayoutType;
import de.mirorix.application.Setting;
import de.mirorix.application.UserWWFilterSetting;
import de.mirorix.location.LocationManagement;
import de.mirorix.objects.TreeType;
import de.mirorix.uifilter.IWWFilterFragmentListener;
import de.mirorix.uifilter.WWFilterFragmentBase;
import de.mirorix.utils.AdsFullscreenManager;
import de.mirorix.utils.Log;

/**
 * The WWFilterActivity displays the WWFilterFragment. The WWFilterActivity
 * needs to receive information about which source categories the shown tours
 * must belong to. In addition it can receive information about the main root
 * language category its sub categories shall be shown.
 *
 */
public class WWFilterActivity extends ActionBarFragmentActivity implements
		IWWFilterFragmentListener {

	private WWFilterFragmentBase mFragment;
	private UserWWFilterSetting mFilterSetting;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment_activity);

		Intent intent = getIntent();
		String[] sourceIds = intent
				.getStringArrayExtra("source_ids");
		final String treeTypeName = intent
				.getStringExtra("treeType");
		// Without a treeType extra the tour tree is used; a name that is not a TreeType constant
		// makes valueOf throw IllegalArgumentException.
		TreeType treeType = null;
		if (null != treeTypeName) {
			treeType = TreeType.valueOf(treeTypeName);
		} else {
			treeType = TreeType.TOUR;
		}
		final String categoryRootId = intent
				.getStringExtra("categoryRootId");

		setActionBarTitle(treeType == TreeType.TOUR ? R.string.Touren_finden
				: R.string.Finden);

		// The setting object is looked up by tree type, and the same object later receives the
		// selections reported back by the fragment.
		mFilterSetting = Setting.wwFilter(treeType);

		String lastWhatSelectionId = mFilterSetting.getSelectedCategoryIds();
		String lastWhatSelectionName = mFilterSetting
				.getSelectedCategoryName();
		String lastWhereSelectionId = mFilterSetting.getSelectedRegionId();
		String lastWhereSelectionName = mFilterSetting
				.getSelectedRegionName();

		final MenuLayoutType menuLayoutType = MenuLayoutType
				.getMenuLayoutType();
		// In the ICONGRIDADAC layout with no stored region, the where selection is preset to the
		// current position when a last known location exists, otherwise to all regions. These
		// preset values only go to the fragment and are not written to the setting here.
		if (menuLayoutType == MenuLayoutType.ICONGRIDADAC
				&& lastWhereSelectionId == null) {
			if (LocationManagement.instance().getLastKnownLocation() != null) {
				lastWhereSelectionId = "useUserLocationAsRegion";
				lastWhereSelectionName = getString(R.string.Aktuelle_Position);
			} else {
				lastWhereSelectionId = "useAllRegions";
				lastWhereSelectionName = getString(R.string.Alle_Regionen);
			}
		}

		mFragment = WWFilterFragmentBase.newInstance(treeType, categoryRootId,
				sourceIds, lastWhatSelectionId, lastWhatSelectionName,
				lastWhereSelectionId, lastWhereSelectionName);
		mFragment.setWWFilterFragmentListener(this);
		setAsFirstFragment(mFragment);

		if(AppProperties.includeAdMob()){
			new AdsFullscreenManager(WWFilterActivity.this);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.reset_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the reset item is handled here; any other item falls through to the superclass,
		// whose result is returned.
		boolean consumed = false;
		if (item.getItemId() == R.id.reset_menu_item) {
			consumed = true;
			mFragment.reset();
		}
		if (!consumed) {
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}

	@Override
	public void onWhatSelected(String categoryIds, String categoryName) {
		mFilterSetting.setCategory(categoryIds, categoryName);
	}

	@Override
	public void onWhereSelected(String regionId, String regionName,
			String geocoderResult) {
		mFilterSetting.setRegion(regionId, regionName);
		// The region itself is stored in both cases; a non-null geocoder result is additionally
		// recorded as the last used region for that region id.
		if (null != geocoderResult) {
			mFilterSetting.setAsLastUsedRegion(regionId, geocoderResult);
			Log.e(getClass(), "geocoderResult is " + geocoderResult);
		} else {
			Log.e(getClass(), "geocoderResult is null");
		}
	}

}

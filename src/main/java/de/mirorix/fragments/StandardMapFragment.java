/*
 * Hosts a child map fragment and lets the user save map tiles of a chosen area for offline use.
 * The download menu item, removed when offline saving is disabled and shown only while the
 * selected layer is saveable, starts an action mode that places MapSavingView over the map.
 * Clicking the save item passes the view's area to SaveMapTilesTask, and ending the action mode
 * hides the view and restores the map buttons. The running task is held in a field, so a new save
 * or destroying the fragment cancels it.
 */
package de.mirorix.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.model.LatLngBounds;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.application.AppProperties;
import de.mirorix.maps.MapAccess;
import de.mirorix.maps.MapLayerContainer;
import de.mirorix.saveoffline.MapSavingView;
import de.mirorix.saveoffline.SaveMapTilesTask;

/**
 * Fragmentframe for the map view
 *
 */
@SuppressWarnings("deprecation")
public class StandardMapFragment extends SherlockFragment implements ActionMode.Callback {

	/**
	 * Used both when adding the child map fragment and when looking it up in getMapFragment, so
	 * the two must match.
	 */
	private final static String BASEMAP_TAG = "basemap";
	private boolean mOfflineFunctionality;
	private MapSavingView mSavingView;
	private SaveMapTilesTask mSaveMapTilesTask;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read once per fragment creation, so a later settings change applies only after the
		// fragment is recreated.
		mOfflineFunctionality = AppProperties.getOfflineSettings().offlineSavingEnabled();
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.standard_map_fragment, container, false);
		mSavingView = (MapSavingView) view.findViewById(R.id.mapSavingView);

		// After recreation the fragment manager restores the map fragment itself; adding again
		// would put a second one under the same tag.
		if (savedInstanceState == null) {
			final BaseMapFragment newMapFragment = new BaseMapFragment();
			getSherlockActivity().getSupportFragmentManager().beginTransaction().add(R.id.baseMapFragmentContainer, newMapFragment, BASEMAP_TAG).commit();
		}
		return view;
	}

	@Override
	public void onDestroy() {
		if (mSaveMapTilesTask != null) {
			mSaveMapTilesTask.cancel(false);
		}
		super.onDestroy();
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		// Skips inflation when the menu already holds the download item, avoiding a duplicate
		// entry.
		if (menu.findItem(R.id.download_menu_item) == null) {
			inflater.inflate(R.menu.download_menu, menu);
			if (!mOfflineFunctionality) {
				menu.removeItem(R.id.download_menu_item);
			}
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(final Menu menu) {
		final MenuItem menuItem = menu.findItem(R.id.download_menu_item);

		if (menuItem != null) {
			// Re-evaluated on every menu preparation, so visibility follows the currently selected
			// layer.
			menuItem.setVisible(MapLayerContainer.instance().selectedLayerIsSaveable());
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.download_menu_item:
			enableActionMode();
			return true;
		default:
			return false;
		}
	}

	@Override
	public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
		final MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(R.menu.save_menu, menu);
		final MenuItem menuItem = menu.findItem(R.id.save_menu_item);
		if (menuItem != null) {
			menuItem.setTitle(R.string.Offline_speichern);
		}
		return true;
	}

	@Override
	public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
		return false;
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.save_menu_item:
			startOfflineSaving(mSavingView.getSavingArea());
			break;
		}
		// Every click ends the action mode, which triggers onDestroyActionMode to hide the saving
		// view.
		mode.finish();
		return true;
	}

	@Override
	public void onDestroyActionMode(final ActionMode mode) {
		mSavingView.setVisibility(View.GONE);
		getMapFragment().showAllButtons();
	}

	private void enableActionMode() {
		// Ignores the request while paused, so no action mode is started on a fragment that is not
		// in front.
		if (!isResumed()) {
			return;
		}
		final BaseMapFragment map = getMapFragment();

		// prevent nullpointer exception
		MapAccess gMaps = null;
		if (map != null) {
			gMaps = map.getMap();
		}

		if (gMaps != null && gMaps.mapAvailable()) {
			// Zoom is raised to at least 11: a zoom of 8 becomes 11, while 14 stays 14.
			final float zoom = Math.max(gMaps.getZoom(), 11.0F);
			gMaps.animateToNormalizedMapWithZoom(zoom);
			final ActionMode actionMode = getSherlockActivity().startActionMode(this);
			mSavingView.setActionMode(actionMode);
			mSavingView.setMap(gMaps);
			// The saving view gets a bottom margin equal to the map's bottom layout height, so it
			// does not cover that area.
			final int height = map.getBottomLayoutHeight();
			mSavingView.setHeightPadding(height);

			final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mSavingView.getLayoutParams();
			layoutParams.setMargins(0, 0, 0, height);
			mSavingView.setLayoutParams(layoutParams);
			mSavingView.initView();
			mSavingView.setVisibility(View.VISIBLE);
			map.hideAllButtons();
		}
	}

	private void startOfflineSaving(final LatLngBounds latLngBounds) {
		// Checked again because the selected layer can change after the menu item was shown.
		if (!MapLayerContainer.instance().selectedLayerIsSaveable()) {
			return;
		}

		// A running task is cancelled without interrupting before the new one replaces it.
		if (mSaveMapTilesTask != null) {
			mSaveMapTilesTask.cancel(false);
		}

		mSaveMapTilesTask = new SaveMapTilesTask(getSherlockActivity());
		// Bounds are passed as north, west, east, south.
		mSaveMapTilesTask.run(latLngBounds.northeast.latitude, latLngBounds.southwest.longitude, latLngBounds.northeast.longitude,
				latLngBounds.southwest.latitude);
	}

	private BaseMapFragment getMapFragment() {
		// Returns null when no fragment with this tag is registered yet.
		return (BaseMapFragment) getSherlockActivity().getSupportFragmentManager().findFragmentByTag(BASEMAP_TAG);
	}
}

/*
 * Builds a map screen around a child SupportMapFragment: onCreateView reads the arguments, adds
 * the child map fragment once and wires the buttons, and onStart wraps the GoogleMap in mMap and
 * runs setUpMap a single time. setUpMap sets the map's controls and listeners, places the camera,
 * starts the cluster engine, draws the objects and layers, loads the content panel and finally
 * calls the onMapAvailable hook. Objects given earlier are kept in the cluster engine and drawn
 * only once mMap exists, so most methods check mMap and mapAvailable() first. Layer changes
 * rebuild the tile overlays, each fed by a LayerTileProvider. The location listener is added in
 * onResume and removed in onPause.
 */
package de.mirorix.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.application.AppProperties;
import de.mirorix.clustering.MapClusterEngine;
import de.mirorix.clustering.QuadTreeNode;
import de.mirorix.location.LocationManagement;
import de.mirorix.maps.MainMapLayer;
import de.mirorix.maps.MapAccess;
import de.mirorix.maps.MapLayer;
import de.mirorix.maps.MapLayerContainer;
import de.mirorix.maps.MapLayerType;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.saveoffline.BlockingTileLoader;
import de.mirorix.saveoffline.TileDatabaseConnection;
import de.mirorix.saveoffline.TileInfo;
import de.mirorix.saveoffline.TileUtils;
import de.mirorix.utils.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The map with its buttons: layer chooser, fullscreen, compass and own position. It shows the
 * tiles of the selected layers (saved tiles first, only those in offline mode), the given objects
 * as clustered markers whose info window opens their details, and, unless hidden, the content
 * panel: the objects of the configured content categories and the tapped object's callout.
 * Arguments: hide_position, offline_mode, tracking_mode (a LocationTrackingMode name),
 * hide_content_panel. The map service's fragment is a child; the map is set up once that has made
 * its view.
 */
public class BaseMapFragment extends Fragment implements LocationSource.OnLocationChangedListener {
	/**
	 * Zoom used for the configured start position; the own position uses POSITION_ZOOM instead.
	 */
	private static final float START_ZOOM = 10f;
	/**
	 * Zoom for a start at the user's position, and the lowest zoom moveToOwnPosition will show.
	 */
	private static final float POSITION_ZOOM = 14f;
	/**
	 * onStart finds the child map fragment again by this tag, and onCreateView uses it to avoid
	 * adding a second one.
	 */
	private static final String MAP_TAG = "mapFragment";
	/**
	 * Stays null until onStart has obtained a GoogleMap; getMap() then hands out a wrapper of null
	 * instead.
	 */
	private MapAccess mMap;
	/**
	 * Holds the objects even before the map exists; setUpMap draws what was added earlier.
	 */
	private MapClusterEngine mClusterEngine = new MapClusterEngine();
	/**
	 * The overlays now on the map, so applySelectedLayers can remove them before adding new ones
	 * and layers don't pile up.
	 */
	private List<TileOverlay> mTileOverlays = new ArrayList<TileOverlay>();
	private View mButtonLayout;
	private View mBottomLayout;
	private ImageView mLogo;
	private TextView mContentPanel;
	private boolean mFullscreen;
	/**
	 * Starts on; setUpMap applies the current value, and toggleCompass flips it.
	 */
	private boolean mCompassEnabled = true;
	private boolean mHidePosition;
	private boolean mOfflineMode;
	private boolean mHideContentPanel;
	/**
	 * Set from the "tracking_mode" argument; the position button turns NONE into FOLLOW.
	 */
	private LocationTrackingMode mTrackingMode = LocationTrackingMode.NONE;

	/**
	 * Each callback is sent only when the hosting activity implements this interface; otherwise
	 * the change stays inside the fragment.
	 */
	public interface MapFragmentContainerHolder {
		void onFragmentFullscreenToggled(boolean fullscreenEnabled);

		void onCompassToggled(boolean compassEnabled);

		void onSelectedLayerChanged();
	}

	/**
	 * NONE leaves the camera alone, FOLLOW keeps the own position in the middle, ROUTE_GUIDANCE
	 * leaves the camera to the route guidance.
	 */
	public enum LocationTrackingMode {
		NONE, FOLLOW, ROUTE_GUIDANCE
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Missing arguments are read as an empty Bundle, so every flag takes its default.
		Bundle args = getArguments() != null ? getArguments() : new Bundle();
		mHidePosition = args.getBoolean("hide_position", false);
		// Offline if either the argument or the app's offline setting says so.
		mOfflineMode = args.getBoolean("offline_mode", false) || AppProperties.getOfflineSettings().isInOfflineMode();
		// Goes through the overridable hook, so a subclass can force the panel off or on.
		mHideContentPanel = hidesContentPanel(args);
		if (args.getString("tracking_mode") != null) {
			// The argument must be the exact constant name, such as "FOLLOW"; Enum.valueOf throws
			// for any other string.
			mTrackingMode = LocationTrackingMode.valueOf(args.getString("tracking_mode"));
		}

		View root = inflater.inflate(R.layout.base_map_fragment, container, false);
		// After recreation the child fragment manager already holds the map fragment under
		// MAP_TAG, so it is added only when absent.
		if (getChildFragmentManager().findFragmentByTag(MAP_TAG) == null) {
			// The commit is carried out later, not at once; the map is fetched in onStart.
			getChildFragmentManager().beginTransaction().add(R.id.base_map_container, SupportMapFragment.newInstance(), MAP_TAG).commit();
		}
		mButtonLayout = root.findViewById(R.id.base_map_buttons);
		mBottomLayout = root.findViewById(R.id.base_map_bottom_layout);
		mLogo = (ImageView) root.findViewById(R.id.base_map_logo);
		mContentPanel = (TextView) root.findViewById(R.id.base_map_content_panel);

		root.findViewById(R.id.base_map_button_layers).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLayerChooser();
			}
		});
		root.findViewById(R.id.base_map_button_fullscreen).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleFullscreen();
			}
		});
		root.findViewById(R.id.base_map_button_compass).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleCompass();
			}
		});
		View positionButton = root.findViewById(R.id.base_map_button_position);
		// With hide_position the button is gone and setUpMap also leaves the location layer off.
		positionButton.setVisibility(mHidePosition ? View.GONE : View.VISIBLE);
		positionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moveToOwnPosition();
			}
		});
		return root;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Setup runs once; if the map could not be obtained, mMap stays null and the next onStart
		// tries again.
		if (mMap == null) {
			SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentByTag(MAP_TAG);
			// getMap() returns null while the map is not ready, in which case nothing is set up
			// this time.
			GoogleMap googleMap = mapFragment != null ? mapFragment.getMap() : null;
			if (googleMap == null) {
				Log.e(getClass(), "GoogleMap cant be obtained");
				return;
			}
			// Assigned before setUpMap, which works through mMap throughout.
			mMap = new MapAccess(googleMap);
			setUpMap(googleMap);
		}
	}

	private void setUpMap(GoogleMap googleMap) {
		googleMap.getUiSettings().setZoomControlsEnabled(true);
		// The map's own location button is off; the fragment's position button takes its place.
		googleMap.getUiSettings().setMyLocationButtonEnabled(false);
		googleMap.getUiSettings().setCompassEnabled(mCompassEnabled);
		if (!mHidePosition) {
			googleMap.setLocationSource(LocationManagement.instance());
			googleMap.setMyLocationEnabled(true);
		}
		// Only markers standing for one object open details; cluster markers give null and do
		// nothing.
		googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {
				TourOrPoi item = getItemOfMarker(marker);
				if (item != null) {
					DetailsTabActivity.showDetails(getActivity(), item);
				}
			}
		});
		// Every camera change lets the engine recompute clusters for the new view.
		mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition position) {
				mClusterEngine.onMapAfterCameraChanged();
			}
		});

		Location position = LocationManagement.instance().getLastKnownLocation();
		// The start is the last known user position at POSITION_ZOOM when configured and known,
		// else the configured start position at START_ZOOM.
		if (AppProperties.startMapAtUserPosition() && position != null) {
			mMap.moveTo(new LatLng(position.getLatitude(), position.getLongitude()), POSITION_ZOOM);
		} else {
			mMap.moveTo(AppProperties.getMapStartPosition(), START_ZOOM);
		}
		mClusterEngine.init(mMap);
		// the engine zooms into clusters; a tapped object also shows in the content panel
		mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				// When the engine handles the marker (returns true), the map does nothing more;
				// otherwise the object goes to the panel and false lets the map show its info
				// window as usual.
				if (mClusterEngine.onMarkerClick(marker)) {
					return true;
				}
				showInContentPanel(getItemOfMarker(marker));
				return false;
			}
		});
		googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng point) {
				// A tap on the empty map hides the panel.
				showInContentPanel(null);
			}
		});
		// Draws objects added before the map existed, since addObjects only redraws once the map
		// is available.
		mClusterEngine.updateClusters();
		applySelectedLayers();
		if (!mHideContentPanel) {
			loadContentPanelObjects();
		}
		// Runs last, so subclasses find camera, layers and objects already in place.
		onMapAvailable(mMap);
	}

	/** Whether the content panel stays hidden; the arguments tell, unless a subclass decides. */
	protected boolean hidesContentPanel(Bundle args) {
		// Defaults to showing the panel.
		return args.getBoolean("hide_content_panel", false);
	}

	/** Called once the map is set up; subclasses draw their own content here. */
	protected void onMapAvailable(MapAccess map) {
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!mHidePosition) {
			// Only with a shown position does the fragment follow location updates.
			LocationManagement.instance().addLocationListener(this);
		}
	}

	@Override
	public void onPause() {
		LocationManagement.instance().removeLocationListener(this);
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// The location source is detached only when a map was set up.
		mClusterEngine.release();
		if (mMap != null && mMap.mapAvailable()) {
			mMap.getGoogleMap().setLocationSource(null);
		}
		super.onDestroy();
	}

	@Override
	public void onLocationChanged(Location location) {
		// Only FOLLOW moves the camera; NONE and ROUTE_GUIDANCE ignore updates here.
		if (mTrackingMode == LocationTrackingMode.FOLLOW && mMap != null && mMap.mapAvailable()) {
			mMap.animateTo(new LatLng(location.getLatitude(), location.getLongitude()));
		}
	}

	/** The map; not available (mapAvailable() false) until it has been set up. */
	public MapAccess getMap() {
		// Callers never get null but must check mapAvailable() before using the map.
		return mMap != null ? mMap : new MapAccess(null);
	}

	// the objects shown as clustered markers

	public void addObjects(Collection<? extends TourOrPoi> objects) {
		// The engine keeps the objects; refreshObjects redraws only when the map is available.
		mClusterEngine.addClusterables(objects);
		refreshObjects();
	}

	public void removeObjects(Collection<? extends TourOrPoi> objects) {
		mClusterEngine.removeClusterables(objects);
		refreshObjects();
	}

	public void setObjects(Collection<? extends TourOrPoi> objects) {
		// Replaces the whole set: the engine is cleared before the new objects go in.
		mClusterEngine.clearClusterables();
		mClusterEngine.addClusterables(objects);
		refreshObjects();
	}

	public void moveToObjects() {
		if (mMap != null && mMap.mapAvailable()) {
			// Before setup there is no camera to move, so the call is dropped.
			mClusterEngine.moveCameraToClusterablesBounds();
		}
	}

	private void refreshObjects() {
		if (mMap != null && mMap.mapAvailable()) {
			mClusterEngine.updateClusters();
		}
	}

	/** The object behind a single-object marker, or null. */
	protected TourOrPoi getItemOfMarker(Marker marker) {
		// A cluster node with more than one item gives null; e.g. a cluster of 3 objects opens
		// nothing.
		QuadTreeNode node = mClusterEngine.tryGetQuadTreeNodeByMarker(marker);
		return node != null && node.getItems().size() == 1 ? node.getItems().get(0) : null;
	}

	// buttons

	public boolean isFullscreenEnabled() {
		return mFullscreen;
	}

	public void toggleFullscreen() {
		// Only the flag changes here; the hosting activity must change the layout.
		mFullscreen = !mFullscreen;
		if (getActivity() instanceof MapFragmentContainerHolder) {
			((MapFragmentContainerHolder) getActivity()).onFragmentFullscreenToggled(mFullscreen);
		}
	}

	private void toggleCompass() {
		mCompassEnabled = !mCompassEnabled;
		// Without a map only the flag changes; setUpMap applies it later.
		if (mMap != null && mMap.mapAvailable()) {
			mMap.getGoogleMap().getUiSettings().setCompassEnabled(mCompassEnabled);
		}
		if (getActivity() instanceof MapFragmentContainerHolder) {
			((MapFragmentContainerHolder) getActivity()).onCompassToggled(mCompassEnabled);
		}
	}

	/** Centers the own position and, outside route guidance, keeps following it. */
	private void moveToOwnPosition() {
		Location position = LocationManagement.instance().getLastKnownLocation();
		if (position != null && mMap != null && mMap.mapAvailable()) {
			// The zoom never goes down: at zoom 16 it stays 16, at zoom 11 it becomes 14.
			mMap.animateTo(new LatLng(position.getLatitude(), position.getLongitude()), Math.max(mMap.getZoom(), POSITION_ZOOM));
		}
		// FOLLOW and ROUTE_GUIDANCE stay as they are; NONE becomes FOLLOW so later updates keep
		// the position centred.
		if (mTrackingMode == LocationTrackingMode.NONE) {
			mTrackingMode = LocationTrackingMode.FOLLOW;
		}
	}

	public void hideAllButtons() {
		mButtonLayout.setVisibility(View.GONE);
	}

	public void showAllButtons() {
		mButtonLayout.setVisibility(View.VISIBLE);
	}

	public int getBottomLayoutHeight() {
		// View.getHeight() is 0 until the layout has been measured and laid out.
		return mBottomLayout.getHeight();
	}

	// layers

	private void showLayerChooser() {
		final MapLayerContainer layers = MapLayerContainer.instance();
		String[] titles = new String[layers.getLayerCount()];
		// Preselects the last selected layer found, or the first if none is selected.
		int selected = 0;
		for (int i = 0; i < titles.length; i++) {
			titles[i] = getString(layers.getLayer(i).getTitleResId());
			if (layers.getLayer(i).isSelected()) {
				selected = i;
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(R.string.Kartenauswahl)
				.setSingleChoiceItems(titles, selected, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The layer is applied at once and the dialog closes.
						layers.setLayerSelected(which);
						onLayersChanged();
						dialog.dismiss();
					}
				});
		// The sublayer button exists only when the selected layer has sublayers when the dialog
		// opens.
		if (layers.getSelectedLayer().getSubLayerCount() > 0) {
			builder.setPositiveButton(R.string.Zusatzebenen, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showSubLayerChooser();
				}
			});
		}
		builder.show();
	}

	private void showSubLayerChooser() {
		final MapLayerContainer layers = MapLayerContainer.instance();
		final MainMapLayer layer = layers.getSelectedLayer();
		// The index is looked up by identity; it is -1 when the selected layer is not in the
		// container.
		final int layerIndex = indexOf(layers, layer);
		String[] titles = new String[layer.getSubLayerCount()];
		boolean[] checked = new boolean[titles.length];
		for (int j = 0; j < titles.length; j++) {
			titles[j] = getString(layer.getSubLayer(j).getTitleResId());
			checked[j] = layer.getSubLayer(j).isSelected();
		}
		new AlertDialog.Builder(getActivity()).setTitle(R.string.Zusatzebenen)
				.setMultiChoiceItems(titles, checked, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						// The container gets only the tapped index; the isChecked value from the
						// dialog is not passed on.
						layers.setSubLayerSelected(layerIndex, which);
						onLayersChanged();
					}
				}).setPositiveButton(R.string.ok, null).show();
	}

	private static int indexOf(MapLayerContainer layers, MainMapLayer layer) {
		for (int i = 0; i < layers.getLayerCount(); i++) {
			// Compares references, not equals.
			if (layers.getLayer(i) == layer) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Overlays are rebuilt first, then clusters, then the activity is told.
	 */
	private void onLayersChanged() {
		applySelectedLayers();
		mClusterEngine.updateClusters();
		if (getActivity() instanceof MapFragmentContainerHolder) {
			((MapFragmentContainerHolder) getActivity()).onSelectedLayerChanged();
		}
	}

	/**
	 * A Google layer sets the map type; any other is shown as tiles above an empty map. Selected
	 * sublayers come above in their z order.
	 */
	public void applySelectedLayers() {
		// Does nothing before setup; setUpMap calls it once the map is there.
		if (mMap == null || !mMap.mapAvailable()) {
			return;
		}
		for (TileOverlay overlay : mTileOverlays) {
			overlay.remove();
		}
		mTileOverlays.clear();
		MainMapLayer layer = MapLayerContainer.instance().getSelectedLayer();
		// The layer type decides the map type; the tiles of layers with a base URL then cover it.
		mMap.getGoogleMap().setMapType(layer.getLayerType().getGoogleMapType());
		// The main layer goes first, then each selected sublayer; their zIndex decides which
		// covers which.
		addTileOverlay(layer);
		for (int j = 0; j < layer.getSubLayerCount(); j++) {
			if (layer.getSubLayer(j).isSelected()) {
				addTileOverlay(layer.getSubLayer(j));
			}
		}
		// A logo id of 0 means no logo, and the logo view is hidden.
		int logo = layer.getLayerType().getLogoResId();
		mLogo.setVisibility(logo != 0 ? View.VISIBLE : View.GONE);
		if (logo != 0) {
			mLogo.setImageResource(logo);
		}
	}

	private void addTileOverlay(MapLayer layer) {
		// Layers without a base URL add no overlay and are shown by the map type alone.
		if (layer.getLayerType().getBaseUrl() != null) {
			mTileOverlays.add(mMap.getGoogleMap().addTileOverlay(
					new TileOverlayOptions().tileProvider(new LayerTileProvider(layer, mOfflineMode)).zIndex(layer.getLayerType().getZIndex())));
		}
	}

	/**
	 * A layer's tiles: the saved one from the tile database, else, unless offline, the downloaded
	 * one.
	 */
	public static class LayerTileProvider implements TileProvider {
		/**
		 * Width and height in pixels of each returned tile.
		 */
		private static final int TILE_SIZE = 256;
		private MapLayer mLayer;
		private boolean mOfflineMode;

		public LayerTileProvider(MapLayer layer, boolean offlineMode) {
			mLayer = layer;
			mOfflineMode = offlineMode;
		}

		@Override
		public Tile getTile(int x, int y, int zoom) {
			// Tiles outside what the layer can serve return NO_TILE without touching database or
			// network.
			if (!mLayer.canServeTile(x, y, zoom)) {
				return NO_TILE;
			}
			MapLayerType type = mLayer.getLayerType();
			byte[] data = null;
			// The tile database can be unavailable (null); then the saved copy is skipped.
			SQLiteDatabase database = TileDatabaseConnection.instance().getDatabase();
			if (database != null) {
				data = BlockingTileLoader.readTile(database, new TileInfo(x, y, zoom, type));
			}
			// Downloads only when no saved tile was found and offline mode is off.
			if (data == null && !mOfflineMode) {
				data = BlockingTileLoader.download(TileUtils.getTileUrl(type, x, y, zoom));
			}
			// The map calls getTile off the main thread, so these blocking reads and downloads
			// don't stall the UI; no data gives NO_TILE.
			return data != null ? new Tile(TILE_SIZE, TILE_SIZE, data) : NO_TILE;
		}
	}

	// content panel

	/** Loads the objects of the content categories of the season in the background. */
	private void loadContentPanelObjects() {
		// The flag passed is the opposite of isSummer(); a null result means no content categories
		// and nothing loads.
		final String[] categoryIds = AppProperties.getMapContentPanelIds(!AppProperties.isSummer());
		if (categoryIds == null) {
			return;
		}
		// The activity is taken on the main thread, before the background work begins.
		final Activity activity = getActivity();
		new AsyncTask<Void, Void, List<TourOrPoi>>() {
			@Override
			protected List<TourOrPoi> doInBackground(Void... params) {
				List<TourOrPoi> objects = new ArrayList<TourOrPoi>();
				for (String categoryId : categoryIds) {
					// Each category is loaded on its own, so one failure is logged and the rest
					// still load.
					try {
						objects.addAll(OAApiV1.instance(activity).getOids(categoryId, null, null, null));
					} catch (Exception e) {
						Log.e(BaseMapFragment.class, "Content category " + categoryId + " not loaded: " + e.getMessage());
					}
				}
				return objects;
			}

			@Override
			protected void onPostExecute(List<TourOrPoi> objects) {
				// The fragment may have left its activity while loading; then the results are
				// dropped.
				if (isAdded()) {
					addObjects(objects);
				}
			}
		}.execute();
	}

	/** Shows the tapped object's callout in the panel, if the panel is shown; null hides it. */
	private void showInContentPanel(final TourOrPoi item) {
		// With the panel hidden by argument it stays gone whatever is tapped.
		if (mHideContentPanel || item == null) {
			mContentPanel.setVisibility(View.GONE);
			return;
		}
		// Title on the first line, snippet on the second.
		mContentPanel.setText(item.getTitle() + "\n" + item.getSnippetString());
		mContentPanel.setVisibility(View.VISIBLE);
		// The listener is replaced on each call, so a tap on the panel opens the object now shown.
		mContentPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DetailsTabActivity.showDetails(getActivity(), item);
			}
		});
	}
}

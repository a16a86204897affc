package de.mirorix.maps;

import de.mirorix.application.IOfflineSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * A base map with the overlays (sublayers) that can be switched on above it.
 */
public class MainMapLayer extends MapLayer {
	private List<MapLayer> mSubLayers = new ArrayList<MapLayer>();

	public MainMapLayer(int titleResId, int descriptionResId, MapLayerType layerType) {
		super(titleResId, descriptionResId, layerType);
	}

	public void addLayer(MapLayer layer) {
		mSubLayers.add(layer);
	}

	public int getSubLayerCount() {
		return mSubLayers.size();
	}

	public MapLayer getSubLayer(int index) {
		return mSubLayers.get(index);
	}

	public boolean isSaveable(IOfflineSettings offlineSettings) {
		return getLayerType().isSaveable(offlineSettings);
	}

	/**
	 * This layer itself, if saveable, followed by every selected saveable sublayer: tiles are
	 * saved and counted per layer.
	 */
	public List<MapLayer> getSaveableSelectedLayers(IOfflineSettings offlineSettings) {
		List<MapLayer> result = new ArrayList<MapLayer>();
		if (isSaveable(offlineSettings)) {
			result.add(this);
		}
		for (MapLayer subLayer : mSubLayers) {
			if (subLayer.isSelected() && subLayer.getLayerType().isSaveable(offlineSettings)) {
				result.add(subLayer);
			}
		}
		return result;
	}

	/**
	 * The zoom levels shown with the selected sublayers: from the lowest minimum to the highest
	 * maximum of this layer and its selected sublayers.
	 */
	public Range getZoomRangeLayered() {
		int minimum = getLayerType().getZoomRange().getMinimum();
		int maximum = getLayerType().getZoomRange().getMaximum();
		for (MapLayer subLayer : mSubLayers) {
			if (subLayer.isSelected()) {
				minimum = Math.min(minimum, subLayer.getLayerType().getZoomRange().getMinimum());
				maximum = Math.max(maximum, subLayer.getLayerType().getZoomRange().getMaximum());
			}
		}
		return new Range(minimum, maximum);
	}
}

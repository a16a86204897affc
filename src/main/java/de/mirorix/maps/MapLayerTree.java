package de.mirorix.maps;

import java.util.ArrayList;
import java.util.List;

/**
 * The main layers in their fixed order, of which one is selected, each with its sublayers. Changes
 * are reported to the listener of the current selector.
 */
public class MapLayerTree {
	private List<MainMapLayer> mLayers = new ArrayList<MainMapLayer>();
	private IMapLayerSelectionListener mListener;

	public interface IMapLayerSelectionListener {
		void onLayerSelectionChanged(MainMapLayer layer);

		void onSublayerSelectionChanged(MainMapLayer layer, MapLayer subLayer);
	}

	public void addLayer(MainMapLayer layer) {
		mLayers.add(layer);
	}

	public int getLayerCount() {
		return mLayers.size();
	}

	public MainMapLayer getLayer(int index) {
		return mLayers.get(index);
	}

	public MainMapLayer getLayer(MapLayerType type) {
		int index = getIndex(type);
		return index == -1 ? null : mLayers.get(index);
	}

	public int getIndex(MapLayerType type) {
		for (int i = 0; i < mLayers.size(); i++) {
			if (mLayers.get(i).getLayerType() == type) {
				return i;
			}
		}
		return -1;
	}

	public MainMapLayer getSelectedLayer() {
		for (MainMapLayer layer : mLayers) {
			if (layer.isSelected()) {
				return layer;
			}
		}
		return null;
	}

	/**
	 * Selects the layer at index and deselects every other one; the listener hears of each layer
	 * whose state changed and of the selected one.
	 */
	public void activateLayer(int index) {
		for (int i = 0; i < mLayers.size(); i++) {
			MainMapLayer layer = mLayers.get(i);
			if (i != index && layer.isSelected()) {
				layer.setSelected(false);
				if (mListener != null) {
					mListener.onLayerSelectionChanged(layer);
				}
			}
		}
		MainMapLayer selected = mLayers.get(index);
		selected.setSelected(true);
		if (mListener != null) {
			mListener.onLayerSelectionChanged(selected);
		}
	}

	public void toggleSubLayerSelection(int layerIndex, int subLayerIndex) {
		MainMapLayer layer = mLayers.get(layerIndex);
		MapLayer subLayer = layer.getSubLayer(subLayerIndex);
		subLayer.setSelected(!subLayer.isSelected());
		if (mListener != null) {
			mListener.onSublayerSelectionChanged(layer, subLayer);
		}
	}

	public void setMapLayerSelector(MapLayerSelector selector) {
		mListener = selector.getMapLayerSelectionListener();
	}
}

package de.mirorix.maps;

/**
 * Decides which main layer and which sublayers are selected, and what happens when the user
 * changes them.
 */
public abstract class MapLayerSelector {

	public abstract MapLayerTree.IMapLayerSelectionListener getMapLayerSelectionListener();

	public abstract MainMapLayer getPreferredLayer(MapLayerContainer layerContainer);

	protected abstract void applySublayerSelection(MainMapLayer parent);

	/**
	 * Works only on the given container: it runs while MapLayerContainer.instance() is still being
	 * built.
	 */
	public void applyLayerSelection(MapLayerContainer layerContainer) {
		layerContainer.setLayerSelected(getPreferredLayer(layerContainer));
		for (int i = 0; i < layerContainer.getLayerCount(); i++) {
			applySublayerSelection(layerContainer.getLayer(i));
		}
	}
}

/*
 * Layer selector that stores the user's choices in the map settings and restores them. Its
 * listener records the selected main layer and each sub-layer's state as they change.
 * getPreferredLayer reads the stored main layer back, and applySublayerSelection restores every
 * sub-layer of a parent from stored state.
 */
package de.mirorix.maps;

import de.mirorix.application.AppProperties;
import de.mirorix.application.Setting;

public class MapLayerSelectorUser extends MapLayerSelector {
    @Override
    public MapLayerTree.IMapLayerSelectionListener getMapLayerSelectionListener() {
        return new MapLayerTree.IMapLayerSelectionListener() {
            @Override
            public void onLayerSelectionChanged(MainMapLayer layer) {
                // Only selection events are written, so deselecting a layer never overwrites the
                // stored choice.
                if (layer.isSelected()) {
                    Setting.map().setSelectedMapLayer(layer.getLayerType());
                }
            }

            @Override
            public void onSublayerSelectionChanged(MainMapLayer layer, MapLayer subLayer) {
                Setting.map().setSubLayerState(layer.getLayerType(), subLayer.getLayerType(), subLayer.isSelected());
            }
        };
    }

    @Override
    public MainMapLayer getPreferredLayer(MapLayerContainer layerContainer) {
        MainMapLayer mapLayer = layerContainer.getLayerByType(Setting.map().getSelectedMapLayer());
        if (mapLayer != null) {
            // A stored seasonal base layer that does not match the current season is replaced. For
            // example, OUTDOORACTIVE_WINTER stored while isSummer() is true falls back to
            // getDefaultSelectedLayer(), as does a stored type that is not in the tree.
            if ((mapLayer.getLayerType() == MapLayerType.OUTDOORACTIVE_SUMMER && !AppProperties.isSummer())
                    || (mapLayer.getLayerType() == MapLayerType.OUTDOORACTIVE_WINTER && AppProperties.isSummer())) {
                mapLayer = layerContainer.getDefaultSelectedLayer();
            }
        } else {
            mapLayer = layerContainer.getDefaultSelectedLayer();
        }

        return mapLayer;
    }

    @Override
    protected void applySublayerSelection(MainMapLayer parent) {
        for (int j = 0; j < parent.getSubLayerCount(); j++) {
            MapLayer subLayer = parent.getSubLayer(j);
            // Each sub-layer falls back to its type's isSelectedPerDefault() when no state has
            // been stored for this parent and sub-layer pair.
            subLayer.setSelected(Setting.map().getSubLayerState(parent.getLayerType(), subLayer.getLayerType(), subLayer.isSelectedPerDefault()));
        }
    }
}

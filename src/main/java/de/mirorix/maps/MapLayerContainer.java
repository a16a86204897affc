/*
 * Holds one lazily created shared container that builds the layer tree from the map settings and
 * then answers queries about main layers and sub-layers by passing them to that tree. A selector
 * is attached to the tree and then asked to apply its selection to this container. The user-driven
 * selector is used at construction and whenever null is passed in. Saving queries combine the
 * selected main layer with the offline settings. The default layer is a winter layer when the
 * settings ask for one, then the layer for the current season, then position 0.
 */
package de.mirorix.maps;

import de.mirorix.application.AppProperties;
import de.mirorix.application.IMapLayerSettings;
import de.mirorix.application.IOfflineSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Die MapLayerContainer-Klasse verwaltet alle Karten mit Grob- und Detailebenen sowie Geschaeftlogik bezueglich Speichern von Karten
 */
public class MapLayerContainer {
    /**
     * Assigned on the first call to instance() and never reset in this class.
     */
    private static MapLayerContainer unique = null;
    private IOfflineSettings mOfflineSettings;
    private IMapLayerSettings mMapLayerSettings;
    private MapLayerTree mLayerTree;
    private MapLayerSelector mMapLayerSelector;

    public static MapLayerContainer instance() {
        if (unique == null) {
            unique = new MapLayerContainer();
        }
        return unique;
    }

    /**
     * All fields must be assigned before applyLayerSelection(this) runs, because the selector
     * receives this container. MapLayerSelectorUser.getPreferredLayer, for example, calls
     * getLayerByType and getDefaultSelectedLayer, which read mLayerTree and mMapLayerSettings.
     */
    private MapLayerContainer() {
        mOfflineSettings = AppProperties.getOfflineSettings();
        mMapLayerSettings = AppProperties.getMapSettings();
        mLayerTree = MapLayerFactory.createMapLayerTree(mMapLayerSettings);
        mMapLayerSelector = new MapLayerSelectorUser();

        mLayerTree.setMapLayerSelector(mMapLayerSelector);
        mMapLayerSelector.applyLayerSelection(this);
    }

    public void setLayerSelected(int index) {
        mLayerTree.activateLayer(index);
    }

    public void setLayerSelected(MainMapLayer layer) {
        // Translates the layer object to its type and then to that type's index in this
        // container's tree, so the argument only has to match by type.
        mLayerTree.activateLayer(mLayerTree.getIndex(layer.getLayerType()));
    }

    public void setSubLayerSelected(int layerIndex, int subLayerIndex) {
        mLayerTree.toggleSubLayerSelection(layerIndex, subLayerIndex);
    }

    public int getLayerCount() {
        return mLayerTree.getLayerCount();
    }

    public MainMapLayer getLayer(int position) {
        return mLayerTree.getLayer(position);
    }

    public MainMapLayer getLayerByType(MapLayerType type) {
        return mLayerTree.getLayer(type);
    }

    public MainMapLayer getSelectedLayer() {
        return mLayerTree.getSelectedLayer();
    }

    public boolean selectedLayerIsSaveable() {
        return getSelectedLayer().isSaveable(mOfflineSettings);
    }

    public List<MapLayer> getLayersForMapSaving() {
        // Copies into a new ArrayList, so callers can add or remove entries without changing the
        // list returned by the layer.
        return new ArrayList<MapLayer>(getSelectedLayer().getSaveableSelectedLayers(mOfflineSettings));
    }

    public void applyMapLayerSelector(MapLayerSelector selector) {
        // Uses the same order as the constructor: the selector is attached to the tree before it
        // applies its selection.
        mMapLayerSelector = selector == null ? new MapLayerSelectorUser() : selector;
        mLayerTree.setMapLayerSelector(mMapLayerSelector);

        mMapLayerSelector.applyLayerSelection(this);
    }

    /**
     * Example: with the winter map setting on and a winter layer in the tree, that layer wins.
     * With seasonal backgrounds off, the index is -1 and position 0 is used. The factory always
     * adds the three Google layers, so the tree has at least one layer.
     */
    public MainMapLayer getDefaultSelectedLayer() {
        MainMapLayer layer;

        if (mMapLayerSettings.activateWinterMap()) {
            layer = mLayerTree.getLayer(MapLayerType.OUTDOORACTIVE_WINTER);

            if (layer != null) {
                return layer;
            }
        }

        int layerIndex = getSeasonalLayerIndex();
        if (layerIndex == -1) {
            layerIndex = 0;
        }

        layer = getLayer(layerIndex);
        return layer;
    }

    /**
     * Returns -1 when seasonal backgrounds are disabled. Otherwise it returns the tree index of
     * the summer or winter base layer, chosen by AppProperties.isSummer().
     */
    private int getSeasonalLayerIndex() {
        if (!AppProperties.seasonalBackgroundImage()) {
            return -1;
        } else {
            return mLayerTree.getIndex(AppProperties.isSummer() ? MapLayerType.OUTDOORACTIVE_SUMMER : MapLayerType.OUTDOORACTIVE_WINTER);
        }
    }
}

/*
 * Builds the tree of selectable base layers, each with optional overlay sub-layers, from the
 * feature flags in the map layer settings. Base layers are added in a fixed order: the summer and
 * winter base layers, the summer and winter OSM layers, SwissTopo, and then the three Google
 * layers, which are added without any flag. Within each base layer, sub-layers are appended in the
 * order of the addLayer calls, and private helpers add overlay groups that several base layers
 * share. Every call creates new layer objects, so no layer instance is shared between two base
 * layers.
 */
package de.mirorix.maps;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.application.IMapLayerSettings;

/**
 * Die MapLayerFactory-Klasse erstellt den Baum mit Grobebenen und den zugehoerigen Feinebenen, die dargestellt werden.
 */
public final class MapLayerFactory {

    public static MapLayerTree createMapLayerTree(IMapLayerSettings settings) {
        MapLayerTree result = new MapLayerTree();

        if (settings.enableOutdoorActiveSummer()) {
            // With every flag on and the Limes maps enabled, this layer gets nine sub-layers in
            // this order: OSM, hiking, cycling, MTB, horseback riding, gradient, topo, historic
            // relief, historic buildings.
            MainMapLayer layer = new MainMapLayer(R.string.outdooractive_Sommer, R.string.Grundkarte, MapLayerType.OUTDOORACTIVE_SUMMER);

            if (settings.enableOutdoorActiveSummer_OSM()) {
                layer.addLayer(new MapLayer(R.string.OpenStreetMap, R.string.Zusaetzliche_OpenStreetMap_Ebene, MapLayerType.MIRORIX_OSM));
            }

            addSummerLayers(settings, layer);

            if (settings.enableOutdoorActiveSummer_Topo()) {
                layer.addLayer(new MapLayer(R.string.outdooractive_Topokarte, R.string.Zusaetzliche_Topo_Ebene, MapLayerType.TOPO_LAYER));
            }

            // Both Limes helpers test the same enableLimesMaps flag, so this layer gets both Limes
            // overlays or neither. The other base layers only ever get the buildings overlay.
            addLimesHistoricalLayer(settings, layer);
            addLimesBuildingsLayer(settings, layer);

            result.addLayer(layer);
        }

        if (settings.enableOutdoorActiveWinter()) {
            MainMapLayer layer = new MainMapLayer(R.string.outdooractive_Winter, R.string.Grundkarte, MapLayerType.OUTDOORACTIVE_WINTER);

            if (settings.enableOutdoorActiveWinter_OSM()) {
                // The winter base layer's OSM overlay uses the winter OSM type, not MIRORIX_OSM.
                layer.addLayer(new MapLayer(R.string.OpenStreetMap, R.string.Zusaetzliche_OpenStreetMap_Ebene, MapLayerType.MIRORIX_OSM_WINTER));
            }

            addWinterLayers(settings, layer);

            result.addLayer(layer);
        }

        if (settings.enableOSMSummer()) {
            // MIRORIX_OSM is both this main layer's type and a sub-layer type under the summer and
            // SwissTopo layers. Its cycle overlay is OSM_CYCLE_WAYS_LAYER rather than
            // OA_CYCLE_WAYS_LAYER.
            MainMapLayer layer = new MainMapLayer(R.string.OpenStreetMap_Sommer, R.string.Grundkarte, MapLayerType.MIRORIX_OSM);

            if (settings.enableOSMSummer_CycleWays()) {
                layer.addLayer(new MapLayer(R.string.Radwegenetz, R.string.Zusaetzliche_Radwege_Ebene, MapLayerType.OSM_CYCLE_WAYS_LAYER));
            }

            if (settings.enableOSMSummer_ParcBoundaries()) {
                layer.addLayer(new MapLayer(R.string.Parkgrenzen, R.string.Zusaetzliche_Parkgrenzen_Ebene, MapLayerType.PAERKE_LAYER));
            }

            addLimesBuildingsLayer(settings, layer);

            result.addLayer(layer);
        }

        if (settings.enableOSMWinter()) {
            // No sub-layer flags are checked here, so this base layer never has overlays.
            MainMapLayer layer = new MainMapLayer(R.string.OpenStreetMap_Winter, R.string.Grundkarte, MapLayerType.MIRORIX_OSM_WINTER);
            result.addLayer(layer);
        }

        if (settings.enableSwissTopo()) {
            MainMapLayer layer = new MainMapLayer(R.string.SwissTopo, R.string.Grundkarte, MapLayerType.SWISSTOPO);

            if (settings.enableSwissTopo_OSM()) {
                layer.addLayer(new MapLayer(R.string.OpenStreetMap, R.string.Zusaetzliche_OpenStreetMap_Ebene, MapLayerType.MIRORIX_OSM));
            }

            if (settings.enableSwissTopo_ParcBoundaries()) {
                layer.addLayer(new MapLayer(R.string.Parkgrenzen, R.string.Zusaetzliche_Parkgrenzen_Ebene, MapLayerType.PAERKE_LAYER));
            }

            result.addLayer(layer);
        }

        // The three Google layers are always present. Only their Limes buildings overlay depends
        // on a setting.
        MainMapLayer googleMap = new MainMapLayer(R.string.Google_Maps, R.string.Grundkarte, MapLayerType.GOOGLE);
        addLimesBuildingsLayer(settings, googleMap);
        result.addLayer(googleMap);

        MainMapLayer googleSatellite = new MainMapLayer(R.string.Google_Satellit, R.string.Grundkarte, MapLayerType.GOOGLE_SATELLITE);
        addLimesBuildingsLayer(settings, googleSatellite);
        result.addLayer(googleSatellite);

        MainMapLayer googleTerrain = new MainMapLayer(R.string.Google_Gelaende, R.string.Grundkarte, MapLayerType.GOOGLE_TERRAIN);
        addLimesBuildingsLayer(settings, googleTerrain);
        result.addLayer(googleTerrain);

        return result;
    }

    /**
     * Adds between zero and five overlays, one per enabled flag, after whatever the caller has
     * already added.
     */
    private static void addSummerLayers(IMapLayerSettings settings, MainMapLayer mainLayer) {
        if (settings.enableOutdoorActiveSummer_HikingWays()) {
            mainLayer.addLayer(new MapLayer(R.string.Wanderwegenetz, R.string.Zusaetzliche_Wanderwege_Ebene, MapLayerType.OA_HIKING_WAYS_LAYER));
        }

        if (settings.enableOutdoorActiveSummer_CycleWays()) {
            mainLayer.addLayer(new MapLayer(R.string.Radwegenetz, R.string.Zusaetzliche_Radwege_Ebene, MapLayerType.OA_CYCLE_WAYS_LAYER));
        }

        if (settings.enableOutdoorActiveSummer_MTB()) {
            mainLayer.addLayer(new MapLayer(R.string.Mountainbike, R.string.Zusaetzliche_MTB_Ebene, MapLayerType.OA_MTB_LAYER));
        }

        if (settings.enableOutdoorActiveSummer_HorsebackRiding()) {
            mainLayer.addLayer(new MapLayer(R.string.Reiten, R.string.Zusaetzliche_Reitwege_Ebene, MapLayerType.OA_HORSEBACK_RIDING_LAYER));
        }

        if (settings.enableOutdoorActiveSummer_Gradient30Degrees()) {
            mainLayer.addLayer(new MapLayer(R.string.Hangneigung___30_, R.string.Zusaetzliche_Hangneigungsebene, MapLayerType.OA_GRADIENT_DEGREES_LAYER));
        }
    }

    private static void addWinterLayers(IMapLayerSettings settings, MainMapLayer mainLayer) {

        // Reuses OA_GRADIENT_DEGREES_LAYER, so the summer and winter base layers can both hold a
        // sub-layer of this type.
        if (settings.enableOutdoorActiveWinter_Gradient30Degrees()) {
            mainLayer.addLayer(new MapLayer(R.string.Hangneigung___30_, R.string.Zusaetzliche_Hangneigungsebene,MapLayerType.OA_GRADIENT_DEGREES_LAYER));
        }

        if (settings.enableOutdoorActiveWinter_Skiresorts()) {
            mainLayer.addLayer(new MapLayer(R.string.Wintersport, R.string.Zusaetzliche_Ebene_mit_Liften_und_Pisten, MapLayerType.OA_SKIRESORTS_LAYER));
        }
    }

    private static void addLimesHistoricalLayer(IMapLayerSettings settings, MainMapLayer mainLayer) {
        MapLayer layer;

        if (settings.enableLimesMaps()) {
            layer = new MapLayer(R.string.Historische_Karte,
                    R.string.Zusaetzliche_Ebene_mit_historischem_Relief,
                    MapLayerType.LIMES_LAYER_HISTORIC);
            // Starts out selected. MapLayerSelectorUser.applySublayerSelection overwrites this
            // with the stored sub-layer state. That state falls back to isSelectedPerDefault(),
            // which is also true for this type.
            layer.setSelected(true);
            mainLayer.addLayer(layer);
        }
    }

    /**
     * Called for the summer base layer, the summer OSM layer and all three Google layers. Each
     * call builds its own MapLayer instance.
     */
    private static void addLimesBuildingsLayer(IMapLayerSettings settings, MainMapLayer mainLayer) {
        MapLayer layer;

        if (settings.enableLimesMaps()) {
            layer = new MapLayer(R.string.Historische_Gebaeude,
                    R.string.Zusaetzliche_Ebene_mit_historischen_Gebaeuden,
                    MapLayerType.LIMES_LAYER_BUILDINGS);
            layer.setSelected(true);
            mainLayer.addLayer(layer);
        }
    }
}

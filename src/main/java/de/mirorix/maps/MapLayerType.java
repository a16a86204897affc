/*
 * Lists every base and overlay tile type with its tile URL pattern, its valid zoom range and
 * whether its tiles come over https. Switch statements answer per-type questions: Google map type,
 * logo, offline saveability, default overlay selection, winter status and drawing order. The URLs
 * are built once, when the enum constants are initialized, so the testing-server setting read at
 * that moment fixes them. Static helpers turn comma-separated overlay identifiers into a list of
 * types and skip unknown identifiers.
 */
package de.mirorix.maps;

import com.google.android.gms.maps.GoogleMap;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.application.AppProperties;
import de.mirorix.application.MyApplication;
import de.mirorix.application.IOfflineSettings;

import java.util.ArrayList;
import java.util.List;

public enum MapLayerType {
    /**
     * The arguments are the URL path, the minimum zoom and the maximum zoom. The three Google
     * types pass a null path, so getBaseUrl() returns null for them.
     */
    OUTDOORACTIVE_SUMMER("map/MirorixSummer", 10, 17),
    OUTDOORACTIVE_WINTER("map/MirorixWinter", 10, 17),
    MIRORIX_OSM("map/OSMSummer", 3, 17),
    MIRORIX_OSM_WINTER("map/OSMWinter", 3, 17),
    GOOGLE(null, 2, 21),
    GOOGLE_TERRAIN(null, 2, 21),
    GOOGLE_SATELLITE(null, 2, 21),
    SWISSTOPO("ch/topo", 10, 17, true),
    OSM_CYCLE_WAYS_LAYER("osm/radwege", 10, 17),
    OA_CYCLE_WAYS_LAYER("map/xRad", 10, 17),
    OA_MTB_LAYER("map/xMTB", 10, 17),
    OA_HIKING_WAYS_LAYER("map/xWandern3", 10, 17),
    OA_HORSEBACK_RIDING_LAYER("map/xReiten", 10, 17),
    OA_GRADIENT_DEGREES_LAYER("map/xGradient", 12, 17),
    OA_SKIRESORTS_LAYER("map/xPiste", 12, 17),
    TOPO_LAYER("mobile/topo", 16, 17),
    PAERKE_LAYER("map/xPaerke", 10, 17),
    LIMES_LAYER_BUILDINGS("map/xLimesweltenGebaeude", 15, 17),
    LIMES_LAYER_HISTORIC("map/xLimesweltenHistorischeKarte", 15, 17),;
    public static final long tileSizeInBytes = 18000;
    private String mTileUrl;
    private Range mZoomRange;
    private boolean mUsesEncryptedTiles;

    private MapLayerType(String urlPath, int minZoom, int maxZoom, boolean usesEncryptedTiles) {
        // With the testing-server entry set, tiles come from that host over http.
        boolean testing = AppProperties.getTestingServerData() != null;
        String protocol = usesEncryptedTiles && !testing ? "https://" : "http://";

        // A null path gives a null base URL. Otherwise the result is a format string with four %d
        // placeholders, one for the host shard (s<N>, a path segment below /tiles/ on the testing
        // server) and three in the path, filled by the caller in that order. Only SWISSTOPO uses
        // https.
        mTileUrl = urlPath == null ? null : protocol + (testing ? MyApplication.getApiBaseHost() + "/tiles/s%d/" : "s%d.outdooractive.com/") + urlPath + "/%d/%d/%d.png";
        mZoomRange = new Range(minZoom, maxZoom);
        mUsesEncryptedTiles = usesEncryptedTiles;
    }

    private MapLayerType(String urlPath, int minZoom, int maxZoom) {
        this(urlPath, minZoom, maxZoom, false);
    }

    public Range getZoomRange() {
        return mZoomRange;
    }

    public String getBaseUrl() {
        return mTileUrl;
    }

    /**
     * Every type other than the three Google ones maps to MAP_TYPE_NONE, the Google map type with
     * no base tiles.
     */
    public int getGoogleMapType() {
        switch (this) {
            case GOOGLE:
                return GoogleMap.MAP_TYPE_NORMAL;
            case GOOGLE_TERRAIN:
                return GoogleMap.MAP_TYPE_TERRAIN;
            case GOOGLE_SATELLITE:
                return GoogleMap.MAP_TYPE_SATELLITE;
            default:
                return GoogleMap.MAP_TYPE_NONE;
        }
    }

    /**
     * Overlay types fall through to 0, a value Android never assigns as a resource id.
     */
    public int getLogoResId() {
        switch (this) {
            case TOPO_LAYER:
            case OUTDOORACTIVE_WINTER:
            case OUTDOORACTIVE_SUMMER:
                return R.drawable.img_logo_outdooractive;
            case GOOGLE_TERRAIN:
            case GOOGLE_SATELLITE:
            case GOOGLE:
                return R.drawable.img_logo_google;
            case MIRORIX_OSM_WINTER:
            case MIRORIX_OSM:
                return R.drawable.img_logo_openstreetmap;
            case SWISSTOPO:
                return R.drawable.img_logo_swisstopo;
        }

        return 0;
    }

    public boolean usesEncryptedTiles() {
        return mUsesEncryptedTiles;
    }

    /**
     * The Google types are never saveable, and SwissTopo depends on the offline setting. Every
     * other type, overlays included, returns true.
     */
    public boolean isSaveable(IOfflineSettings offlineSettings) {
        switch (this) {
            case GOOGLE_TERRAIN:
            case GOOGLE_SATELLITE:
            case GOOGLE:
                return false;
            case SWISSTOPO:
                return offlineSettings.swissTopoSavingEnabled();
            default:
                return true;
        }
    }

    /**
     * These defaults match the overlays the factory preselects: both Limes overlays, plus the OSM
     * and park overlays.
     */
    public boolean isSelectedPerDefault() {
        switch (this) {
            case MIRORIX_OSM:
            case MIRORIX_OSM_WINTER:
            case LIMES_LAYER_BUILDINGS:
            case LIMES_LAYER_HISTORIC:
            case PAERKE_LAYER:
                return true;
            default:
                return false;
        }
    }

    /**
     * Only the two winter base types return true. Winter-only overlays such as OA_SKIRESORTS_LAYER
     * return false.
     */
    public boolean isWinterLayer() {
        switch (this) {
            case OUTDOORACTIVE_WINTER:
            case MIRORIX_OSM_WINTER:
                return true;
        }

        return false;
    }

    /**
     * Ranks from 0 to 5: Google bases 0, OSM bases 1, the other base maps and the historic relief
     * 2, gradient 3, buildings and parks 4, route and piste overlays 5. All nineteen constants are
     * listed, so the default of 6 applies only to a type not named here.
     */
    public int getZIndex() {
        switch (this) {
            case GOOGLE:
            case GOOGLE_TERRAIN:
            case GOOGLE_SATELLITE:
                return 0;
            case MIRORIX_OSM:
            case MIRORIX_OSM_WINTER:
                return 1;
            case OUTDOORACTIVE_WINTER:
            case OUTDOORACTIVE_SUMMER:
            case TOPO_LAYER:
            case SWISSTOPO:
            case LIMES_LAYER_HISTORIC:
                return 2;
            case OA_GRADIENT_DEGREES_LAYER:
                return 3;
            case LIMES_LAYER_BUILDINGS:
            case PAERKE_LAYER:
                return 4;
            case OSM_CYCLE_WAYS_LAYER:
            case OA_CYCLE_WAYS_LAYER:
            case OA_MTB_LAYER:
            case OA_HIKING_WAYS_LAYER:
            case OA_HORSEBACK_RIDING_LAYER:
            case OA_SKIRESORTS_LAYER:
                return 5;
            default:
                return 6;
        }
    }

    public static List<MapLayerType> fromMapOverlays(String mapOverlays) {
        // A null string gives an empty list. Splitting on "," does not trim, so " hiking" with a
        // leading space matches nothing.
        return mapOverlays != null ? fromMapOverlays(mapOverlays.split(",")) : new ArrayList<MapLayerType>();
    }

    /**
     * Example: "hiking,slope,foo" gives [OA_HIKING_WAYS_LAYER, OA_GRADIENT_DEGREES_LAYER].
     * Duplicates are kept, so "hiking,longDistanceHiking" yields the hiking type twice.
     */
    public static List<MapLayerType> fromMapOverlays(String... mapOverlays) {
        List<MapLayerType> layers = new ArrayList<MapLayerType>();

        if (mapOverlays != null && mapOverlays.length > 0) {
            for (String overlay : mapOverlays) {
                MapLayerType layer = fromOverlayIdentifier(overlay);
                if (layer != null) {
                    layers.add(layer);
                }
            }
        }

        return layers;
    }

    /**
     * Matching is exact and case-sensitive, and each pair of identifiers maps to the same type.
     * Null or unknown identifiers return null, which the caller drops.
     */
    private static MapLayerType fromOverlayIdentifier(String overlay) {
        MapLayerType type = null;

        if (overlay != null) {
            if (overlay.equals("hiking") || overlay.equals("longDistanceHiking")) {
                type = MapLayerType.OA_HIKING_WAYS_LAYER;
            } else if (overlay.equals("cycling") || overlay.equals("longDistanceCycling")) {
                type = MapLayerType.OA_CYCLE_WAYS_LAYER;
            } else if (overlay.equals("mountainbiking") || overlay.equals("transalpMountainbiking")) {
                type = MapLayerType.OA_MTB_LAYER;
            } else if (overlay.equals("skiresort")) {
                type = MapLayerType.OA_SKIRESORTS_LAYER;
            } else if (overlay.equals("slope")) {
                type = MapLayerType.OA_GRADIENT_DEGREES_LAYER;
            } else if (overlay.equals("horseback")) {
                type = MapLayerType.OA_HORSEBACK_RIDING_LAYER;
            }
        }

        return type;
    }
}

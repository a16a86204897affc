package de.mirorix.maps;

import android.net.Uri;

/**
 * Selects the layers a scanned QR code asks for: the main layer named in its "mapLayer" parameter
 * (a MapLayerType name), else the user's, and the overlays in its "mapOverlays" parameter (comma
 * separated, as objects name them), switched on above it.
 */
public class MapLayerSelectorQRCode extends MapLayerSelectorTourOrPoi {
	private String mMapLayer;

	public MapLayerSelectorQRCode(String qrCodeContent) {
		super(MapLayerType.fromMapOverlays(getParameter(qrCodeContent, "mapOverlays")));
		mMapLayer = getParameter(qrCodeContent, "mapLayer");
	}

	private static String getParameter(String qrCodeContent, String name) {
		if (qrCodeContent == null) {
			return null;
		}
		Uri uri = Uri.parse(qrCodeContent);
		return uri.isHierarchical() ? uri.getQueryParameter(name) : null;
	}

	@Override
	public MainMapLayer getPreferredLayer(MapLayerContainer layerContainer) {
		for (MapLayerType type : MapLayerType.values()) {
			if (type.name().equals(mMapLayer) && layerContainer.getLayerByType(type) != null) {
				return layerContainer.getLayerByType(type);
			}
		}
		return super.getPreferredLayer(layerContainer);
	}
}

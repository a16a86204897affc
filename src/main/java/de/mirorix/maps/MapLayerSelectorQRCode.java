package de.mirorix.maps;

import android.net.Uri;

/**
 * Selects the layers a scanned QR code asks for: the overlays in its "mapOverlays" parameter
 * (comma separated, as objects name them), switched on above the user's layer.
 */
public class MapLayerSelectorQRCode extends MapLayerSelectorTourOrPoi {

	public MapLayerSelectorQRCode(String qrCodeContent) {
		super(MapLayerType.fromMapOverlays(getMapOverlays(qrCodeContent)));
	}

	private static String getMapOverlays(String qrCodeContent) {
		if (qrCodeContent == null) {
			return null;
		}
		Uri uri = Uri.parse(qrCodeContent);
		return uri.isHierarchical() ? uri.getQueryParameter("mapOverlays") : null;
	}
}

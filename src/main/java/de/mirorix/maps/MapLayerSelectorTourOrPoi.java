package de.mirorix.maps;

import de.mirorix.objects.DetailedTourOrPoi;

import java.util.List;

/**
 * Selects the user's layer and switches on the overlays that an object names in its map overlays,
 * e.g. the hiking ways for a hike; the other sublayers keep the user's state.
 */
public class MapLayerSelectorTourOrPoi extends MapLayerSelectorUser {
	private List<MapLayerType> mOverlays;

	public MapLayerSelectorTourOrPoi(DetailedTourOrPoi tourOrPoi) {
		this(MapLayerType.fromMapOverlays(tourOrPoi.getMapOverlays()));
	}

	protected MapLayerSelectorTourOrPoi(List<MapLayerType> overlays) {
		mOverlays = overlays;
	}

	@Override
	protected void applySublayerSelection(MainMapLayer parent) {
		super.applySublayerSelection(parent);
		for (int j = 0; j < parent.getSubLayerCount(); j++) {
			MapLayer subLayer = parent.getSubLayer(j);
			if (mOverlays.contains(subLayer.getLayerType())) {
				subLayer.setSelected(true);
			}
		}
	}
}

package de.mirorix.maps;

/**
 * One map layer: a base map or an overlay, with its caption, description and selection state.
 */
public class MapLayer {
	private int mTitleResId;
	private int mDescriptionResId;
	private MapLayerType mLayerType;
	private boolean mSelected;

	public MapLayer(int titleResId, int descriptionResId, MapLayerType layerType) {
		mTitleResId = titleResId;
		mDescriptionResId = descriptionResId;
		mLayerType = layerType;
	}

	public int getTitleResId() {
		return mTitleResId;
	}

	public int getDescriptionResId() {
		return mDescriptionResId;
	}

	public MapLayerType getLayerType() {
		return mLayerType;
	}

	public boolean isSelected() {
		return mSelected;
	}

	public void setSelected(boolean selected) {
		mSelected = selected;
	}

	public boolean isSelectedPerDefault() {
		return mLayerType.isSelectedPerDefault();
	}

	/**
	 * A tile is served when its zoom lies in the type's zoom range and x and y lie on that zoom's
	 * grid.
	 */
	public boolean canServeTile(int x, int y, int z) {
		int tilesPerSide = 1 << z;
		return mLayerType.getZoomRange().contains(z) && x >= 0 && y >= 0 && x < tilesPerSide && y < tilesPerSide;
	}
}

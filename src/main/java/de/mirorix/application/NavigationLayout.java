package de.mirorix.application;

/**
 * Screen layout of a navigation menu: menu style, margins above and below the menu in percent of
 * the screen height, and the divider colour.
 */
public class NavigationLayout extends ScreenLayout {

	private final MenuLayoutType mMenuLayoutType;
	private final float mMarginTop;
	private final float mMarginBottom;
	private final int mDividerColorResId;

	public NavigationLayout(int backgroundImageResId, boolean alignBackgroundImageOnTop, boolean showOutdooractiveFooter, MenuLayoutType menuLayoutType,
			float marginTop, float marginBottom, int dividerColorResId) {
		super(backgroundImageResId, alignBackgroundImageOnTop, showOutdooractiveFooter);
		mMenuLayoutType = menuLayoutType;
		mMarginTop = marginTop;
		mMarginBottom = marginBottom;
		mDividerColorResId = dividerColorResId;
	}

	public MenuLayoutType getMenuLayoutType() {
		return mMenuLayoutType;
	}

	public float getMarginTop() {
		return mMarginTop;
	}

	public float getMarginBottom() {
		return mMarginBottom;
	}

	public int getDividerColorResId() {
		return mDividerColorResId;
	}
}

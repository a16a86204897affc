/*
 * Builds the screen layout objects for the splash, main, submenu and category screens, and each is
 * created once on first request. Each layout combines a resource id from the current menu colour
 * set, boolean and numeric resources, and a layout type from MenuLayoutType. The info-button flags
 * are cached the same way. The black-button flag also depends on whether the info button is shown.
 */
package de.mirorix.application;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;

public class MenuLayoutSettings extends PropertyLoader {

	private NavigationLayout mMainMenuLayout;
	private NavigationLayout mSubMenuLayout;
	private NavigationLayout mCategoryMenuLayout;
	private ScreenLayout mSplashScreenLayout;

	private Boolean useBlackInfoButton = null;
	private Boolean showInfoButton = null;

	/**
	 * The colour set is fetched once, in the constructor. AppProperties must therefore be ready
	 * before this object is built. Every layout built later uses that same colour set.
	 */
	private IMenuColorSettings mColors;

	public MenuLayoutSettings() {
		mColors = AppProperties.getMenuColors();
	}

	public ScreenLayout getSplashScreenLayout() {
		if (mSplashScreenLayout == null) {
			mSplashScreenLayout = new ScreenLayout(mColors.getSplashBackgroundResId(), getBoolean(R.bool.splash_align_background_image_on_top),
					getBoolean(R.bool.splash_show_outdooractive_footer));
		}
		return mSplashScreenLayout;
	}

	public NavigationLayout getMainScreenLayout() {
		if (mMainMenuLayout == null) {
			// The margin percentages come from string resources passed through Float.parseFloat. A
			// non-numeric value throws NumberFormatException, and because the field stays null the
			// next call tries again.
			mMainMenuLayout = new NavigationLayout(mColors.getMainBackgroundResId(), getBoolean(R.bool.align_background_image_on_top),
					getBoolean(R.bool.show_outdooractive_footer), MenuLayoutType.getMenuLayoutType(), Float.parseFloat(getString(R.string.mainlist_margin_top_percent)),
					Float.parseFloat(getString(R.string.mainlist_margin_bottom_percent)), mColors.getTableDividerColorResId());
		}
		return mMainMenuLayout;
	}

	public NavigationLayout getSubScreenLayout() {
		if (mSubMenuLayout == null) {
			// The submenu passes false for the footer flag, so the footer resource only affects
			// the main screen. The layout type comes from getSubmenuLayoutType.
			mSubMenuLayout = new NavigationLayout(mColors.getSubmenuBackgroundResId(), getBoolean(R.bool.submenu_align_background_image_on_top), false,
					MenuLayoutType.getSubmenuLayoutType(), Float.parseFloat(getString(R.string.submenulist_margin_top_percent)), Float.parseFloat(getString(R.string.submenulist_margin_bottom_percent)),
					mColors.getTableDividerColorSubmenuResId());
		}
		return mSubMenuLayout;
	}

	public NavigationLayout getCategoryScreenLayout() {
		if (mCategoryMenuLayout == null) {
			// The category screen always uses LIST, whatever submenu_layout_type says. It shares
			// the submenu background, margins and divider colour.
			mCategoryMenuLayout = new NavigationLayout(mColors.getSubmenuBackgroundResId(), getBoolean(R.bool.submenu_align_background_image_on_top), false, MenuLayoutType.LIST,
					Float.parseFloat(getString(R.string.submenulist_margin_top_percent)), Float.parseFloat(getString(R.string.submenulist_margin_bottom_percent)),
					mColors.getTableDividerColorSubmenuResId());
		}
		return mCategoryMenuLayout;
	}

	public boolean useBlackInfoButton() {
		if (useBlackInfoButton == null) {
			useBlackInfoButton = getBoolean(R.bool.use_black_info_button);
		}
		// A black button is reported only when the info button is shown. For example, if
		// use_black_info_button is true but an info menu exists, showInfoButton is false and so is
		// this.
		return showInfoButton() && useBlackInfoButton;
	}

	public boolean showInfoButton() {
		if (showInfoButton == null) {
			// The flag is inverted: the info button is shown only when the app has no info menu.
			showInfoButton = !AppProperties.hasInfoMenu();
		}
		return showInfoButton;
	}
}

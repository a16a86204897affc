/*
 * Winter counterpart of the summer colour set. It exposes the same getters, each pointing at the
 * matching _winter drawable or colour resource id. The text colour state list is the one
 * exception: it is loaded through the application context that MyApplication stores, so that
 * context must already be set.
 */
package de.mirorix.application;

import android.content.res.ColorStateList;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;

public class WinterColors implements IMenuColorSettings {

	@Override
	public int getSplashBackgroundResId() {
		return R.drawable.splash_winter;
	}

	@Override
	public int getMainBackgroundResId() {
		return R.drawable.mainbackground_winter;
	}

	@Override
	public int getSubmenuBackgroundResId() {
		return R.drawable.tablebackground_winter;
	}

	@Override
	public int getTableColorResId() {
		return R.color.table_winter_color;
	}

	@Override
	public int getActiveTableColorResId() {
		return R.color.activetable_winter_color;
	}

	@Override
	public int getAlternatingTableColorResId() {
		return R.color.table_winter_alternating_color;
	}

	@Override
	public int getTableDividerColorResId() {
		return R.color.table_winter_divider_color;
	}

	@Override
	public int getTableDividerColorSubmenuResId() {
		return R.color.table_winter_divider_color_submenu;
	}

	@Override
	public int getTextColorResId() {
		return R.color.table_winter_text_color;
	}

	@Override
	public int getActiveTextColorResId() {
		return R.color.activetable_winter_text_color;
	}

	@Override
	public ColorStateList getTextColorStateList() {
		// This loads the winter text selector on every call through the stored application
		// context, without caching.
		ColorStateList colorStateList = MyApplication.getAppContext().getResources().getColorStateList(R.color.list_text_selector_winter);
		return colorStateList;
	}

	/**
	 * Like the other selector getters, this returns an unresolved colour selector resource id for
	 * the caller to load.
	 */
	@Override
	public int getListBackgroundSelector() {
		return R.color.list_background_selector_winter;
	}

	@Override
	public int getListAlternatingBackgroundSelector() {
		return R.color.list_alternating_background_selector_winter;
	}

	@Override
	public int getGridBackgroundSelector() {
		return R.color.grid_background_selector_winter;
	}

	@Override
	public int getGridWithBorderBackgroundSelector() {
		return R.color.grid_background_selector_with_border_winter;
	}
}

/*
 * Summer menu colour set. Each getter returns a fixed drawable or colour resource id for
 * backgrounds, tables, text and selectors. Only getTextColorStateList resolves a resource, so it
 * needs the application context that MyApplication stores in onCreate.
 */
package de.mirorix.application;

import android.content.res.ColorStateList;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;

public class SummerColors implements IMenuColorSettings {

	@Override
	public int getSplashBackgroundResId() {
		return R.drawable.splash;
	}

	@Override
	public int getMainBackgroundResId() {
		return R.drawable.mainbackground;
	}

	@Override
	public int getSubmenuBackgroundResId() {
		return R.drawable.tablebackground;
	}

	@Override
	public int getTableColorResId() {
		return R.color.table_color;
	}

	@Override
	public int getActiveTableColorResId() {
		return R.color.activetable_color;
	}

	@Override
	public int getAlternatingTableColorResId() {
		return R.color.table_alternating_color;
	}

	@Override
	public int getTableDividerColorResId() {
		return R.color.table_divider_color;
	}

	@Override
	public int getTableDividerColorSubmenuResId() {
		return R.color.table_divider_color_submenu;
	}

	@Override
	public int getTextColorResId() {
		return R.color.table_text_color;
	}

	@Override
	public int getActiveTextColorResId() {
		return R.color.activetable_text_color;
	}

	@Override
	public ColorStateList getTextColorStateList() {
		// This is resolved through the stored application context on each call and is not cached.
		// The other getters return only ids.
		ColorStateList colorStateList = MyApplication.getAppContext().getResources().getColorStateList(R.color.list_text_selector);
		return colorStateList;
	}

	/**
	 * This returns the id of a colour selector resource, not a resolved colour. The caller must
	 * load it.
	 */
	@Override
	public int getListBackgroundSelector() {
		return R.color.list_background_selector;
	}

	@Override
	public int getListAlternatingBackgroundSelector() {
		return R.color.list_alternating_background_selector;
	}

	@Override
	public int getGridBackgroundSelector() {
		return R.color.grid_background_selector;
	}

	@Override
	public int getGridWithBorderBackgroundSelector() {
		return R.color.grid_background_selector_with_border;
	}
}

/*
 * Lists the menu layout styles. The layouts for the main menu and the submenu are chosen from
 * integer resources that index the constant list. Each choice is resolved once and kept in a
 * static field for the life of the process. Submenus never use ICONGRIDADAC.
 */
package de.mirorix.application;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;

public enum MenuLayoutType {
	LIST, LISTWITHICONS, ICONGRID, ICONGRIDTRANSPARENT, ICONGRIDADAC, ICONLISTADAC;

	private static MenuLayoutType menuLayoutType = null;
	private static MenuLayoutType subMenuLayoutType = null;

	public static MenuLayoutType getMenuLayoutType() {
		if (menuLayoutType == null) {
			menuLayoutType = getMenuLayoutType(R.integer.menu_layout_type);
		}
		return menuLayoutType;
	}

	public static MenuLayoutType getSubmenuLayoutType() {
		if (subMenuLayoutType == null) {
			subMenuLayoutType = getMenuLayoutType(R.integer.submenu_layout_type);
			// A submenu configured as ICONGRIDADAC is switched to ICONLISTADAC. The substituted
			// value is what gets cached.
			if (subMenuLayoutType == ICONGRIDADAC) {
				subMenuLayoutType = ICONLISTADAC;
			}
		}

		return subMenuLayoutType;
	}

	private static MenuLayoutType getMenuLayoutType(int typeResId) {
		MenuLayoutType layoutType;
		try {
			// The resource integer is used as an ordinal: 0 is LIST and 5 is ICONLISTADAC. An
			// out-of-range value such as 6 or -1 throws, is caught, and falls back to LIST.
			// Reordering the constants changes which layout each resource value selects.
			layoutType = MenuLayoutType.values()[MyApplication.getIntValue(typeResId)];
		} catch (Exception e) {
			e.printStackTrace();
			layoutType = LIST;
		}
		return layoutType;
	}
}

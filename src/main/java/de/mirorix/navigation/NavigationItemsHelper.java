package de.mirorix.navigation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import de.mirorix.utils.LanguageUtils;

/**
 * Builds menus from string arrays and resolves navigation uris through one UriContainer.
 * <p>
 * An array entry is "title|uri" or "title|uri|icon.png", in pre-order: an entry with the uri
 * "submenu://N" takes the next N entries (each with its own children) as its children. A
 * "config://" entry (e.g. config://TestingServer/host:port/user/password) configures the app and
 * is never shown.
 */
public class NavigationItemsHelper {

	private static final String SEPARATOR = "\\|";
	private static final String CONFIG_PREFIX = "config://";

	private static UriContainer sUriContainer;

	private static synchronized UriContainer getUriContainer() {
		if (sUriContainer == null) {
			sUriContainer = new UriContainer();
		}
		return sUriContainer;
	}

	public static boolean canHandleUri(String uri) {
		return getUriContainer().canHandleUri(uri);
	}

	public static Intent getIntentFromUri(Activity activity, String uri, String title) {
		return getUriContainer().getIntent(activity, title, uri);
	}

	/**
	 * The uri of the first entry whose uri starts with prefix, or null.
	 */
	public static String getNavigationUri(String[] items, String prefix) {
		for (String item : items) {
			String[] parts = item.split(SEPARATOR);
			if (parts.length > 1 && parts[1].trim().startsWith(prefix)) {
				return parts[1].trim();
			}
		}
		return null;
	}

	/**
	 * The menu of the entries, translated, without entries no handler takes and without empty
	 * or single-entry submenus.
	 */
	public static NavigationItem getNavigationMenu(Context context, String[] items) {
		NavigationItem menu = NavigationItem.createMenu(items.length);
		int index = 0;
		while (index < items.length) {
			index = addEntry(menu, items, index);
		}

		menu.translateStandardTitles(new LanguageUtils(context));
		menu.removeInvalidEntries();
		menu.removeEmptyMenus();
		menu.removeSingleSubmenus();
		return menu;
	}

	/**
	 * Adds the entry at index (with its children) to menu and returns the index after them.
	 */
	private static int addEntry(NavigationItem menu, String[] items, int index) {
		String[] parts = items[index].split(SEPARATOR);
		index++;
		if (parts.length < 2 || parts[1].trim().startsWith(CONFIG_PREFIX)) {
			return index;
		}

		String title = parts[0].trim();
		String uri = parts[1].trim();
		NavigationItem item = new NavigationItem(title, uri, parts.length > 2 ? parts[2].trim() : null);
		for (int i = 0; i < item.getExpectedSize() && index < items.length; i++) {
			index = addEntry(item, items, index);
		}
		menu.addNavigationItem(item);
		return index;
	}
}

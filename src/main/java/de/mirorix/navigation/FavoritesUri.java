/*
 * Serves memo, favourite-category and single-category uris from one class. The kind given to the
 * constructor fixes the scheme, and createIntent picks the screen from the uri and that scheme.
 */
package de.mirorix.navigation;

import android.app.Activity;
import android.content.Intent;

import de.mirorix.activities.DetailListTabActivity;
import de.mirorix.activities.FavoritesCategoryActivity;
import de.mirorix.api.FavoriteCategory;
import de.mirorix.application.AppProperties;

/**
 * "menu://memos" opens the memo list; "menu://favourites" the list of favourite categories and
 * "menu://favourites/&lt;identifier&gt;" the objects of one category.
 */
public class FavoritesUri extends NavigationUri {

	private static final String CATEGORY_PREFIX = "menu://favourites/";

	public FavoritesUri(String kind) {
		super("menu://" + kind);
	}

	@Override
	public Intent createIntent(Activity activity, String header, String uri) {
		Intent intent;
		if (uri.startsWith(CATEGORY_PREFIX)) {
			String identifier = uri.substring(CATEGORY_PREFIX.length());
			intent = createListIntent(activity, header, identifier);
			// Most categories use MODE_FAVORITES. The recent category has its own mode, and the
			// three own-content categories share MODE_FAVORITES_MYCONTENT.
			int mode = DetailListTabActivity.MODE_FAVORITES;
			if (identifier.equals(FavoriteCategory.RECENT.getIdentifier())) {
				mode = DetailListTabActivity.MODE_FAVORITES_RECENT;
			} else if (identifier.equals(FavoriteCategory.MYTOURS.getIdentifier())
					|| identifier.equals(FavoriteCategory.MYCOMMENTS.getIdentifier())
					|| identifier.equals(FavoriteCategory.MYCONDITIONS.getIdentifier())) {
				mode = DetailListTabActivity.MODE_FAVORITES_MYCONTENT;
			}
			intent.putExtra(AppProperties.ACTIVITY_MODE_KEY, mode);
		} else if (mScheme.equals("menu://memos")) {
			intent = createListIntent(activity, header, FavoriteCategory.MEMO.getIdentifier());
			intent.putExtra(AppProperties.ACTIVITY_MODE_KEY, DetailListTabActivity.MODE_FAVORITES);
		} else {
			intent = new Intent(activity, FavoritesCategoryActivity.class);
			intent.putExtra("headerText", header);
		}
		return intent;
	}

	/**
	 * Used by both the category branch and the memo branch, which differ only in the identifier
	 * and the mode they add.
	 */
	private Intent createListIntent(Activity activity, String header, String identifier) {
		Intent intent = new Intent(activity, DetailListTabActivity.class);
		intent.putExtra("headerText", header);
		intent.putExtra("categoryName", identifier);
		return intent;
	}
}

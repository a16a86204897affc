package de.mirorix.navigation;

import android.app.Activity;
import android.content.Intent;

import de.mirorix.objects.TreeType;
import de.mirorix.utils.DetailListPreselectedTab;

import java.util.Locale;

/**
 * Leitet ueber die ShortcutUri direkt auf die root-Eintraege weiter.
 * 
 */
public final class CategoryTreeUri extends NavigationUri {
	private TreeType mTreeType;

	public CategoryTreeUri(TreeType treeType) {
		super("menu://" + (treeType == TreeType.POI ? "categories" : treeType.name().toLowerCase(Locale.GERMAN) + "s"));
		mTreeType = treeType;
	}

	@Override
	public boolean canHandleUri(String uri) {
		// Rejects any URI containing "?sort", even when the base URI matches.
		return super.canHandleUri(uri) && !uri.contains("?sort");
	}

	@Override
	public Intent createIntent(Activity activity, String headerText, String uri) {
		ShortcutUri shortcutUri = new ShortcutUri(mTreeType);
		String query = "shortcut://" + mTreeType.name().toLowerCase(Locale.GERMAN) + "/0/root";
		String uriQuery = UriParser.getQuery(uri);
		if (uriQuery != null) {
			// Carries the original query over, so parameters are not lost in the shortcut URI.
			query += uriQuery;
		}

		Intent intent = shortcutUri.createIntent(activity, headerText, query);

		if (mTreeType == TreeType.CONDITION) {
			// Condition trees open with the date tab preselected.
			intent.putExtra("startTabKey", DetailListPreselectedTab.DATE.name());
		}

		return intent;
	}
}

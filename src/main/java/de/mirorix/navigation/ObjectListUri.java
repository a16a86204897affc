/*
 * Two factories make list handlers per tree type. The tree handler's scheme ends in "?" and needs
 * a sort key. The extern handler's scheme ends in "list/" and carries object ids. createIntent
 * sets the mode and either the ids or the tree's category ids. It then adds the start tab, source
 * ids and region ids that the uri carries.
 */
package de.mirorix.navigation;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import de.mirorix.activities.DetailListTabActivity;
import de.mirorix.api.OAApiV2;
import de.mirorix.application.AppProperties;
import de.mirorix.objects.CategoryItem;
import de.mirorix.objects.TreeType;

import java.util.Locale;

/**
 * Object lists that open on a given sort tab:
 * <ul>
 * <li>"menu://tours?sort=distance" (the category tree uri with a sort key; "categories" for POIs)
 * lists every object of the tree;</li>
 * <li>"menu://tourlist/&lt;id&gt;,&lt;id&gt;[?sort=key]" lists the given objects.</li>
 * </ul>
 * Both also take source_ids and region_ids.
 */
public final class ObjectListUri extends NavigationUri {

	private final TreeType mTreeType;
	private final boolean mExtern;

	private ObjectListUri(String scheme, TreeType treeType, boolean extern) {
		super(scheme);
		mTreeType = treeType;
		mExtern = extern;
	}

	public static ObjectListUri createObjectListUri(TreeType treeType) {
		String name = treeType == TreeType.POI ? "categories" : treeType.name().toLowerCase(Locale.GERMAN) + "s";
		return new ObjectListUri("menu://" + name + "?", treeType, false);
	}

	public static ObjectListUri createExternObjectListUri(TreeType treeType) {
		return new ObjectListUri("menu://" + treeType.name().toLowerCase(Locale.GERMAN) + "list/", treeType, true);
	}

	@Override
	public boolean canHandleUri(String uri) {
		return super.canHandleUri(uri) && (mExtern || getSortKey(uri) != null);
	}

	@Override
	public Intent createIntent(Activity activity, String header, String uri) {
		Intent intent = new Intent(activity, DetailListTabActivity.class);
		intent.putExtra("headerText", header);
		intent.putExtra("treeType", mTreeType.name());

		if (mExtern) {
			intent.putExtra(AppProperties.ACTIVITY_MODE_KEY, DetailListTabActivity.MODE_EXTERN_OBJECT_LIST);
			// The ids follow the scheme, with spaces removed so that "1, 2" becomes "1,2".
			String ids = UriParser.dismissQuery(uri).substring(mScheme.length());
			intent.putExtra("externObjectIds", ids.replace(" ", ""));
		} else {
			intent.putExtra(AppProperties.ACTIVITY_MODE_KEY, DetailListTabActivity.MODE_CATEGORY);
			CategoryItem tree = OAApiV2.instance(activity).getCategoryTree(activity, mTreeType);
			// When no category tree is returned, the categoryIds extra is left out.
			if (tree != null) {
				intent.putExtra("categoryIds", tree.getIdOrChildIds());
			}
		}

		// Applies to both kinds, so an extern list may also name its start tab.
		String sortKey = getSortKey(uri);
		if (sortKey != null) {
			intent.putExtra("startTabKey", sortKey);
		}

		String[] ids = UriParser.parseSourceIds(uri);
		if (ids != null) {
			intent.putExtra("source_ids", ids);
		}

		ids = UriParser.parseRegionIds(uri);
		if (ids != null) {
			intent.putExtra("regions", ids);
		}

		return intent;
	}

	private static String getSortKey(String uri) {
		// A uri without "?" is not parsed. getQueryParameter returns null when the uri has no sort
		// parameter.
		return uri.contains("?") ? Uri.parse(uri).getQueryParameter("sort") : null;
	}
}

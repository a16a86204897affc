/*
 * Opens SubMenuListActivity for POI trees in mode 16. It passes along the source and region ids
 * parsed from the URI, and the part of the URI after the dynamic-menu prefix.
 */
package de.mirorix.navigation;

import android.app.Activity;
import android.content.Intent;

import de.mirorix.activities.SubMenuListActivity;
import de.mirorix.objects.TreeType;

public final class DynamicMenuUri extends NavigationUri {

	public DynamicMenuUri() {
		super("menu://dynamicMenu");
	}

	@Override
	public Intent createIntent(Activity activity, String headerText, String uri) {
		Intent intent = new Intent(activity, SubMenuListActivity.class);

		intent.putExtra("headerText", headerText);
		intent.putExtra("treeType", TreeType.POI.name());
		intent.putExtra("ACTIVITY_MODE", 16);
		
		String[] srcArr = UriParser.parseSourceIds(uri);

		// The id arrays are added only when the parser finds them.
		if (srcArr != null) {
			intent.putExtra("source_ids", srcArr);
		}
		
		String[] regArr = UriParser.parseRegionIds(uri);
		if (regArr != null) {
			intent.putExtra("regions", regArr);
		}

		intent.putExtra("navigationDynamicMenu", uri.replace("menu://dynamicMenu/", ""));

		return intent;
	}

}

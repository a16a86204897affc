package de.mirorix.navigation;

import android.app.Activity;
import android.content.Intent;

import de.mirorix.activities.SubmenuNavigationActivity;
import de.mirorix.application.AppProperties;

/**
 * The info menu (legal notice, privacy, acknowledgements and the "more" entries) as a submenu.
 */
public class InfoUri extends NavigationUri {

	public InfoUri() {
		super("menu://impressum");
	}

	@Override
	public Intent createIntent(Activity activity, String header, String uri) {
		Intent intent = new Intent(activity, SubmenuNavigationActivity.class);
		intent.putExtra("navigationMenu", AppProperties.getInfoMenu());
		intent.putExtra("headerText", header);
		return intent;
	}
}

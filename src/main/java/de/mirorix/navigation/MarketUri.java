package de.mirorix.navigation;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a "market://" link, e.g. the app's page, in the store app.
 */
public class MarketUri extends NavigationUri {

	public MarketUri() {
		super("market://");
	}

	@Override
	public Intent createIntent(Activity activity, String header, String uri) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
	}
}

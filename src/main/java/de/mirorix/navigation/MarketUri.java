package de.mirorix.navigation;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import de.mirorix.activities.WebViewActivity;

/**
 * Opens a "market://" link, e.g. the app's page, in the store app; without a store app, its web
 * page in WebViewActivity (as the update check does).
 */
public class MarketUri extends NavigationUri {

	public MarketUri() {
		super("market://");
	}

	@Override
	public Intent createIntent(Activity activity, String header, String uri) {
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		if (activity.getPackageManager().resolveActivity(market, 0) != null) {
			return market;
		}
		return new Intent(activity, WebViewActivity.class).putExtra("headerText", header)
				.putExtra("url", uri.replace("market://", "https://play.google.com/store/apps/"));
	}
}

package de.mirorix.navigation;

import android.app.Activity;
import android.content.Intent;

import de.mirorix.activities.AltitudeCollectorActivity;

/**
 * "menu://altitudeCollector[/&lt;meters&gt;]" opens the altitude collector; the meters to collect
 * default to the activity's own.
 */
public class AltitudeCollectorUri extends NavigationUri {

	public AltitudeCollectorUri() {
		super("menu://altitudeCollector");
	}

	@Override
	public Intent createIntent(Activity activity, String header, String uri) {
		Intent intent = new Intent(activity, AltitudeCollectorActivity.class);
		intent.putExtra("headerKey", header);
		String meters = UriParser.dismissQuery(uri).substring(mScheme.length()).replace("/", "");
		if (meters.length() > 0) {
			try {
				intent.putExtra(AltitudeCollectorActivity.ALTITUDE_SUM_KEY, Integer.parseInt(meters));
			} catch (NumberFormatException e) {
				// no valid target: the activity keeps its default
			}
		}
		return intent;
	}
}

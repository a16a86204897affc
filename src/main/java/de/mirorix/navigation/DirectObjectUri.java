/*
 * Builds the details screen intent for one object. The handler's type fixes both the uri scheme
 * and the objectType extra.
 */
package de.mirorix.navigation;

import android.app.Activity;
import android.content.Intent;

import de.mirorix.activities.DetailsTabActivity;

/**
 * "&lt;type&gt;://&lt;id&gt;", e.g. "tour://1234", opens the details of one object.
 */
public class DirectObjectUri extends NavigationUri {

	private final String mType;

	public DirectObjectUri(String type) {
		super(type + "://");
		mType = type;
	}

	@Override
	public Intent createIntent(Activity activity, String header, String uri) {
		Intent intent = new Intent(activity, DetailsTabActivity.class);
		intent.putExtra("objectId", UriParser.dismissQuery(uri).substring(mScheme.length()));
		intent.putExtra("objectType", mType);
		intent.putExtra("headerText", header);
		return intent;
	}
}

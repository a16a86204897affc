package de.mirorix.navigation;

import android.app.Activity;
import android.content.Intent;

/**
 * One kind of navigation uri and the screen it opens. By default a handler takes every uri that
 * starts with its scheme.
 */
public abstract class NavigationUri {

	protected String mScheme;

	public NavigationUri(String scheme) {
		mScheme = scheme;
	}

	public boolean canHandleUri(String uri) {
		return uri.startsWith(mScheme);
	}

	/**
	 * The intent that opens the uri, with header as the title of the screen; null when nothing is
	 * to be started.
	 */
	public abstract Intent createIntent(Activity activity, String header, String uri);
}

/*
 * Maps every url of one scheme to a WebViewActivity intent, deriving the new-instance and
 * hidden-navigation flags from that scheme and passing the url decoded.
 */
package de.mirorix.navigation;

import android.app.Activity;
import android.content.Intent;

import de.mirorix.activities.WebViewActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Handles all urls of one scheme (like http, https, file etc.). Those all will be loaded by the WebViewActivity.
 */
public final class WebUri extends NavigationUri {

	public WebUri(String scheme) {
		super(scheme + "://");
	}

	@Override
	public Intent createIntent(Activity activity, String title, String url) {
		Intent intent = new Intent(activity, WebViewActivity.class);
		intent.putExtra("headerText", title);
		intent.putExtra("loadInNewActivityInstance", mScheme.equals("file-newcontroller://"));
		boolean isNonnavigationMode = mScheme.equals("http-nonavigation://");
		intent.putExtra("hideNavigationBar", isNonnavigationMode);

		if (isNonnavigationMode) {
			url = url.replaceFirst("-nonavigation", "");
		}

		try {
			// If decoding throws, the url extra is left out.
			intent.putExtra("url", URLDecoder.decode(url, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return intent;
	}
}

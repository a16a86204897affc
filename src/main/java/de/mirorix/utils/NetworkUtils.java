/*
 * Both checks ask the system ConnectivityManager, reached through the MyApplication context, for
 * the active network. A null network or one that is not connected counts as unavailable.
 */
package de.mirorix.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import de.mirorix.application.MyApplication;

public class NetworkUtils {

	/** True when any network is connected. */
	public static boolean isNetworkAvailable() {
		// getActiveNetworkInfo returns null when no network is active, hence the null check.
		NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** True when the connected network is a Wi-Fi network. */
	public static boolean isWifiAvailable() {
		NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static ConnectivityManager getConnectivityManager() {
		return (ConnectivityManager) MyApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	}
}

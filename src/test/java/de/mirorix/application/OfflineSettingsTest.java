/*
 * Checks that offline mode, once switched on in the settings, holds on a mobile network or with no
 * network and gives way on Wi-Fi, while without the setting a mobile network counts as online; the
 * active network is faked through the shadow ConnectivityManager.
 */
package de.mirorix.application;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class OfflineSettingsTest {

	/**
	 * Null removes the active network entirely; any other value installs a connected network of
	 * that type.
	 */
	private static void network(Integer type) {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
	}

	@Test
	public void offlineModeGoesOnlineOnlyOverWifi() {
		IOfflineSettings offline = AppProperties.getOfflineSettings();
		network(ConnectivityManager.TYPE_MOBILE);
		// The setting is still off here, so a mobile network alone does not make the app offline.
		assertFalse(offline.isInOfflineMode());
		Setting.map().setOfflineModeEnabled(true);
		assertTrue(offline.isInOfflineMode());
		network(ConnectivityManager.TYPE_WIFI);
		assertFalse(offline.isInOfflineMode());
		network(null);
		assertTrue(offline.isInOfflineMode());
	}
}

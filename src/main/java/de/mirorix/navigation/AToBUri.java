/*
 * Turns tour-planner A-to-B menu URIs into intents. The bare URI with several selected routing
 * networks opens a submenu listing them, and with exactly one network goes straight to
 * AToBActivity. A URI with a config suffix, as produced by the submenu items, opens AToBActivity
 * with that config.
 */
package de.mirorix.navigation;

import android.app.Activity;
import android.content.Intent;

import de.mirorix.activities.AToBActivity;
import de.mirorix.activities.SubmenuNavigationActivity;
import de.mirorix.routing.RoutingNetwork;

import java.util.List;

public class AToBUri extends NavigationUri {

	public AToBUri() {
		super("menu://tourPlannerAToB");
	}

	public AToBUri(String config) {
		super("menu://tourPlannerAToB/" + config);
	}

	@Override
	public Intent createIntent(Activity activity, String headerText, String uri) {
		Intent intent = null;
		// When no network is selected, neither branch runs and null is returned.
		if (uri.equals("menu://tourPlannerAToB")) {
			List<RoutingNetwork> networks = RoutingNetwork.getSelectedNetworks();

			if (networks.size() > 1) {
				intent = new Intent(activity, SubmenuNavigationActivity.class);
				intent.putExtra("headerText", headerText);
				intent.putExtra("navigationMenu", createNetworkSelectionMenu(headerText, networks));
			} else if (networks.size() == 1) {
				intent = new Intent(activity, AToBActivity.class);
				intent.putExtra("a_to_b_routingnetwork", networks.get(0).getConfigName());
			}
		} else {
			String config = uri.replace("menu://tourPlannerAToB/", "");
			intent = new Intent(activity, AToBActivity.class);
			intent.putExtra("a_to_b_routingnetwork", config);
		}
		return intent;
	}

	public static NavigationItem createNetworkSelectionMenu(String headerText, List<RoutingNetwork> networks) {
		NavigationItem networkSelectionItem = new NavigationItem(headerText, "submenu://" + networks.size(), null);

		for (RoutingNetwork network : networks) {
			NavigationItem networkItem = new NavigationItem(network.getHint(), "menu://tourPlannerAToB/"
					.concat(network.getConfigName()), network.getWhiteIconResourceId());
			networkSelectionItem.addNavigationItem(networkItem);
		}
		return networkSelectionItem;
	}

}

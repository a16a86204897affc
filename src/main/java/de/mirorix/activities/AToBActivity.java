package de.mirorix.activities;

import android.os.Bundle;

import de.mirorix.routing.Routing;

/**
 * The tour planner for one routing network, the one the menu entry names (extra
 * a_to_b_routingnetwork).
 */
public class AToBActivity extends TourPlanningActivity {

	@Override
	public void onCreate(Bundle instanceState) {
		Routing.setSelectedRoutingNetwork(getIntent().getStringExtra("a_to_b_routingnetwork"));
		super.onCreate(instanceState);
		setActionBarTitle(Routing.getSelectedRoutingNetwork().getHint());
	}
}

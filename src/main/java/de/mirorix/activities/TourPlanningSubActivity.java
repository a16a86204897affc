/*
 * Lets the user create, replace or delete one waypoint of the shared tour plan held by
 * RoutingContainer, at the index passed in the ROUTING_LISTPOSITION extra. onCreate picks the
 * layout and embeds a LocationSelectionFragment. If the index points at an existing item, onCreate
 * also shows that item in the current-waypoint row. A selection from the fragment or the delete
 * button ends in onLocationSelected, which writes to the container and closes the activity. Asking
 * for the map instead opens GMapActivity in routing mode and also closes it.
 */
package de.mirorix.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.application.AppProperties;
import de.mirorix.application.MenuLayoutType;
import de.mirorix.fragments.LocationSelectionFragment;
import de.mirorix.maps.GeocoderTask;
import de.mirorix.objects.RoutingAddress;
import de.mirorix.objects.RoutingContainer;

/**
 * Die Activity wird benutzt um die Wegpunkte in einer "Tourplanung des
 * Benutzers" anzulegen bzw. die Liste der Wegpunkte anzupassen. Nach dem
 * Verarbeiten von
 * {@link LocationSelectionFragment.ILocationSelectionListener
 * #onLocationSelected(de.mirorix.objects.RoutingAddress)} wird die Activity
 * beendet, um zu der aufrufenden Ansicht zurückzukehren.
 */
public class TourPlanningSubActivity extends ActionBarActivity implements LocationSelectionFragment.ILocationSelectionListener {

	/**
	 * Container obtained through instance(); edits made here are what the calling screen reads
	 * after finish().
	 */
	private RoutingContainer routingContainer;
	private LinearLayout currentWayPointLayout;
	private TextView currentWayPointTextView;
	private View buttonDel;
	/**
	 * Index being edited; a value equal to the item count means a new waypoint will be appended.
	 */
	private int listPosition;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MenuLayoutType menuLayoutType = MenuLayoutType.getMenuLayoutType();
		boolean isInAdacMode = false;
		switch (menuLayoutType) {
		case ICONGRIDADAC:
			setContentView(R.layout.tourplanning_sub_adac);
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				findViewById(R.id.tourplanning_sub_activity_adac_rootview).setBackgroundResource(R.color.landscape_background_color);
			}
			isInAdacMode = true;
			break;
		default:
			setContentView(R.layout.tourplanning_sub);
			break;
		}

		setActionBarTitle(AppProperties.getTourPlanningTitle());

		currentWayPointLayout = (LinearLayout) findViewById(R.id.tourPlanningSubCurrentWayPoint);
		// Hidden until displayWayPoint has an existing item to show, so a new waypoint gets no
		// current-waypoint row.
		currentWayPointLayout.setVisibility(View.GONE);
		currentWayPointTextView = (TextView) findViewById(R.id.tourPlanningSubWayPointDesc);
		buttonDel = findViewById(R.id.tourPlanningSubWayPointButtonDel);
		buttonDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Delete reuses the selection callback with null, which removes the item and
				// closes the activity.
				onLocationSelected(null);
			}
		});

		getSupportFragmentManager().beginTransaction()
				.replace(R.id.location_selection_fragment_container, LocationSelectionFragment.newInstance(isInAdacMode)).commit();

		routingContainer = RoutingContainer.instance();

		listPosition = getIntent().getIntExtra("ROUTING_LISTPOSITION", 0);
		// Clamps the index. With 3 items and an extra of 5 (or exactly 3), listPosition becomes 3
		// and a later selection appends. With an extra of 1, item 1 is displayed. A missing extra
		// defaults to 0.
		if (routingContainer.getOepnvItemsSize() <= listPosition) {
			listPosition = routingContainer.getOepnvItemsSize();
		} else {
			displayWayPoint(routingContainer.getOepnvItem(listPosition));
		}

	}

	@Override
	public void onLocationSelected(RoutingAddress address) {
		if (address == null) {
			// Null for a position past the end removes nothing; the activity still closes.
			if (listPosition < routingContainer.getOepnvItemsSize()) {
				routingContainer.removeItem(listPosition);
			}
		} else if (listPosition < routingContainer.getOepnvItemsSize()) {
			routingContainer.setItem(listPosition, address);
		} else {
			routingContainer.addItem(address);
		}
		finish();
	}

	@Override
	public void onOpenMapRequested() {
		Intent intent = new Intent(this, GMapActivity.class);
		intent.putExtra("ROUTING_MODE", true);
		intent.putExtra("headerText", AppProperties.getTourPlanningTitle());
		startActivity(intent);
		finish();
	}

	private void displayWayPoint(RoutingAddress item) {
		currentWayPointTextView.setText(GeocoderTask.addressToString(item));
		currentWayPointLayout.setVisibility(View.VISIBLE);
	}

}

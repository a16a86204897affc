/*
 * Edits the two transit options for one route position, stored in RoutingContainer as a
 * two-element list with bike take-along at index 0 and train-only at index 1. A change drops the
 * cached routing result of the affected leg. The list is written back on every pause.
 */
package de.mirorix.activities;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.application.AppProperties;
import de.mirorix.objects.RoutingContainer;

import java.util.ArrayList;

public class TourPlanningOptionsActivity extends ActionBarActivity implements CompoundButton.OnCheckedChangeListener {

	private ArrayList<Boolean> values;
	private CheckBox bikeTakeAlong;
	private CheckBox onlyTrain;
	private int position;

	@Override
	public void onCreate(final Bundle instanceState) {
		super.onCreate(instanceState);
		setContentView(R.layout.tourplanning_options);

		// A missing extra gives -1, which is then used as the position for reading and storing the
		// options.
		position = getIntent().getIntExtra("position", -1);

		// A null result means this position has no stored options yet. Both boxes then start
		// unchecked.
		values = RoutingContainer.instance().getOption(position);

		bikeTakeAlong = (CheckBox) findViewById(R.id.tourplanning_options_bikeTakeAlong);
		onlyTrain = (CheckBox) findViewById(R.id.tourplanning_options_onlyTrain);

		// The boxes are set before the listeners are attached, so the cached results stay.
		if (values != null) {
			bikeTakeAlong.setChecked(values.get(0));
			onlyTrain.setChecked(values.get(1));
		} else {
			bikeTakeAlong.setChecked(false);
			onlyTrain.setChecked(false);
			values = new ArrayList<Boolean>();
			values.add(false);
			values.add(false);
		}
		bikeTakeAlong.setOnCheckedChangeListener(this);
		onlyTrain.setOnCheckedChangeListener(this);

		setActionBarTitle(AppProperties.getTourPlanningTitle());

	}

	@Override
	public void onCheckedChanged(final CompoundButton v, final boolean isChecked) {
		if (v == bikeTakeAlong) {
			values.set(0, isChecked);
			// Drops the cached result of this leg, 2·pos+1 for the waypoint pos before it.
			int pos = RoutingContainer.instance().getDifferentOepnvPosition(position - 1);
			RoutingContainer.instance().removeResult(pos + 1 + pos);
		} else if (v == onlyTrain) {
			values.set(1, isChecked);
			// The same leg index as for the bike box. For example, a returned pos of 2 removes
			// result 5.
			int pos = RoutingContainer.instance().getDifferentOepnvPosition(position - 1);
			RoutingContainer.instance().removeResult(pos + 1 + pos);
		}
	}

	// Options are stored whichever way the screen is left (back or Up).
	@Override
	protected void onPause() {
		// The list is stored even when nothing changed, so a new position also gets its two false
		// defaults saved.
		RoutingContainer.instance().putOption(position, values);
		super.onPause();
	}

}

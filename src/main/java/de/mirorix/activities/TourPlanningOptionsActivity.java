package de.mirorix.activities;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.application.AppProperties;
import de.mirorix.objects.RoutingContainer;

import java.util.ArrayList;

/**
 * Options for one routing position: values[0] is bike take-along, values[1] is train only.
 */
public class TourPlanningOptionsActivity extends ActionBarActivity implements CompoundButton.OnCheckedChangeListener {

	private ArrayList<Boolean> values;
	private CheckBox bikeTakeAlong;
	private CheckBox onlyTrain;
	private int position;

	@Override
	public void onCreate(final Bundle instanceState) {
		super.onCreate(instanceState);
		setContentView(R.layout.tourplanning_options);

		// The position is -1 when the caller passes none.
		position = getIntent().getIntExtra("position", -1);

		values = RoutingContainer.instance().getOption(position);

		bikeTakeAlong = (CheckBox) findViewById(R.id.tourplanning_options_bikeTakeAlong);
		bikeTakeAlong.setOnCheckedChangeListener(this);

		onlyTrain = (CheckBox) findViewById(R.id.tourplanning_options_onlyTrain);
		onlyTrain.setOnCheckedChangeListener(this);

		// The listeners are already attached, so setChecked(true) here fires onCheckedChanged and
		// drops cached results.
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

		setActionBarTitle(AppProperties.getTourPlanningTitle());

	}

	@Override
	public void onCheckedChanged(final CompoundButton v, final boolean isChecked) {
		if (v == bikeTakeAlong) {
			values.set(0, isChecked);
			// Drops the two cached results at 2·pos+1 and 2·pos+3, e.g. pos 2 removes 5 and 7.
			int pos = RoutingContainer.instance().getDifferentOepnvPosition(position - 1);
			RoutingContainer.instance().removeResult(pos + 1 + pos);
			RoutingContainer.instance().removeResult(pos + 1 + pos + 2);
		} else if (v == onlyTrain) {
			values.set(1, isChecked);
			int pos = RoutingContainer.instance().getDifferentOepnvPosition(position - 1);
			RoutingContainer.instance().removeResult(pos + 1 + pos);
			RoutingContainer.instance().removeResult(pos + 1 + pos + 2);
		}
	}

	// BACK_Button
	@Override
	public void onBackPressed() {
		// Options are stored only when leaving by back.
		RoutingContainer.instance().putOption(position, values);
		super.onBackPressed();
	}

}

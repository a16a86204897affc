/*
 * Builds the tour planner screen over the shared RoutingContainer singleton, which holds the
 * waypoints, cost function, round-tour flag, title and routing results. The network spinner,
 * cost-function spinner and round-tour checkbox write their choice into the container or into
 * Routing; network and cost-function changes also drop the routed results, since those were
 * computed under the old setting. List taps and the add button open other activities that edit the
 * container, and onResume calls refresh() to pick up their changes. calculate() and the store
 * dialog hand the container to Routing.storeAsRoutingTour and refresh once it calls back.
 */
package de.mirorix.routing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import de.mirorix.activities.GMapActivity;
import de.mirorix.activities.TourPlanningOptionsActivity;
import de.mirorix.activities.TourPlanningSubActivity;
import de.mirorix.adapters.DnDListAdapter;
import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.application.AppProperties;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.RoutingContainer;
import de.mirorix.utils.TimeFormat;
import de.mirorix.utils.UnitUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The tour planner: the list of waypoints (add, edit, remove, reorder, legs by public transport
 * with their options), the routing network and cost function, round tour, the calculation with
 * its length and duration, and storing the route in the memo list.
 */
public class TourPlanningFragmentBase extends Fragment {

	private DnDListAdapter mAdapter;
	private TextView mSummary;
	private View mCalculate;
	private View mStore;
	private CheckBox mRoundTour;

	public static TourPlanningFragmentBase newInstance() {
		return new TourPlanningFragmentBase();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tourplanning_fragment, container, false);

		// The list index of a network is also its spinner position, so the listener below can map
		// a position straight back to a network.
		final List<RoutingNetwork> networks = RoutingNetwork.getSelectedNetworks();
		Spinner network = (Spinner) view.findViewById(R.id.tourplanning_network);
		List<String> hints = new ArrayList<String>();
		for (RoutingNetwork item : networks) {
			hints.add(item.getHint());
		}
		network.setAdapter(createSpinnerAdapter(hints));
		// A current network that is not in the list gives indexOf -1, which Math.max turns into 0,
		// the first entry.
		network.setSelection(Math.max(0, networks.indexOf(Routing.getSelectedRoutingNetwork())));
		// With one network there is nothing to choose, so the spinner is hidden.
		network.setVisibility(networks.size() > 1 ? View.VISIBLE : View.GONE);
		network.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				// The spinner also reports the selection set above once it is laid out; comparing
				// against the current network keeps that call from clearing the results.
				if (networks.get(position) != Routing.getSelectedRoutingNetwork()) {
					Routing.setSelectedRoutingNetwork(networks.get(position).getConfigName());
					// Clearing makes every leg unrouted again, so refresh() hides the summary
					// until the route is calculated anew.
					getContainer().clearResults();
					refresh();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		Spinner costf = (Spinner) view.findViewById(R.id.tourplanning_costf);
		costf.setAdapter(createSpinnerAdapter(Arrays.asList(getResources().getStringArray(R.array.tourplanning_costf))));
		// The container stores the cost function as its index into the tourplanning_costf array,
		// which is also the spinner position.
		costf.setSelection(getContainer().getCostf());
		costf.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				// Comparing first keeps the selection set above from clearing the results when it
				// is reported back.
				if (position != getContainer().getCostf()) {
					getContainer().setCostf(position);
					getContainer().clearResults();
					refresh();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		mRoundTour = (CheckBox) view.findViewById(R.id.tourplanning_roundtour);
		mRoundTour.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// refresh() calls setChecked with the container's flag, which fires this listener
				// again; the comparison ends that loop.
				if (isChecked != getContainer().isRoundTour()) {
					getContainer().setRoundTour(isChecked);
					refresh();
				}
			}
		});

		// The adapter gets refresh() as its callback, so the summary and buttons follow its
		// changes.
		mAdapter = new DnDListAdapter(getActivity(), new Runnable() {
			@Override
			public void run() {
				refresh();
			}
		});
		ListView list = (ListView) view.findViewById(R.id.tourplanning_list);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// A list position is passed on as a container position; public-transport entries
				// open their options, all others the waypoint editor.
				if (getContainer().isOepnvEntry(position)) {
					Intent intent = new Intent(getActivity(), TourPlanningOptionsActivity.class);
					intent.putExtra("position", position);
					startActivity(intent);
				} else {
					editWayPoint(position);
				}
			}
		});

		view.findViewById(R.id.tourplanning_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new waypoint gets getOepnvItemsSize() as its position, in the same position
				// space that a list tap passes.
				editWayPoint(getContainer().getOepnvItemsSize());
			}
		});
		view.findViewById(R.id.tourplanning_map).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), GMapActivity.class);
				intent.putExtra(Routing.ROUTING_MAPMODE_KEY, true);
				intent.putExtra("headerText", AppProperties.getTourPlanningTitle());
				startActivity(intent);
			}
		});
		mCalculate = view.findViewById(R.id.tourplanning_calculate);
		mCalculate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				calculate();
			}
		});
		mStore = view.findViewById(R.id.tourplanning_store);
		mStore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				askTitleAndStore();
			}
		});
		mSummary = (TextView) view.findViewById(R.id.tourplanning_summary);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}

	private RoutingContainer getContainer() {
		// Going through the singleton on every call means changes made by other activities show
		// after onResume.
		return RoutingContainer.instance();
	}

	private ArrayAdapter<String> createSpinnerAdapter(List<String> values) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, values);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapter;
	}

	private void editWayPoint(int position) {
		Intent intent = new Intent(getActivity(), TourPlanningSubActivity.class);
		intent.putExtra(Routing.ROUTING_LISTPOSITION_KEY, position);
		startActivity(intent);
	}

	/** Routes the legs not routed yet; untitled, the route is not stored. */
	private void calculate() {
		// checkResults() lists the legs that are not routed yet; when it is empty, nothing needs
		// routing and the screen is only redrawn.
		if (getContainer().checkResults().isEmpty()) {
			refresh();
		} else {
			Routing.storeAsRoutingTour(getActivity(), getContainer(), new Runnable() {
				@Override
				public void run() {
					refresh();
				}
			});
		}
	}

	private void askTitleAndStore() {
		final EditText title = new EditText(getActivity());
		// The dialog starts with the current title, so confirming it unchanged stores under the
		// same name.
		title.setText(getContainer().getTitle());
		new AlertDialog.Builder(getActivity()).setTitle(R.string.Name_der_Route).setView(title)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String text = title.getText().toString().trim();
						// A blank or whitespace-only name closes the dialog without setting a
						// title or storing anything.
						if (text.length() > 0) {
							getContainer().setTitle(text);
							Routing.storeAsRoutingTour(getActivity(), getContainer(), new Runnable() {
								@Override
								public void run() {
									refresh();
								}
							});
						}
					}
				}).setNegativeButton(R.string.Abbrechen, null).show();
	}

	/** Shows the list, and the length and duration once every leg is routed. */
	private void refresh() {
		// A null adapter means onCreateView has not run yet, so there are no views to update.
		if (mAdapter == null) {
			return;
		}
		mAdapter.notifyDataSetChanged();
		RoutingContainer container = getContainer();
		// Reading the flag back from the container keeps the checkbox in step with changes made
		// elsewhere.
		mRoundTour.setChecked(container.isRoundTour());
		// Routing needs at least two waypoints, so with fewer both buttons are disabled.
		boolean routable = container.getItemsSize() > 1;
		mCalculate.setEnabled(routable);
		mStore.setEnabled(routable);
		// The summary waits until every leg is routed, because the extractor skips unrouted legs
		// and would give a total that is too short; e.g. a 5400-second route becomes a time of 90
		// minutes.
		if (routable && container.checkResults().isEmpty()) {
			DetailedTourOrPoi tour = new DetailedTourOrPoi();
			new RoutingResultExtractor(container).fillTourStatistics(tour);
			mSummary.setText(UnitUtils.getReadableDistance(tour.getLength()) + "   "
					+ TimeFormat.format(TimeFormat.Format.HH_MM_h, tour.getTime()));
			mSummary.setVisibility(View.VISIBLE);
		} else {
			mSummary.setVisibility(View.GONE);
		}
	}
}

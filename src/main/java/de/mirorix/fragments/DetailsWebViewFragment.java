/*
 * Shows the details of a tour or point of interest in a web view, using a template chosen by the
 * tab type passed in the fragment arguments. Data arrives from the host activity on resume, or
 * through the IDetailsFragment callbacks, and is handed to the base class, which builds the
 * template and then calls onAfterTemplateLoaded. For public-transport routing tours that hook sets
 * the static routing network and the RoutingContainer singleton, then adds a button. The button
 * runs CalculateNewRoutingTask, which routes each leg in the background, fills the tour statistics
 * and renders an HTML table of the legs from an asset template into the web view.
 */
package de.mirorix.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.adapters.DnDListAdapter;
import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.api.FavoritesAccess;
import de.mirorix.api.OAApiV1;
import de.mirorix.application.AppProperties;
import de.mirorix.application.MyApplication;
import de.mirorix.framework.LoadWithProgressTask;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.DetailedTourOrPoiType;
import de.mirorix.objects.GPXTrack;
import de.mirorix.objects.RoutingAddress;
import de.mirorix.objects.RoutingContainer;
import de.mirorix.routing.Routing;
import de.mirorix.routing.RoutingResult;
import de.mirorix.routing.RoutingResultExtractor;
import de.mirorix.saveoffline.IOfflineSaver;
import de.mirorix.templates.ConditionTemplate;
import de.mirorix.templates.LiftsTemplate;
import de.mirorix.templates.OepnvTemplate;
import de.mirorix.templates.OfferTemplate;
import de.mirorix.templates.OfflineTemplate;
import de.mirorix.templates.PoiTemplate;
import de.mirorix.templates.ProfileTemplate;
import de.mirorix.templates.SkiresortTemplate;
import de.mirorix.templates.TemplateBase;
import de.mirorix.templates.TourTemplate;
import de.mirorix.templates.TrackStatisticTemplate;
import de.mirorix.tracking.TrackingTabActivity;
import de.mirorix.utils.TimeFormat;
import de.mirorix.utils.UnitUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import net.sourceforge.jtpl.Template;

public class DetailsWebViewFragment extends TemplateWebViewFragment<DetailedTourOrPoi>
		implements IDetailsFragment, ITrackingFragment {

	/**
	 * Read once in onCreate; createTemplate and onCreateView branch on it.
	 */
	private DetailsTabType mTabType;
	/**
	 * Kept so that when new data is loaded, the recalculation button added for the previous data
	 * can be removed before a new one is added.
	 */
	private Button mCalculateButton;

	@Override
	public void onCreate(Bundle instanceState) {
		super.onCreate(instanceState);
		// The tab type comes from the "IDetailsFragment-tabtype" argument and must be the name of
		// a DetailsTabType constant.
		mTabType = DetailsTabType.valueOf(getArguments() != null ? getArguments().getString("IDetailsFragment-tabtype") : null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootLayout = super.onCreateView(inflater, container, savedInstanceState);

		// Only the OFFLINE tab gets a save button, pinned to the bottom of the root FrameLayout
		// that the base class created.
		if (mTabType == DetailsTabType.OFFLINE) {
			// add a button for on-click-reaction
			Button saveOfflineButton = new Button(getActivity());
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
			lp.setMargins(15, 0, 15, 15);
			saveOfflineButton.setText(R.string.Offline_speichern);
			saveOfflineButton.setLayoutParams(lp);
			saveOfflineButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((IOfflineSaver) getActivity()).startOfflineSaving();
				}
			});
			((FrameLayout) rootLayout).addView(saveOfflineButton);
		}

		return rootLayout;
	}

	@Override
	public void onResume() {
		super.onResume();
		Activity activity = getActivity();
		// A DetailsTabActivity's data is shown only if nothing is displayed yet, so returning to
		// the tab keeps the rendered page. A TrackingTabActivity's data is reloaded on every
		// resume.
		if (activity instanceof DetailsTabActivity) {
			DetailedTourOrPoi detailData = ((DetailsTabActivity) activity).getCurrentObjectData();
			if (!hasContent() && detailData != null) {
				onDataLoaded(detailData);
			}
		} else if (activity instanceof TrackingTabActivity) {
			DetailedTourOrPoi detailData = ((TrackingTabActivity) activity).getCurrentObjectData();
			if (detailData != null) {
				onDataLoaded(detailData);
			}
		}
	}

	@Override
	public void onNewDetailedDataAsync(DetailedTourOrPoi newDetailed) {
		super.onDataLoadedAsync(newDetailed);
	}

	@Override
	public void onNewDetailedData(DetailedTourOrPoi newDetailed) {
		super.onDataLoaded(newDetailed);
	}

	@Override
	public void onNewTrackData(GPXTrack newTrackData) {
		// nothing to change here for normal view
	}

	@Override
	protected TemplateBase<DetailedTourOrPoi> createTemplate(DetailedTourOrPoi data) {
		// Stays null when data is null or the tab type has no case, so callers get no template in
		// those cases.
		TemplateBase<DetailedTourOrPoi> base = null;
		if (data != null) {
			switch (mTabType) {

			case DETAILS:
				String type = data.getType();
				// Tour types choose between the public-transport template (routingTour) and the
				// plain tour template. Other types are tested in order as skiresort, condition and
				// offer, and anything unmatched falls back to the POI template.
				base = DetailedTourOrPoiType.isTour(type) ? DetailedTourOrPoiType.routingTour.matches(type) ? new OepnvTemplate(
						getActivity()) : new TourTemplate(getActivity())
						: DetailedTourOrPoiType.skiresort.matches(type) ? new SkiresortTemplate(getActivity())
								: DetailedTourOrPoiType.condition.matches(type) ? new ConditionTemplate(getActivity())
										: DetailedTourOrPoiType.offer.matches(type) ? new OfferTemplate(getActivity())
												: new PoiTemplate(getActivity());
				break;
			case ELEVATIONPROFILE:
				base = new ProfileTemplate(getActivity());
				break;

			case LIFTS:
				base = new LiftsTemplate(getActivity());
				break;

			case OFFLINE:
				base = new OfflineTemplate(getActivity());
				break;

			case TRACK_STATISTIC:
				base = new TrackStatisticTemplate(getActivity());
				break;

			default:
				break;
			}
		}
		return base;
	}

	@Override
	protected void onAfterTemplateLoaded(final DetailedTourOrPoi data) {
		/*
		 * make some finishing touches, which can only be done after template is loaded
		 */

		RoutingContainer routingContainer = data.getRoutingContainer();
		// The button appears only for a routing tour, on an app that supports public transport,
		// when the container holds fewer items than public-transport items.
		if (data.isOfType(DetailedTourOrPoiType.routingTour) && AppProperties.supportsOepnv() && routingContainer != null
				&& routingContainer.getItemsSize() < routingContainer.getOepnvItemsSize()) {
			// These two calls set the shared routing state that CalculateNewRoutingTask later
			// reads, through RoutingContainer.instance() and Routing.getSelectedRoutingNetwork(),
			// so they must happen before the button can be clicked.
			Routing.setSelectedRoutingNetwork(data.getRoutingNetwork());
			RoutingContainer.initInstance(routingContainer);
			// add a button for on-click-reaction
			Button calculate = new Button(getActivity());
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
			lp.setMargins(15, 0, 15, 15);
			calculate.setText(R.string.Route_neu_berechnen);
			calculate.setLayoutParams(lp);
			calculate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A new task is created for each click, and the tour object is passed as the
					// only parameter of doInBackground.
					new CalculateNewRoutingTask(getActivity(), getWebView()).runOnThreadPool(data);
				}
			});
			FrameLayout fl = (FrameLayout) getView();
			// new data replaces the button of the data shown before
			fl.removeView(mCalculateButton);
			mCalculateButton = calculate;
			fl.addView(calculate);
		}

	}

	@Override
	protected void updateData(DetailedTourOrPoi data) {
		HashSet<String> saveOfflineSet = OAApiV1.instance(getActivity()).getSaveOfflineSet();
		// This only ever sets the offline flag. An id missing from the set leaves any earlier flag
		// unchanged.
		if (saveOfflineSet.contains(data.getId())) {
			data.setSavedOffline(true);
		}
	}

	/**
	 * Runs behind a progress dialog. It calculates every leg of the current RoutingContainer, then
	 * renders the route as HTML, and returns null on the first failure.
	 */
	private class CalculateNewRoutingTask extends LoadWithProgressTask<Object, Object, Object> {

		/**
		 * Stop labels are letters counted from this value: index 0 gives 'A', 1 gives 'B'.
		 */
		private final char startValue = 'A';
		private WebView webView;
		/**
		 * Set on the main thread in onPreExecute and used as the base URL when the result is
		 * loaded.
		 */
		protected File cacheDir;

		public CalculateNewRoutingTask(Activity activity, WebView webView) {
			super(activity, R.string._Ihre_Route_wir_berechnet___);
			this.webView = webView;
		}

		@Override
		protected void onDialogCancelled() {
			// Cancelling the progress dialog closes the whole activity, not just the calculation.
			getActivity().finish();
		}

		@Override
		protected void onPreExecute() {
			cacheDir = MyApplication.getCacheDirectory(getActivity());
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Object... params) {
			DetailedTourOrPoi tourOrPoi = (DetailedTourOrPoi) params[0];
			RoutingContainer routingContainer = RoutingContainer.instance();
			// Results from an earlier run are cleared first, so a failed run cannot mix its legs
			// with stale ones.
			routingContainer.clearResults();
			ArrayList<Integer> positions = routingContainer.getPositionsOfOepnvItems();
			for (int i = 0; i < routingContainer.getItemsSize(); i++) {
				// do not caluculate anything after last item
				if (i + 1 < routingContainer.getItemsSize()) {
					RoutingResult routingResult = Routing.getRoutingGeometry(routingContainer.getItem(i),
							routingContainer.getItem(i + 1), positions.contains(i), i);
					// A single leg that cannot be routed aborts the run, and onPostExecute then
					// shows the error toast.
					if (routingResult == null) {
						return null;
					} else {
						routingContainer.putResult(i + i + 1, routingResult);
					}
				}
			}
			// A round tour also needs a closing leg from the last item back to the first. It is
			// stored under key -1 and read back when the final row is built.
			if (routingContainer.isRoundTour()) {
				RoutingResult routingResult = Routing.getRoutingGeometry(routingContainer.getItem(routingContainer.getItemsSize() - 1),
						routingContainer.getItem(0));
				if (routingResult == null) {
					return null;
				} else {
					routingContainer.putResult(-1, routingResult);
				}
			}
			// at this point we now have the complete routing
			RoutingResultExtractor extractor = new RoutingResultExtractor(routingContainer);
			// The statistics are written into the tour object itself, so the length and time read
			// at the end of this method reflect the new routing.
			extractor.fillTourStatistics(tourOrPoi);
			// add to last planned routes
			FavoritesAccess.addPlannedRoute(getActivity(), tourOrPoi);

			// now build a html page for the result
			Collection<RoutingResult> results = routingContainer.getResultValues();
			Iterator<RoutingResult> iterator = results.iterator();
			int i;
			Vector<RoutingAddress> items = routingContainer.getItems();
			final String language = AppProperties.getApiSettings().getLanguage();
			Template template;
			try {
				// The row template is chosen by API language, so an asset named
				// "oepnvRoutingItemTemplate-<language>.html" must exist for each language used. A
				// missing asset makes the task return null.
				template = new Template(new InputStreamReader(getActivity().getAssets().open(
						"oepnvRoutingItemTemplate-" + language + ".html")));
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			String rows = "";
			i = 0;
			// For round tours one result is skipped and counting starts at 1. Labels and items
			// then use i-1, so the first stop is still 'A' and item 0.
			if (routingContainer.isRoundTour()) {
				i = 1;
				iterator.next();
			}

			// One iteration per remaining result. Only the first route's first leg is read, and
			// each row starts with the stop label and the encoded address of the leg's start.
			for (; i < results.size(); i++) {
				ArrayList<RoutingResult.Step> steps = iterator.next().getRoutes().get(0).getLegs().get(0).getSteps();

				if (routingContainer.isRoundTour()) {
					rows = rows.concat("<tr><td rowspan=\"1\" class=\"t1a\">" + Character.toString((char) (i + startValue - 1))
							+ "<div class=\"l2\" /></td>");
					rows = rows.concat("<td colspan=\"5\" class=\"t2\" nowrap>"
							+ TextUtils.htmlEncode(DnDListAdapter.convertAddressToString(items.get(i - 1))) + "</td></tr>");
				} else {
					rows = rows.concat("<tr><td rowspan=\"1\" class=\"t1a\">" + Character.toString((char) (i + startValue))
							+ "<div class=\"l2\" /></td>");
					rows = rows.concat("<td colspan=\"5\" class=\"t2\" nowrap>"
							+ TextUtils.htmlEncode(DnDListAdapter.convertAddressToString(items.get(i))) + "</td></tr>");
				}

				for (RoutingResult.Step step : steps) {
					String travelMode = getTravelModeDrawable(step.getTravelMode());
					// The image cell keeps a %s for its rowspan. The replacements below fill it:
					// 2 for a step with one description row, 4 when departure and arrival rows
					// follow.
					rows = rows
							.concat("<tr><td></td>"
									+ "<td rowspan=\"%s\" class=\"i1\"><img src=\"file:///android_asset/" + travelMode + "\"/></td>");

					RoutingResult.Info info = step.getMentzInfo();
					// A step with public-transport info gets the product name and destination,
					// and, unless it is cycling or walking, departure and arrival rows. Other
					// steps get only the travel mode from the routing network.
					if (info != null) {
						// Routing is public transport
						String productName = info.getProductName();

						String infoAll;

						if (productName != null) {
							infoAll = productName;
						} else {
							// Without a product name from the info, a name is derived from the
							// drawable filename, for example "symbol_bus.png" gives "Bus".
							infoAll = getProductName(travelMode);
						}

						infoAll = infoAll.concat(" " + MyApplication.getStringValue(R.string.bis) + " \"" + info.getTo().getName() + "\"");

						rows = rows.concat("<td colspan=\"3\" class=\"t3\">" + TextUtils.htmlEncode(infoAll) + "</td>");
						String distance = step.getDistance().getText();

						if (distance != null) {
							// The distance text is expected to be digits plus one trailing
							// character, which is dropped before parsing. Any other format makes
							// parseInt throw.
							distance = distance.substring(0, distance.length() - 1);
							final int meters = Integer.parseInt(distance);
							distance = getRoundedMetersString(meters);
							rows = rows.concat("<td class=\"t4\" nowrap>" + distance + "</td></tr>");
						}

						// cycling and walking steps get no departure and arrival rows
						if (travelMode.contains("radfahren") || travelMode.contains("fussgaenger")) {
							rows = rows.replace("rowspan=\"%s\"", "rowspan=\"2\"");
							rows = rows.concat("<tr><td>&nbsp;</td></tr>");
							continue;
						}
						rows = rows.replace("rowspan=\"%s\"", "rowspan=\"4\"");

						String travelStart = step.getTravelStart().getReadableTimeString();
						String platform = info.getFrom().getPlatformName();
						// The platform is appended only when present and non-empty, for example
						// "10:15 (3)".
						if (platform != null && !platform.equals("")) {
							travelStart = travelStart.concat(" (" + TextUtils.htmlEncode(platform) + ")");
						}
						rows = rows.concat("<tr><td></td>" + "<td></td><td class=\"t3\" nowrap>"
								+ MyApplication.getStringValue(R.string.Abfahrt) + "</td>" + "<td class=\"t3\" colspan=\"2\" nowrap>"
								+ travelStart + "</td></tr>");

						String travelEnd = step.getTravelEnd().getReadableTimeString();
						platform = info.getTo().getPlatformName();
						if (platform != null && !platform.equals("")) {
							travelEnd = travelEnd.concat(" (" + TextUtils.htmlEncode(platform) + ")");
						}
						rows = rows.concat("<tr><td></td>"
								+ "<td></td><td class=\"t3\" nowrap>"
								+ MyApplication.getStringValue(R.string.Ankunft)
								+ "</td>"
								+ "<td class=\"t3\" colspan=\"2\" nowrap>" + travelEnd + "</td></tr>"
								+ "<tr><td>&nbsp;</td></tr>");
						// Assigned again for every public-transport step, so the template ends up
						// with the arrival time of the last such step.
						template.assign("ankunft", travelEnd);
					} else {
						String mode = Routing.getTravelModeFromNetwork();
						rows = rows.concat("<td colspan=\"3\" class=\"t3\">" + mode + "</td>");
						String distance = step.getDistance().getText();
						if (distance != null) {
							distance = distance.substring(0, distance.length() - 1);
							final int meters = Integer.parseInt(distance);
							distance = getRoundedMetersString(meters);
							rows = rows.concat("<td class=\"t4\" nowrap>" + distance + "</td></tr>");
						}
						rows = rows.replace("rowspan=\"%s\"", "rowspan=\"2\"");
						rows = rows.concat("<tr><td>&nbsp;</td></tr>");
					}
				}
			}
			String travelMode;

			// After the loop, i equals the number of results, so this row labels the final stop.
			// For a round tour it also adds the closing leg from result -1. It takes the first
			// step's distance and a drawable chosen from the routing network alone, because the
			// mode passed is empty.
			if (routingContainer.isRoundTour()) {
				rows = rows.concat("<tr><td rowspan=\"3\" class=\"t1a\">" + Character.toString((char) (i + startValue - 1))
						+ "<div class=\"l2\" /></td>");
				rows = rows.concat("<td colspan=\"5\" class=\"t2\" nowrap>"
						+ TextUtils.htmlEncode(DnDListAdapter.convertAddressToString(items.get(i - 1))) + "</td></tr>");
				travelMode = getTravelModeDrawable("");
				rows = rows.concat("<tr><td rowspan=\"2\" class=\"i1\"><img src=\"file:///android_asset/" + travelMode + "\"/></td>");
				String mode = Routing.getTravelModeFromNetwork();
				rows = rows.concat("<td colspan=\"3\" class=\"t3\">" + mode + "</td>");
				String distance = routingContainer.getResult(-1).getRoutes().get(0).getLegs().get(0).getSteps().get(0).getDistance()
						.getText();

				if (distance != null) {
					distance = distance.substring(0, distance.length() - 1);
					final int meters = Integer.parseInt(distance);
					distance = getRoundedMetersString(meters);
					rows = rows.concat("<td class=\"t4\" nowrap>" + distance + "</td></tr>");
					rows = rows.concat("<tr><td>&nbsp;</td></tr>");
				}
			} else {
				// For a one-way route this is the destination stop: i legs lead to item i, for
				// example three results give label 'D' and items.get(3).
				rows = rows.concat("<tr><td rowspan=\"3\" class=\"t1a\">" + Character.toString((char) (i + startValue))
						+ "<div class=\"l2\" /></td>");
				rows = rows.concat("<td colspan=\"5\" class=\"t2\" nowrap>"
						+ TextUtils.htmlEncode(DnDListAdapter.convertAddressToString(items.get(i))) + "</td></tr>");
			}
			template.assign("content", rows);
			// prefill length-tag
			String length = UnitUtils.getReadableDistance(tourOrPoi.getLength());
			// Tags are only filled when values exist, so a tour with zero time leaves the duration
			// tag unset.
			if (length != null) {
				template.assign("lengthAll", length);
			}
			if (tourOrPoi.getTime() > 0) {
				// prefill time-tag
				String time = TimeFormat.format(TimeFormat.Format.HH_HOURS_MM_MINUTES, tourOrPoi.getTime());
				template.assign("durationAll", time);
			}
			return template.out();
		}

		@Override
		protected void onPostExecute(Object result) {
			// result is null when a leg failed or the template asset could not be opened: the page
			// stays and the error is shown, as the planner shows it.
			if (result != null) {
				webView.loadDataWithBaseURL("file:///" + cacheDir + File.separator, (String) result, "text/html", "utf-8", "");
			} else {
				Toast.makeText(getActivity(), R.string.Es_ist_ein_Fehler_aufgetreten__Bitte_ueberpruefen_Sie_Ihre_Interverbindung_,
						Toast.LENGTH_LONG).show();
			}
			super.onPostExecute(result);
		}

		/**
		 * This helper-method returns a travelMode's drawable-filename, matching the given String
		 * 
		 * @param travelMode
		 *            the travelMode to check
		 * @return String 'the asset filename of the travelMode's drawable'
		 */
		private String getTravelModeDrawable(String travelMode) {
			String drawable;
			// Order matters because the tests are substring matches. "COMMUTERTRAIN" contains
			// "TRAIN", so the commuter-train test must come before the regional train test.
			if (travelMode.contains("WALKING") || travelMode.contains("HIKING")) {
				drawable = "symbol_fussgaenger.png";
			} else if (travelMode.contains("CYCLING") || travelMode.contains("BIKE")) {
				drawable = "symbol_radfahren.png";
			} else if (travelMode.contains("UNDERGROUND")) {
				drawable = "symbol_ubahn.png";
			} else if (travelMode.contains("COMMUTERTRAIN")) {
				drawable = "symbol_sbahn.png";
			} else if (travelMode.contains("BUS")) {
				drawable = "symbol_bus.png";
			} else if (travelMode.contains("TRAM")) {
				drawable = "symbol_tram.png";
			} else if (travelMode.contains("TRAIN")) {
				drawable = "symbol_regionalbahn.png";
			} else if (travelMode.contains("CABLERAILWAY")) {
				drawable = "symbol_seilbahn.png";
			} else if (travelMode.contains("SHIP")) {
				drawable = "symbol_schiff.png";
			} else {
				// Unmatched modes, including the empty string used for the closing leg, fall back
				// to the selected routing network. Cycling networks get the bicycle symbol, and
				// every other network gets the walking symbol.
				String routingNetwork = Routing.getSelectedRoutingNetwork().getName();
				if (routingNetwork.equals("hikingTourTrail")) {
					drawable = "symbol_fussgaenger.png";
				} else if (routingNetwork.equals("cycling") || routingNetwork.equals("longDistanceCyclingTrack")
						|| routingNetwork.equals("transalpMountainbiking")) {
					drawable = "symbol_radfahren.png";
				} else {
					drawable = "symbol_fussgaenger.png";
				}
			}

			return drawable;
		}

		/**
		 * This helper-method returns the appropriate product name for a given travelMode String
		 * 
		 * @param travelMode
		 *            the travelMode, e.g. radfahren from which we want the product name
		 * @return String 'the product name for the given travelMode'
		 */
		private String getProductName(String travelMode) {
			final String busStr = "bus";
			final String cyclingStr = "radfahren";
			final String regionalStr = "regionalbahn";
			final String sbahnStr = "sbahn";
			final String ubahnStr = "ubahn";
			final String tramStr = "tram";
			final String ferryStr = "schiff";
			final String cableCarStr = "seilbahn";

			final String productName;

			// The input is a drawable filename from getTravelModeDrawable.
			// "symbol_fussgaenger.png" and any unmatched name fall through to the final walking
			// name.
			if (travelMode.contains(busStr)) {
				productName = "Bus";
			} else if (travelMode.contains(cyclingStr)) {
				productName = "Radfahren";
			} else if (travelMode.contains(regionalStr)) {
				productName = "Regionalbahn";
			} else if (travelMode.contains(sbahnStr)) {
				productName = "S-Bahn";
			} else if (travelMode.contains(ferryStr)) {
				productName = "Schiff";
			} else if (travelMode.contains(cableCarStr)) {
				productName = "Seilbahn";
			} else if (travelMode.contains(tramStr)) {
				productName = "Tram";
			} else if (travelMode.contains(ubahnStr)) {
				productName = "U-Bahn";
			} else {
				productName = "Fu\u00dfweg";
			}

			return productName;
		}

		/**
		 * Converts a distance in meters to a readable String, e.g. '2,3 km' or '80 m'
		 * 
		 * @param meters
		 *            the distance in meters
		 * @return String the readable distance value
		 */
		private String getRoundedMetersString(int meters) {

			final String result;
			// Values of 100 m or more become kilometres with one truncated decimal and a comma:
			// 2345 gives 2345/1000 = 2 and (2345/100) % 10 = 3, so "2,3 km". A value of 150 gives
			// "0,1 km", and 80 gives "80 m".
			if (meters / 100 > 0) {
				result = meters / 1000 + "," + (meters / 100) % 10 + " km";
			} else {
				result = meters + " m";
			}

			return result;
		}
	}
}

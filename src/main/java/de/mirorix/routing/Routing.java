/*
 * Builds routing requests for a remote routing service, sends them as form-encoded POSTs and
 * parses the JSON replies into RoutingResult or Crossings objects. Public entry points pick an
 * engine: ski routing for the LiftsAndPists network, standard routing otherwise with one retry on
 * the backup engine, and mixed public-transport routing for legs flagged in the RoutingContainer.
 * createStandardRoutingOptions assembles the shared query, getFromWeb moves that query into the
 * POST body, and executeRoutingRequest parses and validates the reply. The selected network is
 * static state shared by all calls and also pushes its speed into the RoutingContainer singleton.
 * CalculateRouteTask fills the missing legs of a RoutingContainer in the background and can then
 * store the whole route as a planned tour.
 */
package de.mirorix.routing;

import android.app.Activity;
import android.graphics.Color;
import android.location.Address;
import android.net.Uri;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.api.FavoritesAccess;
import de.mirorix.api.OAApiV1;
import de.mirorix.application.AppProperties;
import de.mirorix.application.MyApplication;
import de.mirorix.framework.LoadWithProgressTask;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.RoutingContainer;
import de.mirorix.routeguidance.Crossings;
import de.mirorix.utils.Log;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class Routing {

	/**
	 * Public keys for other classes; nothing in this class reads them.
	 */
	public static final String ROUTING_ITEMS_KEY = "ROUTING_ITEMS";
	public static final String ROUTING_MAPMODE_KEY = "ROUTING_MODE";
	public static final String ROUTING_LISTPOSITION_KEY = "ROUTING_LISTPOSITION";
	public static final String ROUTING_READY_GEOMETRY = "ROUTING_GEOMETRY";
	public static final String ROUTING_READY_DISTANCE = "ROUTING_DISTANCE";
	public static final String ROUTING_READY_DURATION = "ROUTING_DURATION";

	/**
	 * Values returned by RoutingContainer.getCostf(), mapped to cost-function names in getCostf();
	 * any value other than 1 to 3 maps to "network", so NETWORK is never tested directly.
	 */
	private static final int NETWORK = 0;
	private static final int SHORTWAY = 1;
	private static final int FASTWAY = 2;
	private static final int FLATWAY = 3;
	/**
	 * Together with headerType this forms the "Accept: application/json" header added in
	 * getFromWeb.
	 */
	private static final String header = "application/json";
	private static final String headerType = "Accept";

	/**
	 * Stays null until the first get or set, then is shared by every static routing call.
	 */
	private static RoutingNetwork selectedRoutingNetwork = null;

	/**
	 * Only the lazy first call copies the network speed into RoutingContainer; later calls return
	 * the cached network and leave any speed the container holds untouched.
	 */
	public static RoutingNetwork getSelectedRoutingNetwork() {
		if (selectedRoutingNetwork == null) {
			selectedRoutingNetwork = RoutingNetwork.getSelectedNetworks().get(0);
			RoutingContainer.instance().setSpeed(selectedRoutingNetwork.getSpeed());
		}
		return selectedRoutingNetwork;
	}

	public static void setSelectedRoutingNetwork(String routingNetwork) {
		// getNetworkByName resolves unknown names to Outdoor, and the chosen network's default
		// speed then overwrites the container's speed.
		selectedRoutingNetwork = RoutingNetwork.getNetworkByName(routingNetwork);
		if (selectedRoutingNetwork != null) {
			RoutingContainer.instance().setSpeed(selectedRoutingNetwork.getSpeed());
		}
	}

	/**
	 * position is the index of the leg's start item and is only used to look up public-transport
	 * options; a null address on either end gives null without any request.
	 */
	public static RoutingResult getRoutingGeometry(Address start, Address waypoint, boolean getOepnvRoutes, int position) {
		if (start != null && waypoint != null) {
			if (getOepnvRoutes)
				return getRoutingGeometryWithOepnv(start, waypoint, position);
			return getRoutingGeometry(start, waypoint);
		} else
			return null;
	}

	public static RoutingResult getRoutingGeometry(Address start, Address waypoint) {
		if (start != null && waypoint != null) {
			// Ski routing has no fallback, while STANDARD may retry on the backup engine inside
			// the private overload.
			return getRoutingGeometry(start, waypoint,
					getSelectedRoutingNetwork().equals(RoutingNetwork.LiftsAndPists) ? RoutingEngine.SKI : RoutingEngine.STANDARD);
		} else
			return null;
	}

	/**
	 * Same request as the standard route plus crossings=1, but unlike getRoutingGeometry there is
	 * no retry on another engine.
	 */
	public static RoutingResult getRoutingGeometryWithCrossings(Address start, Address waypoint) {
		if (start != null && waypoint != null) {

			RoutingEngine routingEngine = getSelectedRoutingNetwork().equals(RoutingNetwork.LiftsAndPists) ? RoutingEngine.SKI
					: RoutingEngine.STANDARD;

			Uri.Builder routingRequest = createStandardRoutingOptions(start, waypoint, getSelectedRoutingNetwork(), routingEngine);

			if (routingRequest != null) {
				routingRequest.appendQueryParameter("crossings", "1");
				RoutingResult routingResult = executeRoutingRequest(routingRequest);

				if (routingResult != null) {
					return routingResult;
				}
			}
		}

		return null;

	}

	/**
	 * @param geometry
	 *            the geometry string as returned by OA routing to find crossings for; null or empty yields null.
	 * 
	 */
	public static Crossings getCrossingsForGeometry(String geometry) {

		if (geometry != null && geometry.length() > 0) {

			// Queries the crossings engine with a buffer of 15 around the given line.
			Uri.Builder crossingsRequest = new Uri.Builder();
			// Without testing-server data the request goes over https to the production routing
			// host; otherwise it uses plain http to the app's API base host.
			crossingsRequest.scheme(AppProperties.getTestingServerData() == null ? "https" : "http");
			crossingsRequest.authority(AppProperties.getTestingServerData() == null ? "routing.outdooractive.com" : MyApplication.getApiBaseHost());
			crossingsRequest.path(RoutingEngine.CROSSINGS.getPath());
			crossingsRequest.appendQueryParameter("format", "js");
			crossingsRequest.appendQueryParameter("buffer", "15");
			crossingsRequest.appendQueryParameter("app", AppProperties.getApiSettings().getApiKey());

			// The geometry is space-separated "lng,lat" pairs, rewritten as lat,lng with "from:"
			// before the first and " to:" before each later one. Example: "10.5,47.3 10.6,47.4"
			// becomes "from:47.3,10.5 to:47.4,10.6". Each pair must hold two comma-separated
			// numbers; this loop runs outside the try block, so a malformed pair throws to the
			// caller.
			String[] geometryPoints = geometry.split(" ");
			String geom = "";
			for (int i = 0; i < geometryPoints.length; i++) {
				String[] tmp = geometryPoints[i].split(",");
				double lat = Double.valueOf(tmp[1]);
				double lng = Double.valueOf(tmp[0]);
				geom = geom.concat((geom.equals("") ? "from:" : " to:"));
				geom = geom.concat(lat + "," + lng);
			}
			crossingsRequest.appendQueryParameter("q", geom);

			// A null stream means the POST threw or the reply carried no entity.
			InputStream responseStream = getFromWeb(crossingsRequest.build());

			if (responseStream != null) {
				try {

					// Any parse failure, including a reply that yields no object, is caught below
					// and ends in a null result.
					JsonReader reader = new JsonReader(new InputStreamReader(responseStream, "UTF-8"));
					Gson gson = new Gson();
					Crossings crossings = gson.fromJson(reader, Crossings.class);
					reader.close();
					Log.i(Routing.class, "CROSSINGS_RESULT_STATUS: " + crossings.getStatus());

					// Replies that parse but fail isValid are treated like failures and give null.
					if (crossings.isValid()) {
						return crossings;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return null;
	}

	/**
	 * When the standard engine gives no valid result, the method calls itself once with OSRM; that
	 * call cannot recurse again because its engine is no longer STANDARD. A failed ski request
	 * returns null directly.
	 */
	private static RoutingResult getRoutingGeometry(Address start, Address waypoint, RoutingEngine routingEngine) {
		Uri.Builder routingRequest = createStandardRoutingOptions(start, waypoint, getSelectedRoutingNetwork(), routingEngine);
		if (routingRequest != null) {
			RoutingResult routingResult = executeRoutingRequest(routingRequest);
			if (routingResult != null) {
				return routingResult;
			}
		}

		if (routingEngine == RoutingEngine.STANDARD) {
			Log.i(Routing.class, "No valid routing result found. Trying again using OSRM.");
			return getRoutingGeometry(start, waypoint, RoutingEngine.OSRM);
		}

		return null;
	}

	private static RoutingResult getRoutingGeometryWithOepnv(Address start, Address waypoint, int position) {
		Uri.Builder routingRequest = createStandardRoutingOptions(start, waypoint, getSelectedRoutingNetwork(), RoutingEngine.OEPNV);
		if (routingRequest != null) {
			// Departure is the current local date and time, formatted as yyyyMMdd and HHmm, with
			// itdTripDateTimeDepArr=dep marking it as departure time.
			Calendar cal = Calendar.getInstance();
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
			routingRequest.appendQueryParameter("itdDate", dateFormat.format(cal.getTime()));
			SimpleDateFormat timeFormat = new SimpleDateFormat("HHmm", Locale.getDefault());
			routingRequest.appendQueryParameter("itdTime", timeFormat.format(cal.getTime()));
			routingRequest.appendQueryParameter("itdTripDateTimeDepArr", "dep");

			// Counts flagged positions up to and including position and adds that to get the
			// option index. Example: flagged [1, 3] and position 3 give counter 2, so options at
			// index 5 are read. The loop stops at the first larger entry, so the list is expected
			// in ascending order.
			ArrayList<Integer> oepnvpositions = RoutingContainer.instance().getPositionsOfOepnvItems();
			int counter = 0;
			for (int i = 0; i < oepnvpositions.size(); i++) {
				if (position < oepnvpositions.get(i))
					break;
				counter++;
			}

			// Option 0 sets bikeTakeAlong and option 1 sets includedMeans, inclMOT_0 and inclMOT_1
			// together; without an option list all four are sent as 0.
			if (RoutingContainer.instance().getOption(position + counter) != null) {
				if (RoutingContainer.instance().getOption(position + counter).get(0))
					routingRequest.appendQueryParameter("bikeTakeAlong", "1");
				else
					routingRequest.appendQueryParameter("bikeTakeAlong", "0");
				if (RoutingContainer.instance().getOption(position + counter).get(1)) {
					routingRequest.appendQueryParameter("includedMeans", "1");
					routingRequest.appendQueryParameter("inclMOT_0", "1");
					routingRequest.appendQueryParameter("inclMOT_1", "1");
				} else {
					routingRequest.appendQueryParameter("includedMeans", "0");
					routingRequest.appendQueryParameter("inclMOT_0", "0");
					routingRequest.appendQueryParameter("inclMOT_1", "0");
				}
			} else {
				routingRequest.appendQueryParameter("bikeTakeAlong", "0");
				routingRequest.appendQueryParameter("includedMeans", "0");
				routingRequest.appendQueryParameter("inclMOT_0", "0");
				routingRequest.appendQueryParameter("inclMOT_1", "0");
			}

			// Public-transport requests get no retry on another engine.
			RoutingResult routingResult = executeRoutingRequest(routingRequest);
			if (routingResult != null) {
				return routingResult;
			}
		}

		return null;
	}

	/**
	 * Builds the query shared by all routing engines; callers append engine-specific parameters
	 * afterwards. The RoutingNetwork argument supplies the network name for the cost and snap
	 * presets.
	 */
	private static Uri.Builder createStandardRoutingOptions(Address start, Address waypoint, RoutingNetwork routingNetwork,
			RoutingEngine routingEngine) {
		Uri.Builder routingRequest = new Uri.Builder();
		routingRequest.scheme(AppProperties.getTestingServerData() == null ? "https" : "http");
		routingRequest.authority(AppProperties.getTestingServerData() == null ? "routing.outdooractive.com" : MyApplication.getApiBaseHost());
		routingRequest.path(routingEngine.getPath());
		String sp;
		// A nonzero container speed overrides the network default. Example: Cycling with costf 2
		// and container speed 0 gives costff "(sport-preset cycling fastest 15)".
		if (RoutingContainer.instance().getSpeed() != 0) {
			sp = Integer.toString(RoutingContainer.instance().getSpeed());
		} else
			sp = Integer.toString(routingNetwork.getSpeed());
		String opt = getCostf();
		routingRequest.appendQueryParameter("costff", String.format("(sport-preset %s %s %s)", routingNetwork.getName(), opt, sp));
		// Both endpoints snap onto the chosen network with preset 100.
		routingRequest.appendQueryParameter("fromsnap", String.format("(preset 100 %s)", routingNetwork.getName()));
		routingRequest.appendQueryParameter("tosnap", String.format("(preset 100 %s)", routingNetwork.getName()));
		routingRequest.appendQueryParameter("format", "js");
		routingRequest.appendQueryParameter("jsgeom", "(string 0 1 2)"); // String
																			// format
		String app = AppProperties.getApiSettings().getApiKey();
		routingRequest.appendQueryParameter("app", app);
		// The query is a single leg, "from:" the start coordinates " to:" the waypoint
		// coordinates, as formatted by RoutingUtils.addressToLatLng.
		routingRequest.appendQueryParameter("q",
				"from:".concat(RoutingUtils.addressToLatLng(start)).concat(" to:").concat(RoutingUtils.addressToLatLng(waypoint)));
		return routingRequest;
	}

	/**
	 * Returns a result only when the reply parses and isValid holds; network errors, parse errors
	 * and invalid statuses all give null.
	 */
	private static RoutingResult executeRoutingRequest(Uri.Builder routingRequest) {
		InputStream responseStream = getFromWeb(routingRequest.build());

		if (responseStream != null) {
			try {
				JsonReader reader = new JsonReader(new InputStreamReader(responseStream, "UTF-8"));
				Gson gson = new Gson();
				RoutingResult routingResult = gson.fromJson(reader, RoutingResult.class);
				reader.close();
				Log.i(Routing.class, "ROUTING_RESULT_STATUS: " + routingResult.getStatus());

				if (routingResult.isValid()) {
					return routingResult;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	private static InputStream getFromWeb(Uri routingRequest) {
		// the query holds the API key, so only the path is logged
		Log.e(Routing.class, "ROUTING_REQUEST: " + routingRequest.buildUpon().clearQuery().build().toString());
		// Uri.getQueryParameter returns the first value for a name, so each parameter name should
		// appear only once in the query.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		for (String key : routingRequest.getQueryParameterNames()) {
			params.add(new BasicNameValuePair(key, routingRequest.getQueryParameter(key)));
		}
		// The POST goes to scheme, host and path only; every query parameter, including the app
		// key, travels in the form-encoded body.
		routingRequest = routingRequest.buildUpon().clearQuery().build();
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(routingRequest.toString());
		httppost.addHeader("User-Agent", OAApiV1.instance(MyApplication.getAppContext()).getUserAgentHeaderValue());
		httppost.addHeader(headerType, header);
		try {
			httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			// Blocking network call; the returned stream belongs to the caller and is closed when
			// the caller closes its reader.
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity resEntity = response.getEntity();

			if (resEntity != null) {
				return resEntity.getContent();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String getTravelModeFromNetwork() {
		// May trigger the lazy default network selection.
		return getSelectedRoutingNetwork().getTravelMode().getName();
	}

	/**
	 * Matches by substring, so order matters: "COMMUTERTRAIN" also contains "TRAIN" and must be
	 * tested before it. Unmatched modes give -1, which getPolyLineColor treats like walking.
	 * travelMode must not be null.
	 */
	public static int getTravelModeDrawable(String travelMode) {
		int drawableIcon = -1;
		if (travelMode.contains("WALKING") || travelMode.contains("HIKING"))
			drawableIcon = R.drawable.marker_fussgaenger;
		else if (travelMode.contains("CYCLING") || travelMode.contains("BIKE"))
			drawableIcon = R.drawable.marker_radfahren;
		else if (travelMode.contains("UNDERGROUND"))
			drawableIcon = R.drawable.marker_ubahn;
		else if (travelMode.contains("COMMUTERTRAIN"))
			drawableIcon = R.drawable.marker_sbahn;
		else if (travelMode.contains("BUS"))
			drawableIcon = R.drawable.marker_bus;
		else if (travelMode.contains("TRAM"))
			drawableIcon = R.drawable.marker_tram;
		else if (travelMode.contains("TRAIN"))
			drawableIcon = R.drawable.marker_regionalbahn;
		else if (travelMode.contains("CABLERAILWAY"))
			drawableIcon = R.drawable.marker_seilbahn;
		else if (travelMode.contains("SHIP"))
			drawableIcon = R.drawable.marker_schiff;
		return drawableIcon;
	}

	public static int getSelectedTravelModeDrawable() {
		RoutingNetwork network = Routing.getSelectedRoutingNetwork();
		return getDefaultTravelModeDrawable(network.getName());
	}

	/**
	 * Compares the request name, not the config name, so Racingbike ("cycling") and Transalp
	 * ("transalpMountainbiking") get the bike icon, while ski and any unknown name fall back to
	 * the pedestrian icon.
	 */
	public static int getDefaultTravelModeDrawable(String routingType) {
		if (routingType.equals("hikingTourTrail"))
			return R.drawable.marker_fussgaenger;
		else if (routingType.equals("cycling") || routingType.equals("longDistanceCyclingTrack")
				|| routingType.equals("transalpMountainbiking"))
			return R.drawable.marker_radfahren;
		return R.drawable.marker_fussgaenger;
	}

	/**
	 * All colours have alpha 200 of 255; walking, cycling, -1 and any drawable not listed keep the
	 * default red.
	 */
	public static int getPolyLineColor(int travelModeDrawable) {
		int color = Color.argb(200, 255, 50, 50);

		if (travelModeDrawable == R.drawable.marker_fussgaenger || travelModeDrawable == R.drawable.marker_radfahren
				|| travelModeDrawable == -1) {
			color = Color.argb(200, 255, 50, 50);
		} else if (travelModeDrawable == R.drawable.marker_bus)
			color = Color.argb(200, 154, 27, 92);
		else if (travelModeDrawable == R.drawable.marker_regionalbahn)
			color = Color.argb(200, 155, 155, 155);
		else if (travelModeDrawable == R.drawable.marker_sbahn)
			color = Color.argb(200, 93, 167, 44);
		else if (travelModeDrawable == R.drawable.marker_schiff)
			color = Color.argb(200, 60, 148, 166);
		else if (travelModeDrawable == R.drawable.marker_seilbahn)
			color = Color.argb(200, 51, 51, 51);
		else if (travelModeDrawable == R.drawable.marker_tram)
			color = Color.argb(200, 193, 0, 0);
		else if (travelModeDrawable == R.drawable.marker_ubahn)
			color = Color.argb(200, 0, 157, 226);
		return color;
	}

	/**
	 * Maps the container's cost option to the cost-function word placed inside the costff preset.
	 */
	private static String getCostf() {
		int costf = RoutingContainer.instance().getCostf();
		switch (costf) {
		case SHORTWAY:
			return "shortest";
		case FASTWAY:
			return "fastest";
		case FLATWAY:
			return "flat";
		default:
			return "network";

		}
	}

	/**
	 * Acts only when every leg has a result. Without a title the tour is assembled under id "temp"
	 * but is not passed to FavoritesAccess and no toast is shown; with a title it uses the
	 * container's object id and is added to the planned routes.
	 */
	private static void store(Activity activity, RoutingContainer routingContainer) {
		ArrayList<Integer> fehlendeRouten = routingContainer.checkResults();

		if (fehlendeRouten.size() == 0) {
			DetailedTourOrPoi routingTour;
			String id;
			if (routingContainer.getTitle() == null)
				id = "temp";
			else
				id = routingContainer.getObjectId();
			routingTour = new DetailedTourOrPoi();
			routingTour.setId(id);
			routingTour.setTitle(routingContainer.getTitle());
			RoutingResultExtractor extractor = new RoutingResultExtractor(routingContainer);
			extractor.fillAllTourValues(routingTour);

			if (routingContainer.getTitle() != null) {
				// routingtour auf Merkzettel speichern
				FavoritesAccess.addPlannedRoute(activity, routingTour);
				Toast toast = Toast.makeText(activity, R.string.Route_gespeichert__Sie_finden_die_gespeicherte_Route_in_Ihrem_Merkzettel_,
						Toast.LENGTH_LONG);
				toast.show();
			}
		}
	}

	public static void storeAsRoutingTour(Activity activity, RoutingContainer routingContainer) {
		storeAsRoutingTour(activity, routingContainer, null);
	}

	/**
	 * With all legs present the route is stored and the callback runs synchronously on the calling
	 * thread; otherwise a task calculates the missing legs and runs the callback only if storing
	 * succeeds, so on failure the callback never runs.
	 */
	public static void storeAsRoutingTour(Activity activity, RoutingContainer routingContainer, Runnable callback) {
		ArrayList<Integer> fehlendeRouten = routingContainer.checkResults();

		if (fehlendeRouten.size() == 0) {
			store(activity, routingContainer);
			if (callback != null) {
				callback.run();
			}
		} else {
			new CalculateRouteTask(activity, routingContainer, callback, true).runOnThreadPool();
		}
	}

	public static void calculateRouting(Activity activity, RoutingContainer routingContainer) {
		// Fills the container's missing legs without storing a tour.
		new CalculateRouteTask(activity, routingContainer, null, false).runOnThreadPool();
	}

	private static class CalculateRouteTask extends LoadWithProgressTask<Void, Void, Void> {

		private RoutingContainer mRoutingContainer;
		private boolean mStoreAsRoutingTour;
		private Runnable mCallback;

		public CalculateRouteTask(Activity activity, RoutingContainer routingContainer, Runnable callback, boolean storeAsRoutingTour) {
			super(activity, R.string._Ihre_Route_wir_berechnet___);
			mRoutingContainer = routingContainer;
			mStoreAsRoutingTour = storeAsRoutingTour;
			mCallback = callback;
		}

		/**
		 * cancel(false) does not interrupt a running request; the loop in doInBackground checks
		 * isCancelled before each next leg.
		 */
		@Override
		protected void onDialogCancelled() {
			// kill routing
			cancel(false);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// checkResults entry -1 means the closing leg from the last item back to the first,
			// always routed without public transport; any other entry e is the leg from item e/2
			// to e/2+1. Example: entry 4 routes items 2 to 3, using public transport if 2 is a
			// flagged position. Results are stored under the same key e.
			ArrayList<Integer> oepnvPositions = mRoutingContainer.getPositionsOfOepnvItems();
			ArrayList<Integer> fehlendeRouten = mRoutingContainer.checkResults();
			// calculate routes
			for (int x = 0; x < fehlendeRouten.size() && !isCancelled(); x++) {
				RoutingResult routingTemp;
				if (fehlendeRouten.get(x) == -1) {
					Address start = mRoutingContainer.getItem(mRoutingContainer.getItemsSize() - 1);
					Address waypoint = mRoutingContainer.getItem(0);
					routingTemp = getRoutingGeometry(start, waypoint);
				} else {
					Address start = mRoutingContainer.getItem(fehlendeRouten.get(x) / 2);
					Address waypoint = mRoutingContainer.getItem((fehlendeRouten.get(x) / 2) + 1);
					routingTemp = getRoutingGeometry(start, waypoint, oepnvPositions.contains(fehlendeRouten.get(x) / 2), fehlendeRouten.get(x) / 2);
				}
				// One failed leg cancels the task, so the remaining legs are skipped and the error
				// toast follows.
				if (routingTemp != null) {
					mRoutingContainer.putResult(fehlendeRouten.get(x), routingTemp);
				} else
					cancel(false);
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Success needs no cancellation and no missing leg; anything else calls onCancelled
			// directly to show the error toast.
			if (!isCancelled() && mRoutingContainer.checkResults().size() == 0) {
				if (mStoreAsRoutingTour) {
					Routing.store(getActivity(), mRoutingContainer);
					if (mCallback != null) {
						mCallback.run();
					}
				}
			} else
				onCancelled();
		}

		@Override
		protected void onCancelled() {
			// Hides the progress dialog and shows the connection-error toast.
			hideProgress();
			Toast toast = Toast.makeText(getActivity(),
					R.string.Es_ist_ein_Fehler_aufgetreten__Bitte_ueberpruefen_Sie_Ihre_Interverbindung_, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Each path is appended to the routing host chosen in createStandardRoutingOptions or
	 * getCrossingsForGeometry; CROSSINGS is used only by getCrossingsForGeometry.
	 */
	private enum RoutingEngine {

		STANDARD("routingengine/getroute"),
		OSRM("r/osrm"), // Backup engine
		OEPNV("routingengine/mixed"), // ÖPNV Routing
		SKI("routingengine/ski"), // Lifte und Pisten
		CROSSINGS("routingengine/crossings");

		private String path;

		RoutingEngine(String path) {
			this.path = path;
		}

		public String getPath() {
			return path;
		}

	}
}

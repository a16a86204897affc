/*
 * Exercises the tour planner end to end against the local server, with geocoding answered by a
 * phone shadow. Waypoints are added by address search, by the own position or by a map tap. Routes
 * are then calculated and their summaries checked. A stored route must land in the memo list and
 * drive route guidance, and public transport options must change one leg. Waypoints live in the
 * RoutingContainer singleton, which is cleared before each test. Background results are awaited by
 * idling the main looper between short real sleeps.
 */
package de.mirorix.routing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Environment;
import android.graphics.Point;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.mirorix.activities.AToBActivity;
import de.mirorix.activities.GMapActivity;
import de.mirorix.activities.TourPlanningActivity;
import de.mirorix.activities.TourPlanningOptionsActivity;
import de.mirorix.activities.TourPlanningSubActivity;
import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.api.FavoritesAccess;
import de.mirorix.api.OAApiV1;
import de.mirorix.location.LocationManagement;
import de.mirorix.navigation.NavigationItemsHelper;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.RoutingAddress;
import de.mirorix.objects.RoutingContainer;
import de.mirorix.routeguidance.GuidanceInput;
import de.mirorix.routeguidance.RouteGuidanceActivity;


import de.mirorix.LocalApiServer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ApiServer;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tour planner with the local server and the phone's geocoder, and route guidance along the stored route. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = stubs.phone.Phone.Geocoding.class)
public class TourPlanningTest {
	/**
	 * One server instance serves every test in the class.
	 */
	@ClassRule
	public static final LocalApiServer SERVER = new LocalApiServer();

	/** The planner's waypoints are kept while the app runs: each test starts the app anew. */
	@Before
	public void clearPlanner() {
		// Without this, waypoints left by an earlier test would change the counts asserted below,
		// such as two items after two additions.
		RoutingContainer.instance().clear();
	}

	/** Lets the background work and the main thread run until the condition holds. */
	private static void settleUntil(View view, boolean shown) throws InterruptedException {
		// The loop stops once the view's visibility matches shown, or after 400 rounds of 25 ms,
		// about ten seconds. A timeout returns without error, so only a later assertion reveals
		// that the condition never held.
		for (int i = 0; i < 400 && (view.getVisibility() == View.VISIBLE) != shown; i++) {
			ShadowLooper.shadowMainLooper().idle();
			Thread.sleep(25);
		}
	}

	/** Taps "add" in the planner, searches the address in the waypoint screen it opens and picks the hit. */
	private static void addWayPoint(TourPlanningActivity planner, String search, String hit) throws InterruptedException {
		planner.findViewById(R.id.tourplanning_add).performClick();
		Intent intent = shadowOf(planner).getNextStartedActivity();
		// The waypoint screen is built from the intent the planner started.
		TourPlanningSubActivity sub = Robolectric.buildActivity(TourPlanningSubActivity.class, intent).setup().get();
		ListView results = (ListView) sub.findViewById(R.id.location_selection_results);
		// The first search waits until the empty view shows, and the real search waits until it
		// hides again. The list therefore holds the hits of the real search when it is read.
		for (String text : new String[] { "Zugspitzplatz", search }) {
			((EditText) sub.findViewById(R.id.location_selection_search_text)).setText(text);
			sub.findViewById(R.id.location_selection_search_button).performClick();
			settleUntil(sub.findViewById(R.id.location_selection_empty), text != search);
		}
		// Every entry equal to the hit text is clicked. If none matches, nothing is clicked and
		// the finishing check below fails.
		for (int i = 0; i < results.getAdapter().getCount(); i++) {
			if (hit.equals(results.getAdapter().getItem(i))) {
				results.performItemClick(null, i, i);
			}
		}
		assertTrue(sub.isFinishing());
	}

	@Test
	public void aPlannedRouteIsStoredInTheMemoListAndGuidesAlongIt() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity start = Robolectric.buildActivity(Activity.class).setup().get();
		Intent intent = NavigationItemsHelper.getIntentFromUri(start, "menu://tourPlanner", "Tourenplaner");
		assertEquals(TourPlanningActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<TourPlanningActivity> controller = Robolectric.buildActivity(
				TourPlanningActivity.class, intent).setup();
		TourPlanningActivity planner = controller.get();
		addWayPoint(planner, "augsburg", "Augsburg Hauptbahnhof");
		addWayPoint(planner, "Fugger", "Fuggerei");
		// The planner is cycled through pause and resume, as happens when returning from the
		// waypoint screens, before the count is read from the container.
		controller.pause().resume();
		assertEquals(2, RoutingContainer.instance().getItemsSize());

		TextView summary = (TextView) planner.findViewById(R.id.tourplanning_summary);
		planner.findViewById(R.id.tourplanning_calculate).performClick();
		settleUntil(summary, true);
		assertEquals(View.VISIBLE, summary.getVisibility());
		// The pattern expects distance, spaces and h:mm, for example "12,3 km   1:05 h". A comma
		// or a point both pass as the decimal sign.
		assertTrue(summary.getText().toString(), summary.getText().toString().matches("[0-9,.]+ km +[0-9]+:[0-9]{2} h"));

		planner.findViewById(R.id.tourplanning_store).performClick();
		// The store button opens an alert whose view is a text field for the route's name, and the
		// positive button saves under that name.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("Zur Fuggerei");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.shadowMainLooper().idle();
		assertEquals(planner.getString(R.string.Route_gespeichert__Sie_finden_die_gespeicherte_Route_in_Ihrem_Merkzettel_),
				ShadowToast.getTextOfLatestToast());
		// After storing, the container holds the saved route's object id, and the favorites
		// manager lists that id as a memo.
		String id = RoutingContainer.instance().getObjectId();
		assertTrue(FavoritesAccess.getManager(planner).isInMemo(id));

		// route guidance for the stored route, started as RouteGuidance starts it
		DetailedTourOrPoi tour = OAApiV1.instance(planner).receiveDetailedGsonFromInternalStorage(id);
		assertEquals("Zur Fuggerei", tour.getTitle());
		Intent guidanceIntent = new Intent(planner, RouteGuidanceActivity.class).putExtra("guidanceinput", GuidanceInput.createBundle(tour))
				.putExtra("headerText", tour.getTitle());
		RouteGuidanceActivity guidance = Robolectric.buildActivity(RouteGuidanceActivity.class, guidanceIntent).setup().get();
		// A fixed five seconds (200 × 25 ms) of looper and real time lets guidance load the route,
		// since there is no condition to wait on here.
		for (int i = 0; i < 200; i++) {
			ShadowLooper.shadowMainLooper().idle();
			Thread.sleep(25);
		}
		// The geometry is a space-separated list of "longitude,latitude" pairs, so the first pair
		// is the route's start. It is passed on below as latitude first[1] and longitude first[0].
		String[] first = tour.getGeometry().split(" ")[0].split(",");
		TextView meters = (TextView) guidance.findViewById(R.id.metersToNextTurn);
		TextView unit = (TextView) guidance.findViewById(R.id.unitOfMetersToNextTurn);
		// no fix for 20 s: no GPS signal
		ShadowLooper.shadowMainLooper().idleFor(java.time.Duration.ofSeconds(21));
		assertEquals(guidance.getString(R.string.Kein_GPS_Signal), unit.getText().toString());
		// A fix right at the route's start puts the user on the route, so the next turn's distance
		// appears as a number in m or km.
		LocationManagement.instance().onLocationChanged(location(Double.parseDouble(first[1]), Double.parseDouble(first[0])));
		ShadowLooper.shadowMainLooper().idle();
		assertTrue(meters.getText().toString(), meters.getText().toString().matches("[0-9,.]+"));
		assertTrue(unit.getText().toString(), unit.getText().toString().matches("k?m"));

		// a tap on the summary goes from the whole route to the part behind and the part ahead
		View modes = guidance.findViewById(R.id.routeguidance_summary_layout);
		TextView label = (TextView) guidance.findViewById(R.id.routeguidance_summary_distance_description);
		TextView distance = (TextView) guidance.findViewById(R.id.routeguidance_summary_distance);
		String whole = distance.getText().toString();
		modes.performClick();
		assertEquals(guidance.getString(R.string.Zurueckgelegt), label.getText().toString());
		// At the start point nothing has been covered yet, so the display shows 0 m. The remaining
		// distance then equals the whole length shown before the first tap.
		assertEquals("0 m", distance.getText().toString());
		modes.performClick();
		assertEquals(guidance.getString(R.string.Verbleibend), label.getText().toString());
		assertEquals(whole, distance.getText().toString());

		// This point lies far from the waypoints near 48.37, 10.9, so guidance reports being off
		// the route.
		LocationManagement.instance().onLocationChanged(location(47.5, 10.3));
		ShadowLooper.shadowMainLooper().idle();
		assertEquals(guidance.getString(R.string.nicht_auf_der_Route), unit.getText().toString());
	}

	@Test
	public void aPublicTransportLegFollowsItsOptions() throws Exception {
		Activity start = Robolectric.buildActivity(Activity.class).setup().get();
		TourPlanningActivity planner = Robolectric.buildActivity(TourPlanningActivity.class,
				NavigationItemsHelper.getIntentFromUri(start, "menu://tourPlanner", "Tourenplaner")).setup().get();
		addWayPoint(planner, "augsburg", "Augsburg Hauptbahnhof");
		addWayPoint(planner, "Kloster", "Kloster Oberschönenfeld");
		addWayPoint(planner, "Aussicht", "Aussichtspunkt Schwarzachtal");
		// from A by public transport: the bus; only by train: the train and a walk
		ListView list = (ListView) planner.findViewById(R.id.tourplanning_list);
		// The adapter builds the row for position 0, and its public transport button sets the mode
		// of that leg.
		list.getAdapter().getView(0, null, list).findViewById(R.id.tourplanning_item_oepnv).performClick();
		TextView summary = (TextView) planner.findViewById(R.id.tourplanning_summary);
		planner.findViewById(R.id.tourplanning_calculate).performClick();
		settleUntil(summary, true);
		String byBus = summary.getText().toString();
		// "only train", left by Up, drops the leg from A alone; seen again and left unchanged, the route stays
		for (boolean onlyTrain : new boolean[] { true, false }) {
			// A tap on row 1 starts the options screen, which is then built from the started
			// intent.
			list.performItemClick(null, 1, 1);
			ActivityController<TourPlanningOptionsActivity> options = Robolectric.buildActivity(TourPlanningOptionsActivity.class,
					shadowOf(planner).getNextStartedActivity()).setup();
			if (onlyTrain) {
				options.get().findViewById(R.id.tourplanning_options_onlyTrain).performClick();
			}
			// The screen is left by the action bar's Up item, and checkResults is only read after
			// pause.
			shadowOf(options.get()).clickMenuItem(android.R.id.home);
			assertTrue(options.get().isFinishing());
			options.pause();
			// After switching to only train, checkResults holds leg 1; unchanged options leave it
			// empty. Calculating empties it again, which the next loop waits for.
			assertEquals(onlyTrain ? Arrays.asList(1) : Arrays.asList(), RoutingContainer.instance().checkResults());
			planner.findViewById(R.id.tourplanning_calculate).performClick();
			// The loop waits up to 400 × 25 ms for checkResults to empty, then idles once more to
			// deliver any update posted to the main thread.
			for (int i = 0; i < 400 && !RoutingContainer.instance().checkResults().isEmpty(); i++) {
				ShadowLooper.shadowMainLooper().idle();
				Thread.sleep(25);
			}
			ShadowLooper.shadowMainLooper().idle();
		}
		// the length, not the time, which waits for the next departure
		assertTrue(byBus + " / " + summary.getText(), !byBus.split(" ")[0].equals(summary.getText().toString().split(" ")[0]));
	}

	@Test
	public void theAToBEntryPlansOnItsOneNetwork() throws Exception {
		Activity start = Robolectric.buildActivity(Activity.class).setup().get();
		Intent intent = NavigationItemsHelper.getIntentFromUri(start, "menu://tourPlannerAToB/Cycling", "Radfahren");
		assertEquals(AToBActivity.class.getName(), intent.getComponent().getClassName());
		AToBActivity planner = Robolectric.buildActivity(AToBActivity.class, intent).setup().get();
		// The action bar title is the menu title that was passed to the helper.
		assertEquals("Radfahren", planner.getSupportActionBar().getTitle());
		addWayPoint(planner, "augsburg", "Augsburg Hauptbahnhof");
		// the second waypoint: a tap on the planner's map at the Fuggerei
		planner.findViewById(R.id.tourplanning_map).performClick();
		// The map button starts GMapActivity, and the inner map is found through the fragment
		// tagged "Map" and then its child "mapFragment".
		GMapActivity onMap = Robolectric.buildActivity(GMapActivity.class, shadowOf(planner).getNextStartedActivity()).setup().get();
		Fragment map = ((Fragment) onMap.getSupportFragmentManager().findFragmentByTag("Map")).getChildFragmentManager().findFragmentByTag("mapFragment");
		// The Fuggerei's coordinates are projected to screen pixels, so the down and up touch
		// there count as a tap on that spot.
		Point point = ((SupportMapFragment) map).getMap().getProjection().toScreenLocation(new LatLng(48.3693, 10.9049));
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			map.getView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, point.x, point.y, 0));
		}
		// The map tap alone adds the second waypoint.
		assertEquals(2, RoutingContainer.instance().getItemsSize());
		planner.findViewById(R.id.tourplanning_calculate).performClick();
		TextView summary = (TextView) planner.findViewById(R.id.tourplanning_summary);
		// At 15 km/h, 1.5 km takes 0.1 h, which is 6 minutes and shows as 0:06 h. The three spaces
		// between the two parts are matched exactly.
		settleUntil(summary, true);
		// 1.5 km by bike at 15 km/h (on foot: 0:22 h)
		assertTrue(summary.getText().toString(), summary.getText().toString().matches("1[,.]5 km   0:06 h"));
	}

	@Test
	public void aWayPointByTheOwnPosition() {
		Activity start = Robolectric.buildActivity(Activity.class).setup().get();
		TourPlanningActivity planner = Robolectric.buildActivity(TourPlanningActivity.class,
				NavigationItemsHelper.getIntentFromUri(start, "menu://tourPlanner", "Tourenplaner")).setup().get();
		// The fix is fed to LocationManagement before the waypoint screen opens, so the position
		// button has a location to use.
		LocationManagement.instance().onLocationChanged(location(48.3654, 10.8856));
		planner.findViewById(R.id.tourplanning_add).performClick();
		TourPlanningSubActivity sub = Robolectric.buildActivity(TourPlanningSubActivity.class,
				shadowOf(planner).getNextStartedActivity()).setup().get();
		sub.findViewById(R.id.location_selection_position_button).performClick();
		assertTrue(sub.isFinishing());
		// The own position becomes item 0 with the localized "my location" name and the exact fix
		// coordinates, within 1e-9.
		RoutingAddress own = RoutingContainer.instance().getItem(0);
		assertEquals(planner.getString(R.string.Mein_Standort), own.getFeatureName());
		assertEquals(48.3654, own.getLatitude(), 1e-9);
		assertEquals(10.8856, own.getLongitude(), 1e-9);
	}

	/**
	 * The fix comes from the "gps" provider and is stamped with the current wall-clock time.
	 */
	private static Location location(double latitude, double longitude) {
		Location location = new Location("gps");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		return location;
	}
}

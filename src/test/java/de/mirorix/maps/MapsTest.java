/*
 * Robolectric tests drive the map screens against a LocalApiServer that one class rule runs for
 * the whole class. The screens covered are the map tabs of lists and details, the search on a
 * list's map, offline saving of map areas, the choice of layers, the map buttons, the AR tab and a
 * marker's info window. Before each test, storage is mounted and binding the LocalService or
 * MediaPlayerService hands back a freshly created instance's binder. The helpers build activities
 * from menu URIs and then let background work finish by idling the main looper between short
 * sleeps. They reach each GoogleMap through the SupportMapFragment tagged "mapFragment" inside a
 * BaseMapFragment. Tests share static state that lives past a single activity: the
 * MapLayerContainer singleton, the TileDatabaseConnection and the latest toast or dialog that the
 * shadows record.
 */
package de.mirorix.maps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.actionbarsherlock.app.ActionBar;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileProvider;

import de.mirorix.activities.DetailListTabActivity;
import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.activities.GMapActivity;
import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.fragments.BaseMapFragment;
import de.mirorix.location.LocalService;
import de.mirorix.media.MediaPlayerService;
import de.mirorix.navigation.NavigationItemsHelper;
import de.mirorix.saveoffline.SaveMapTilesTask;
import de.mirorix.saveoffline.TileInfo;
import de.mirorix.saveoffline.TileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import de.mirorix.LocalApiServer;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The map screen and the map tabs of the lists and the details, with the local server. */
@RunWith(RobolectricTestRunner.class)
public class MapsTest {
	/**
	 * As a class rule, the server is set up once before the first test and torn down after the
	 * last, so every test reads the same server data.
	 */
	@ClassRule
	public static final LocalApiServer SERVER = new LocalApiServer();

	@Before
	public void mountStorageAndBindServices() {
		// Each test starts with mounted storage; the storage test switches it to removed
		// afterwards.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the device binds the app's services (the details screen uses them)
		Application app = RuntimeEnvironment.getApplication();
		// Pairs the service intent with its component and a binder from a created service, so a
		// bindService call from a screen is answered with that binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, LocalService.class),
				new ComponentName(app, LocalService.class), Robolectric.buildService(LocalService.class).create().get().onBind(new Intent()));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MediaPlayerService.class),
				new ComponentName(app, MediaPlayerService.class), Robolectric.buildService(MediaPlayerService.class).create().get().onBind(new Intent()));
	}

	/** Lets the background work and the main thread run for a while. */
	private static void settle() throws InterruptedException {
		// Waits a fixed 60 × 25 ms, about 1.5 s, with no condition. Each round runs the queued
		// main-thread tasks, and each sleep gives background threads time to post their results.
		for (int i = 0; i < 60; i++) {
			ShadowLooper.shadowMainLooper().idle();
			Thread.sleep(25);
		}
	}

	/**
	 * The tag selects the BaseMapFragment: "MAP" on the tabs of lists and details, "basemap" on
	 * GMapActivity. The activity has to be a support FragmentActivity, or the cast fails.
	 */
	private static GoogleMap mapOf(Activity activity, String tag) {
		BaseMapFragment base = (BaseMapFragment) ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
		return ((SupportMapFragment) base.getChildFragmentManager().findFragmentByTag("mapFragment")).getMap();
	}

	/**
	 * Titles keep the order of getMarkers, so a toString such as "[a, b]" can be compared
	 * directly.
	 */
	private static List<String> titles(GoogleMap map) {
		List<String> titles = new ArrayList<String>();
		for (Marker marker : map.getMarkers()) {
			titles.add(marker.getTitle());
		}
		return titles;
	}

	/**
	 * Selects every tab whose text matches; if no tab matches, nothing is selected and only the
	 * later assertions reveal it.
	 */
	private static void selectTab(ActionBar bar, String text) {
		for (int i = 0; i < bar.getTabCount(); i++) {
			if (text.equals(bar.getTabAt(i).getText())) {
				bar.getTabAt(i).select();
			}
		}
	}

	/** The list of tours 1001 and 1004 on this tab, which is made after the list has loaded. */
	private static DetailListTabActivity lauschtourenOnTab(String tab) throws Exception {
		// The plain activity only serves as the Context for building the intent. The URI names
		// tours 1001 and 1004 in its path and the sort order as a query parameter.
		Activity start = Robolectric.buildActivity(Activity.class).setup().get();
		DetailListTabActivity list = Robolectric.buildActivity(DetailListTabActivity.class,
				NavigationItemsHelper.getIntentFromUri(start, "menu://tourlist/1001,1004?sort=alphabet", "Lauschtouren")).setup().get();
		// The tabs exist only once the list has loaded, so the first wait has to come before the
		// tab lookup. The second wait lets the tab fill its content.
		settle();
		selectTab(list.getSupportActionBar(), tab);
		settle();
		return list;
	}

	@Test
	public void mapTabsShowTheListedObjectsAndTheTourWithItsRoute() throws Exception {
		DetailListTabActivity list = lauschtourenOnTab("Karte");
		List<String> shown = titles(mapOf(list, "MAP"));
		assertTrue(shown.toString(), shown.contains("Lauschtour Kloster Oberschönenfeld"));
		assertTrue(shown.toString(), shown.contains("Lauschtour Nördlinger Stadtmauer"));

		// Opens the details of tour 1001 directly, as a list item would, with the id and type the
		// details screen reads.
		Intent intent = new Intent(list, DetailsTabActivity.class).putExtra("objectId", "1001").putExtra("objectType", "tour");
		DetailsTabActivity details = Robolectric.buildActivity(DetailsTabActivity.class, intent).setup().get();
		settle();
		selectTab(details.getSupportActionBar(), "Karte");
		settle();
		GoogleMap map = mapOf(details, "MAP");
		assertEquals("[Lauschtour Kloster Oberschönenfeld]", titles(map).toString());
		// The tour brings exactly one polyline, its route, which the server data gives four
		// points.
		assertEquals(1, map.getPolylines().size());
		assertEquals(4, map.getPolylines().get(0).getPoints().size());
	}

	@Test
	public void aListsMapShowsAllItsObjectsAgainWhenTheSearchIsCleared() throws Exception {
		Activity start = Robolectric.buildActivity(Activity.class).setup().get();
		// The controller is kept because a search intent is delivered through newIntent. A plain
		// activity reference could not receive it.
		ActivityController<DetailListTabActivity> controller = Robolectric.buildActivity(DetailListTabActivity.class,
				NavigationItemsHelper.getIntentFromUri(start, "menu://tourlist/1001,1003?sort=alphabet", "Touren")).setup();
		settle();
		selectTab(controller.get().getSupportActionBar(), "Karte");
		settle();
		// Of the two tours 1001 and 1003, only one matches "Grünten", so the map narrows to its
		// single marker.
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Grünten"));
		settle();
		GoogleMap map = mapOf(controller.get(), "MAP");
		assertEquals("[Wanderung zum Grünten]", titles(map).toString());
		controller.get().closeSearchResults();
		settle();
		// The same GoogleMap is checked again, so closing the search has to refill the existing
		// map with both markers.
		assertEquals(2, titles(map).size());
	}

	/** The device has 1 GB free storage and Wi-Fi. */
	private static void storageAndWifi() {
		Application app = RuntimeEnvironment.getApplication();
		for (File storage : new File[] { Environment.getExternalStorageDirectory(), app.getExternalFilesDir(null) }) {
			// Assuming the shadow's 4096-byte blocks, 262144 available blocks give 1 GiB, out of
			// 524288 blocks in total. Both the external storage root and the app's external files
			// directory are registered because the saving code may check either.
			ShadowStatFs.registerStats(storage, 524288, 262144, 262144);
		}
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// An active, connected network of type Wi-Fi with subtype 0 lets the download's network
		// check pass.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	@Test
	public void aSavedMapAreaIsShownOffline() throws Exception {
		storageAndWifi();
		GMapActivity activity = Robolectric.buildActivity(GMapActivity.class).setup().get();
		// The arguments are north, west, east and south: a box of 0.002° latitude by 0.005°
		// longitude, so only a few tiles.
		new SaveMapTilesTask(activity).run(48.372, 10.895, 10.900, 48.370);
		// Waits at most 400 × 25 ms, 10 s, and stops at the first toast of any kind. Only the
		// assertion then checks that it reports success.
		for (int i = 0; i < 400 && ShadowToast.getTextOfLatestToast() == null; i++) {
			ShadowLooper.shadowMainLooper().idle();
			Thread.sleep(25);
		}
		assertEquals("Download erfolgreich.", ShadowToast.getTextOfLatestToast());

		// offline, the tile comes from the saved ones; outside the area there is none
		MapLayer layer = MapLayerContainer.instance().getSelectedLayer();
		// This point lies inside the saved box, so its zoom-14 tile should have been stored.
		TileInfo tile = TileUtils.getMapTileFromCoordinates(48.371, 10.897, 14);
		BaseMapFragment.LayerTileProvider offline = new BaseMapFragment.LayerTileProvider(layer, true);
		Tile saved = offline.getTile(tile.x, tile.y, 14);
		assertTrue(saved != TileProvider.NO_TILE && saved.data.length > 0);
		// At zoom 14, a tile is 360/16384 ≈ 0.022° wide, so 50 tiles east is about 1.1° away, well
		// outside the box. The provider has to return NO_TILE there rather than fetch anything.
		assertTrue(offline.getTile(tile.x + 50, tile.y, 14) == TileProvider.NO_TILE);
	}

	/** Taps the layer button and picks the layer; with sublayer >= 0 toggles that sublayer of it too. */
	private static void chooseLayer(GMapActivity map, MapLayerType type, int sublayer) {
		map.findViewById(R.id.base_map_button_layers).performClick();
		AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < MapLayerContainer.instance().getLayerCount(); i++) {
			if (MapLayerContainer.instance().getLayer(i).getLayerType() == type) {
				// The chooser's list positions are taken to follow the container's layer indices.
				// Clicking position i therefore picks the layer of the wanted type.
				chooser.getListView().performItemClick(null, i, i);
			}
		}
		if (sublayer >= 0) {
			map.findViewById(R.id.base_map_button_layers).performClick();
			((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			ShadowLooper.shadowMainLooper().idle();
			((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView().performItemClick(null, sublayer, sublayer);
		}
		// Lets the map apply the chosen layer before the caller checks the map type.
		ShadowLooper.shadowMainLooper().idle();
	}

	@Test
	public void theChosenLayersAreKeptAcrossStartsAndTheButtonsSwitchFullscreenAndCompass() throws Exception {
		Activity start = Robolectric.buildActivity(Activity.class).setup().get();
		Intent intent = NavigationItemsHelper.getIntentFromUri(start, "menu://map", "Karte");
		GMapActivity map = Robolectric.buildActivity(GMapActivity.class, intent).setup().get();
		MainMapLayer seasonal = MapLayerContainer.instance().getSelectedLayer();
		int off = 0;
		// Finds the first sublayer that is not selected, so that clicking it selects it. The check
		// at the end of the test relies on that. The loop assumes at least one sublayer is off.
		while (seasonal.getSubLayer(off).isSelected()) {
			off++;
		}
		chooseLayer(map, seasonal.getLayerType(), off);
		// Choosing satellite after the seasonal layer shows that a base layer and a toggled
		// sublayer are kept together.
		chooseLayer(map, MapLayerType.GOOGLE_SATELLITE, -1);
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, mapOf(map, "basemap").getMapType());

		// The first click hides the action bar and the second shows it again; each needs a wait
		// for the change to apply.
		map.findViewById(R.id.base_map_button_fullscreen).performClick();
		settle();
		assertFalse(map.getSupportActionBar().isShowing());
		map.findViewById(R.id.base_map_button_fullscreen).performClick();
		settle();
		assertTrue(map.getSupportActionBar().isShowing());
		map.findViewById(R.id.base_map_button_compass).performClick();
		// One click on the compass button turns the compass off, so the compass is expected to be
		// on at the start.
		assertFalse(mapOf(map, "basemap").getUiSettings().isCompassEnabled());

		// the next start of the app reads the choice from the settings
		java.lang.reflect.Field unique = MapLayerContainer.class.getDeclaredField("unique");
		unique.setAccessible(true);
		unique.set(null, null);
		GMapActivity again = Robolectric.buildActivity(GMapActivity.class, intent).setup().get();
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, mapOf(again, "basemap").getMapType());
		assertTrue(MapLayerContainer.instance().getLayerByType(seasonal.getLayerType()).getSubLayer(off).isSelected());
	}

	@Test
	public void savingAMapAreaWithoutNetworkSaysSo() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network stands for no connection at all.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		GMapActivity activity = Robolectric.buildActivity(GMapActivity.class).setup().get();
		assertEquals(activity.getString(R.string.Download_fehlgeschlagen__Bitte_ueberpruefen_Sie_Ihre_Internetverbindung), savingAMapAreaSays(activity));
	}

	@Test
	public void savingAMapAreaWithoutStorageSaysSo() throws Exception {
		storageAndWifi();
		// the tile database lies on the storage, which is gone: a connection of an earlier test goes with it
		de.mirorix.saveoffline.TileDatabaseConnection.instance().close();
		// Set after building nothing yet, so the new activity and the task both see the storage as
		// removed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		GMapActivity activity = Robolectric.buildActivity(GMapActivity.class).setup().get();
		assertEquals(activity.getString(R.string.Download_fehlgeschlagen__Es_konnte_keine_SD_Karte_gefunden_werden_), savingAMapAreaSays(activity));
	}

	/** Saves a small map area and gives the message of the dialog that follows the progress dialog. */
	private static String savingAMapAreaSays(GMapActivity activity) throws Exception {
		// Uses the same small box as the offline test, so only the failure path makes these two
		// tests differ.
		new SaveMapTilesTask(activity).run(48.372, 10.895, 10.900, 48.370);
		// Waits while the progress dialog is still the latest dialog, at most 10 s. Then it
		// returns the message of whatever dialog is latest, even if it is still the progress
		// dialog.
		for (int i = 0; i < 400 && ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog; i++) {
			ShadowLooper.shadowMainLooper().idle();
			Thread.sleep(25);
		}
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void theArTabOfAListOpensThePickedObject() throws Exception {
		DetailListTabActivity list = lauschtourenOnTab("AR");
		// Selecting the AR tab starts AugmentedReality for a result, handing it both listed tours.
		org.robolectric.shadows.ShadowActivity.IntentForResult ar = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(de.mirorix.ar.AugmentedReality.class.getName(), ar.intent.getComponent().getClassName());
		assertEquals(2, ar.intent.getParcelableArrayListExtra(de.mirorix.ar.AugmentedReality.INTENT_EXTRA_TOURORPOIS).size());
		// the AR view answers with the picked object (AugmentedRealityTest picks one)
		shadowOf(list).receiveResult(ar.intent, Activity.RESULT_OK, new Intent().putExtra("objectId", "1004"));
		// The result's object id 1004 leads to the details of that tour, with its title as the
		// header.
		Intent details = shadowOf(list).getNextStartedActivity();
		assertEquals(DetailsTabActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("Lauschtour Nördlinger Stadtmauer", details.getStringExtra("headerText"));
	}

	@Test
	public void aMarkerNearTheOwnPositionOpensItsDetailsFromItsInfoWindow() throws Exception {
		Activity start = Robolectric.buildActivity(Activity.class).setup().get();
		GMapActivity map = Robolectric.buildActivity(GMapActivity.class,
				NavigationItemsHelper.getIntentFromUri(start, "menu://map", "Karte")).setup().get();
		settle();
		// the own position at the first object of the season's map content
		String category = de.mirorix.application.AppProperties.getMapContentPanelIds(!de.mirorix.application.AppProperties.isSummer())[0];
		// The first object that the API returns for that category becomes the reference point.
		de.mirorix.objects.TourOrPoi object = de.mirorix.api.OAApiV1.instance(map).getOids(category, null, null, null).get(0);
		android.location.Location here = new android.location.Location("gps");
		// The own position is set 0.002° north of the object, about 220 m at 111 km per degree of
		// latitude, close enough to count as near.
		here.setLatitude(object.getLatitude() + 0.002);
		here.setLongitude(object.asLatLng().longitude);
		here.setTime(System.currentTimeMillis());
		de.mirorix.location.LocationManagement.instance().onLocationChanged(here);
		// The position button moves the camera to the own position, which brings the marker onto
		// the screen for the tap.
		map.findViewById(R.id.base_map_button_position).performClick();
		settle();
		GoogleMap google = mapOf(map, "basemap");
		Marker marker = null;
		for (Marker shown : google.getMarkers()) {
			// The last marker whose title matches wins. If none matches, marker stays null and the
			// projection call below fails.
			marker = object.getTitle().equals(shown.getTitle()) ? shown : marker;
		}
		android.view.ViewGroup view = (android.view.ViewGroup) ((BaseMapFragment) map.getSupportFragmentManager().findFragmentByTag("basemap"))
				.getChildFragmentManager().findFragmentByTag("mapFragment").getView();
		// The projection turns the marker's position into screen pixels. A down and an up event at
		// that point then tap the marker and open its info window.
		android.graphics.Point point = google.getProjection().toScreenLocation(marker.getPosition());
		for (int action : new int[] { android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP }) {
			view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, point.x, point.y, 0));
		}
		settle();
		// the map view (in the fragment's frame) shows the info window above the map
		android.view.ViewGroup mapView = (android.view.ViewGroup) view.getChildAt(0);
		// Clicks the last child, the info window laid over the map, which starts the details of
		// that marker's object.
		mapView.getChildAt(mapView.getChildCount() - 1).performClick();
		Intent details = shadowOf(map).getNextStartedActivity();
		assertEquals(DetailsTabActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(marker.getTitle(), details.getStringExtra("headerText"));
	}

	@Test
	public void cancellingTheMapSavingStopsTheDownload() throws Exception {
		storageAndWifi();
		GMapActivity activity = Robolectric.buildActivity(GMapActivity.class).setup().get();
		SaveMapTilesTask task = new SaveMapTilesTask(activity);
		// A 0.15° by 0.15° box is large enough that the download is still running when it is
		// cancelled.
		task.run(48.45, 10.80, 10.95, 48.30);
		android.app.ProgressDialog progress = (android.app.ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Waits at most 400 × 5 ms, 2 s, for the first progress, so the cancel hits a download
		// that has started.
		for (int i = 0; i < 400 && progress.getProgress() == 0; i++) {
			ShadowLooper.shadowMainLooper().idle();
			Thread.sleep(5);
		}
		// The neutral button of the progress dialog is the cancel; the next loop then waits up to
		// 10 s for the task to finish.
		progress.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		for (int i = 0; i < 400 && task.getStatus() != android.os.AsyncTask.Status.FINISHED; i++) {
			ShadowLooper.shadowMainLooper().idle();
			Thread.sleep(25);
		}
		ShadowLooper.shadowMainLooper().idle();
		assertFalse(progress.isShowing());
		// far fewer tiles than the area has at zoom 16 alone
		TileInfo northWest = TileUtils.getMapTileFromCoordinates(48.45, 10.80, 16);
		TileInfo southEast = TileUtils.getMapTileFromCoordinates(48.30, 10.95, 16);
		android.database.sqlite.SQLiteDatabase database = de.mirorix.saveoffline.TileDatabaseConnection.instance().getDatabase();
		android.database.Cursor saved = database.rawQuery("SELECT COUNT(*) FROM ZCACHE", null);
		saved.moveToFirst();
		// At zoom 16, a tile is about 0.0055° wide and, at this latitude, about 0.0037° high. The
		// box therefore spans roughly 27 × 41 ≈ 1,100 tiles, and a cancelled download must store
		// fewer than that.
		assertTrue(saved.getInt(0) + " tiles", saved.getInt(0) < (southEast.x - northWest.x) * (southEast.y - northWest.y));
		saved.close();
		// Closes the shared database, so a later test has to reopen it through the connection.
		database.close();
	}

	@Test
	public void theAreaToSaveShowsItsSizeEstimate() throws Exception {
		GMapActivity map = Robolectric.buildActivity(GMapActivity.class).setup().get();
		settle();
		// The download menu item shows the view where the area to save is chosen.
		shadowOf(map).clickMenuItem(R.id.download_menu_item);
		settle();
		android.view.View area = map.findViewById(R.id.mapSavingView);
		assertEquals(android.view.View.VISIBLE, area.getVisibility());
		// Draws once into a 320 × 400 bitmap, so the view works with a real size before the
		// estimate is computed.
		area.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(320, 400, android.graphics.Bitmap.Config.ARGB_8888)));
		settle();
		List<String> texts = new ArrayList<String>();
		collectTexts(map.getWindow().getDecorView(), texts);
		boolean estimate = false;
		for (String text : texts) {
			// Matches estimates such as "~ 1,5 MB" in any TextView of the window.
			estimate |= text.matches("~ [0-9,.]+ [kMG]B");
		}
		assertTrue(texts.toString(), estimate);

		// a rectangle drawn, then a tap elsewhere drops it: the whole visible map is saved again
		de.mirorix.saveoffline.MapSavingView saving = (de.mirorix.saveoffline.MapSavingView) area;
		com.google.android.gms.maps.model.LatLngBounds whole = saving.getSavingArea();
		// A drag from (50,50) to (250,300) draws a rectangle. The tap at (100,350) lies below it,
		// at y 350 past 300, so it counts as a tap elsewhere.
		int[][] touches = { { android.view.MotionEvent.ACTION_DOWN, 50, 50 }, { android.view.MotionEvent.ACTION_MOVE, 250, 300 },
				{ android.view.MotionEvent.ACTION_UP, 250, 300 }, { android.view.MotionEvent.ACTION_DOWN, 100, 350 }, { android.view.MotionEvent.ACTION_UP, 100, 350 } };
		for (int[] touch : touches) {
			area.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, touch[0], touch[1], touch[2], 0));
			// Draws after each event, so the view updates its area the way it would on screen.
			area.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(320, 400, android.graphics.Bitmap.Config.ARGB_8888)));
		}
		assertEquals(whole, saving.getSavingArea());
	}

	private static void collectTexts(android.view.View view, List<String> texts) {
		if (view instanceof android.widget.TextView) {
			texts.add(((android.widget.TextView) view).getText().toString());
		}
		// The loop condition includes the ViewGroup check, so views without children run zero
		// rounds. Texts are collected depth-first, parents before children.
		for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
			collectTexts(((android.view.ViewGroup) view).getChildAt(i), texts);
		}
	}
}

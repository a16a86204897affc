/*
 * Robolectric tests that open DetailsTabActivity for the object types and then work its tabs,
 * menu, page links, audio player and follow-up screens against the local API server shared by the
 * class. open builds the activity and polls the main looper until object data or an alert dialog
 * appears. page finds the first WebView and returns the HTML last loaded into it with a base URL.
 * tabs and select read and switch the action-bar tabs. The server, favorites, routing plan,
 * location singleton and shadow dialogs persist between opens, so tests reset what they rely on
 * before use.
 */
package de.mirorix.activities;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.api.FavoritesAccess;
import de.mirorix.application.MyApplication;
import de.mirorix.community.CommentActivity;
import de.mirorix.community.ConditionActivity;
import de.mirorix.location.LocalService;
import de.mirorix.media.MediaPlayerService;
import de.mirorix.navigation.UriHandler;
import de.mirorix.objects.RoutingAddress;
import de.mirorix.objects.RoutingContainer;
import de.mirorix.qrcode.QRCodeActivity;
import de.mirorix.qrcode.QRCodeHelpActivity;
import de.mirorix.routing.Routing;
import de.mirorix.tools.ShortcomingsDetectiveActivity;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Before;
import de.mirorix.Gps;
import de.mirorix.LocalApiServer;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import stubs.server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The details screen of each object type, its menu, its page links, the audio guide and the screens its links open. */
@RunWith(RobolectricTestRunner.class)
public class DetailsTest {

	/**
	 * Started before the first test and stopped after the last; the offline test stops it and
	 * restarts it itself.
	 */
	@ClassRule
	public static final LocalApiServer SERVER = new LocalApiServer();

	/** Robolectric creates no service for bindService: hand in the app's own binders, as the device would. */
	@Before
	public void bindServices() {
		// Each registration hands over the binder of a freshly created service, so binding gets a
		// working binder.
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, LocalService.class),
				new ComponentName(app, LocalService.class), Robolectric.buildService(LocalService.class).create().get().onBind(new Intent()));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MediaPlayerService.class),
				new ComponentName(app, MediaPlayerService.class), Robolectric.buildService(MediaPlayerService.class).create().get().onBind(new Intent()));
	}

	/**
	 * Up to 1200 rounds of 25 ms sleep, roughly 30 seconds plus idle time. Idling the main looper
	 * each round runs what background work posted back.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 1200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(25);
		}
		fail("timed out");
	}

	private static AlertDialog shownDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Progress dialogs and dialogs no longer showing are ignored, so a loading spinner is
		// never taken for an error or a question.
		return dialog != null && !(dialog instanceof android.app.ProgressDialog) && dialog.isShowing() ? dialog : null;
	}

	/** Opens an object as a tap on it does and waits until it is loaded or an error shows. */
	private static DetailsTabActivity open(String id, String type) throws Exception {
		// Clears the latest dialog, so a dialog from an earlier screen does not end the wait below
		// at once.
		ShadowDialog.reset();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailsTabActivity.class).putExtra("objectId", id).putExtra("objectType", type);
		final DetailsTabActivity activity = Robolectric.buildActivity(DetailsTabActivity.class, intent).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Ends on loaded data or on any shown dialog, whether an error or a question such
				// as the audio offer.
				return activity.getCurrentObjectData() != null || shownDialog() != null;
			}
		});
		// One more idle runs work posted after the data arrived, such as filling the page.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static WebView webView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		// Depth-first in child order; the first WebView found wins.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = webView(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static String page(View root) {
		WebView view = webView(root);
		// Null when there is no WebView or nothing was loaded with loadDataWithBaseURL; pages
		// loaded by URL are not seen.
		return view == null || shadowOf(view).getLastLoadDataWithBaseURL() == null ? null : shadowOf(view).getLastLoadDataWithBaseURL().data;
	}

	private static String tabs(DetailsTabActivity activity) {
		ActionBar bar = activity.getSupportActionBar();
		StringBuilder tabs = new StringBuilder();
		// Example: "Details,Bilder,Karte,Offline" for the first tour.
		for (int i = 0; i < bar.getTabCount(); i++) {
			tabs.append(i > 0 ? "," : "").append(bar.getTabAt(i).getText());
		}
		return tabs.toString();
	}

	private static Fragment select(DetailsTabActivity activity, String tab) {
		ActionBar bar = activity.getSupportActionBar();
		for (int i = 0; i < bar.getTabCount(); i++) {
			// If no tab has this text, nothing is selected and the fragment already shown is
			// returned.
			if (tab.equals(bar.getTabAt(i).getText())) {
				bar.selectTab(bar.getTabAt(i));
			}
		}
		// Lets the tab's fragment transaction run before the container is queried.
		shadowOf(Looper.getMainLooper()).idle();
		return activity.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
	}

	@Test
	public void eachObjectTypeShowsItsTabsAndPage() throws Exception {
		// Resets the location singleton so no fix is known and no distance line is written.
		Gps.none();
		DetailsTabActivity tour = open("1001", "tour");
		assertEquals("Details,Bilder,Karte,Offline", tabs(tour));
		String html = page(tour.getWindow().getDecorView());
		// no position known: no distance line
		assertFalse(html.contains(tour.getString(R.string.Entfernung_von_hier)));
		assertTrue(html.contains("Lauschtour Kloster Oberschönenfeld"));
		assertTrue(html.contains("weather://fullscreen/1001"));
		// A leftover brace would mean an unfilled template placeholder.
		assertFalse(html.contains("{"));
		// the images tab: a tap on a thumbnail shows the image full screen
		GridView gallery = (GridView) ((ViewGroup) select(tour, "Bilder").getView()).getChildAt(0);
		assertTrue(gallery.getAdapter().getCount() > 0);
		gallery.performItemClick(null, 0, 0);
		Intent fullscreen = shadowOf(tour).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), fullscreen.getComponent().getClassName());
		assertTrue(fullscreen.getBooleanExtra("fullscreen", false));
		assertNotNull(select(tour, "Karte").getView().findViewById(R.id.base_map_container));
		assertTrue(page(select(tour, "Offline").getView()).contains("Kartenausschnitt"));

		// a tour with an elevation profile gets its tab; the profile opens full screen
		DetailsTabActivity hike = open("1003", "tour");
		assertEquals("Details,Profil,Karte,Offline", tabs(hike));
		// The pattern takes the fullscreen link up to its closing quote.
		java.util.regex.Matcher link = java.util.regex.Pattern.compile("fullscreen://9601/[^\"]+").matcher(page(select(hike, "Profil").getView()));
		assertTrue(link.find());
		UriHandler.handleUrl(hike, link.group());
		fullscreen = shadowOf(hike).getNextStartedActivity();
		assertTrue(fullscreen.getStringExtra("url").startsWith("webimage://"));
		assertEquals("Wanderung zum Grünten", fullscreen.getStringExtra("headerText"));

		// each type gets its own template; only the ski resort has lifts
		String poi = page(open("2001", "poi").getWindow().getDecorView());
		assertTrue(poi.contains("Fuggerei"));
		// its homepage keeps its secure address
		assertTrue(poi.contains("href=\"https://www.fuggerei.example\""));
		// a related object's link; with no position known its distance is left out
		String withCondition = page(open("2002", "poi").getWindow().getDecorView());
		assertTrue(withCondition.contains("showobject://condition/6001/"));
		// ": null" would be a missing distance written into the page.
		assertFalse(withCondition.contains(": null"));
		assertTrue(page(open("3001", "hut").getWindow().getDecorView()).contains("Otto-Mayr-Hütte"));
		assertTrue(page(open("4001", "offer").getWindow().getDecorView()).contains("openbookingurl://"));
		assertTrue(page(open("6001", "condition").getWindow().getDecorView()).contains("Schnee ab 1400 m"));
		DetailsTabActivity ski = open("5001", "skiresort");
		assertTrue(tabs(ski).contains("Lifte"));
		// Reuses the first tour to show the tab is tied to the type.
		assertFalse(tabs(tour).contains("Lifte"));
	}

	@Test
	public void aFailedLoadShowsTheConnectionErrorAndTheCacheServesOffline() throws Exception {
		// An id the test expects the server not to serve, so open returns on the error dialog.
		DetailsTabActivity missing = open("9999", "tour");
		AlertDialog error = shownDialog();
		assertEquals("Verbindungsfehler", shadowOf(error).getTitle().toString());
		// Confirming the error closes the details screen.
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(missing.isFinishing());

		// This open, while the server runs, fills the cache that the offline open below must use.
		open("2002", "poi");
		SERVER.stop();
		try {
			DetailsTabActivity offline = open("2002", "poi");
			assertNotNull(offline.getCurrentObjectData());
			assertTrue(page(offline.getWindow().getDecorView()).contains("Aussichtspunkt Grünten"));
		}
		finally {
			// In finally, so later tests still have a server when an assertion fails.
			SERVER.start();
		}
	}

	@Test
	public void menuActionsDoTheirWork() throws Exception {
		DetailsTabActivity tour = open("1001", "tour");
		// The menu is built and prepared by hand; preparing again after an action refreshes titles
		// and visibility.
		MenuBuilder menu = new MenuBuilder(tour);
		tour.onCreateOptionsMenu(menu);
		tour.onPrepareOptionsMenu(menu);
		tour.onOptionsItemSelected(menu.findItem(R.id.details_menu_memo));
		assertTrue(FavoritesAccess.getManager(tour).isInMemo("1001"));
		tour.onPrepareOptionsMenu(menu);
		assertEquals("Vom Merkzettel entfernen", menu.findItem(R.id.details_menu_memo).getTitle().toString());

		// Parallel arrays; null means share, which starts a chooser and is checked by action
		// instead of component.
		int[] items = { R.id.details_menu_weather, R.id.details_menu_comment, R.id.details_menu_condition, R.id.details_menu_share };
		String[] opened = { WeatherDetailsActivity.class.getName(), CommentActivity.class.getName(), ConditionActivity.class.getName(), null };
		for (int i = 0; i < items.length; i++) {
			tour.onOptionsItemSelected(menu.findItem(items[i]));
			Intent next = shadowOf(tour).getNextStartedActivity();
			assertEquals(opened[i] == null ? Intent.ACTION_CHOOSER : opened[i], opened[i] == null ? next.getAction() : next.getComponent().getClassName());
		}
		// route guidance first offers saving offline; later starts it at once
		ShadowDialog.reset();
		tour.onOptionsItemSelected(menu.findItem(R.id.details_menu_navigation));
		// The negative answer declines saving offline, and guidance starts straight away.
		shownDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(de.mirorix.routeguidance.RouteGuidanceActivity.class.getName(), shadowOf(tour).getNextStartedActivity().getComponent().getClassName());
		// the own lists are offered once the user has one
		assertFalse(menu.findItem(R.id.details_menu_lists).isVisible());
		FavoritesAccess.getManager(tour).addNewCustomCategory("Sommer");
		tour.onPrepareOptionsMenu(menu);
		tour.onOptionsItemSelected(menu.findItem(R.id.details_menu_lists));
		// Item 0 is the list just added.
		shadowOf(shownDialog()).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1001", FavoritesAccess.getManager(tour).loadElements(FavoritesAccess.getManager(tour).getFavoriteCategory("Sommer")).get(0).getId());

		ShadowDialog.reset();
		tour.onOptionsItemSelected(menu.findItem(R.id.details_menu_pdf));
		AlertDialog layouts = shownDialog();
		// With a single layout no choice is shown, so both cases are handled.
		if (layouts != null) {
			shadowOf(layouts).clickOnItem(0);
		}
		assertTrue(shadowOf(tour).getNextStartedActivity().getStringExtra("url").endsWith("/1001.pdf"));

		// saving offline needs the storage; once saved, the calling list is told to refresh
		assertTrue(menu.findItem(R.id.details_menu_offline).isVisible());
		ShadowDialog.reset();
		tour.onOptionsItemSelected(menu.findItem(R.id.details_menu_offline));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shownDialog() != null;
			}
		});
		// Storage is not mounted yet, so the save stops at the storage message.
		assertTrue(shadowOf(shownDialog()).getMessage().toString().contains("SD-Karte"));
		// Nothing was saved, so no result is set.
		assertNull(shadowOf(tour).getResultIntent());
		shownDialog().dismiss();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers block counts for the storage directory so the save finds room.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144, 262144);
		// Kept to tell the reloaded object apart from the one shown before.
		final de.mirorix.objects.DetailedTourOrPoi shown = tour.getCurrentObjectData();
		tour.onOptionsItemSelected(menu.findItem(R.id.details_menu_offline));
		final DetailsTabActivity saved = tour;
		// the saved object is loaded again (a load still running would end in the next test)
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(saved).getResultIntent() != null && saved.getCurrentObjectData() != shown;
			}
		});
		assertTrue(shadowOf(tour).getResultIntent().getBooleanExtra("FORCE_REFRESH", false));
		// with the tour's images, as the image host gave them: its thumbnails and full size
		File images = de.mirorix.images.ImageLoaderManager.getImageLoaderCacheDir(tour);
		assertTrue(new File(images, new de.mirorix.images.ImageLoaderManager.ImageToLoad("9102", 1024, 0, false).getFilename()).length() > 0);
	}

	@Test
	public void pageLinksOpenTheirScreens() throws Exception {
		DetailsTabActivity tour = open("1001", "tour");
		// The handled URL is the link createRegionLink builds, rejoined after its prefix.
		UriHandler.handleUrl(tour, "showobject://region/1101/" + UriHandler.createRegionLink("1101", "Allgäu").replace("showobject://region/1101/", ""));
		Intent region = shadowOf(tour).getNextStartedActivity();
		assertEquals(RegionDetailsActivity.class.getName(), region.getComponent().getClassName());
		assertEquals("Allgäu", region.getStringExtra("headerText"));
		// A link to the shown object opens details again with its id.
		UriHandler.handleUrl(tour, UriHandler.createTourOrPoiLink(tour.getCurrentObjectData()));
		assertEquals("1001", shadowOf(tour).getNextStartedActivity().getStringExtra("objectId"));
		// a comment's photo on the page opens the comment's gallery
		assertTrue(page(tour.getWindow().getDecorView()).contains("href=\"commentgallery://0/0\""));
		UriHandler.handleUrl(tour, "commentgallery://0/0");
		assertEquals("Am Klosterweiher", shadowOf(tour).getNextStartedActivity().getStringExtra("headerText"));
		UriHandler.handleUrl(tour, "sendfeedback://1001");
		assertEquals(ShortcomingsDetectiveActivity.class.getName(), shadowOf(tour).getNextStartedActivity().getComponent().getClassName());

		// booking asks first; only OK opens the provider's page
		ShadowDialog.reset();
		UriHandler.handleUrl(tour, "openbookingurl://http://booking.example/4001");
		shownDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Null: declining started nothing.
		assertNull(shadowOf(tour).getNextStartedActivity());
		UriHandler.handleUrl(tour, "openbookingurl://http://booking.example/4001");
		shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://booking.example/4001", shadowOf(tour).getNextStartedActivity().getStringExtra("url"));
	}

	@Test
	public void aPlannedPublicTransportRouteIsCalculatedAgainOnItsPage() throws Exception {
		// the planner's stored route: by bus from Augsburg to the monastery
		RoutingContainer.instance().clear();
		// on foot (the network chosen last stays chosen)
		Routing.setSelectedRoutingNetwork("Outdoor");
		// The same singleton cleared above; storing reads the plan from it.
		RoutingContainer plan = RoutingContainer.instance();
		plan.setObjectId("4711");
		plan.setTitle("Mit dem Bus zum Kloster");
		plan.addItem(new RoutingAddress(48.3655, 10.8856, "Augsburg Hauptbahnhof"));
		plan.addItem(new RoutingAddress(48.3533, 10.7575, "Klosterladen 100% Bio"));
		plan.addItem(new RoutingAddress(48.3452, 10.7689, "Aussichtspunkt Schwarzachtal"));
		plan.toggleOepnv(0);
		final DetailsTabActivity tour = open("1001", "tour");
		// Saving adds the route to the memo in the background, hence the wait.
		Routing.storeAsRoutingTour(tour, plan);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return FavoritesAccess.getManager(tour).isInMemo("4711");
			}
		});

		final DetailsTabActivity route = open("4711", "routingTour");
		View page = route.getSupportFragmentManager().findFragmentById(R.id.realtabcontent).getView();
		// Relies on the recalculate button being the last child of the tab's root view.
		Button calculate = (Button) ((ViewGroup) page).getChildAt(((ViewGroup) page).getChildCount() - 1);
		assertEquals("Route neu berechnen", calculate.getText().toString());
		calculate.performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return page(route.getWindow().getDecorView()).contains("Abfahrt");
			}
		});
		String html = page(route.getWindow().getDecorView());
		// Quotes in stop names come out as HTML entities.
		assertTrue(html.contains("Bus 601 bis &quot;Kloster Oberschönenfeld&quot;"));
		// a percent sign in a stop's name is text, and the walk from it follows
		assertTrue(html.contains("Klosterladen 100% Bio"));
		// An empty bold element would mean a missing value in a route step.
		assertFalse(html.contains("<b></b>"));
	}

	@Test
	public void audioGuideOffersTheMissingFileThenPlays() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final File file = new File(MyApplication.getAlpRegioCacheDirectory(), "lauschtour_oberschoenenfeld.mp3");
		// Registers this file's media info with a duration of 90000 ms, so the player reports
		// 01:30.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), android.net.Uri.fromFile(file)),
				new ShadowMediaPlayer.MediaInfo(90000, 0));
		DetailsTabActivity tour = open("1001", "tour");
		// The player shows even before the file exists.
		assertEquals(View.VISIBLE, tour.findViewById(R.id.detailsMediaPlayer).getVisibility());
		AlertDialog offer = shownDialog();
		assertEquals(tour.getString(R.string.Der_Audiokommentar_ist_aktuell_nicht_auf_Ihrem_Geraet_verfuegbar__Soll_dieser_jetzt_geladen_werden_),
				shadowOf(offer).getMessage().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the download has written bytes to the file.
				return file.length() > 0;
			}
		});
		View play = tour.findViewById(R.id.audioPlayerButtonPlay);
		play.performClick();
		assertEquals("01:30", ((TextView) tour.findViewById(R.id.audioPlayerTotalTextView)).getText().toString());
		// one tap after the download plays (the button shows pause)
		assertEquals(R.drawable.btn_pause, shadowOf(play.getBackground()).getCreatedFromResId());
		tour.findViewById(R.id.audioPlayerButtonFwd).performClick();
		// After one forward tap from the start, the position reads 00:15.
		assertEquals("00:15", ((TextView) tour.findViewById(R.id.audioPlayerProgressTextView)).getText().toString());
	}

	@Test
	public void weatherRegionAndQrScreens() throws Exception {
		Intent weather = new Intent(RuntimeEnvironment.getApplication(), WeatherDetailsActivity.class).putExtra("OBJECT_ID", "1001");
		WeatherDetailsActivity days = Robolectric.buildActivity(WeatherDetailsActivity.class, weather).setup().get();
		// More than one day page.
		assertTrue(((ViewPager) days.findViewById(R.id.navigation_grid_fragment_viewpager)).getAdapter().getCount() > 1);

		Intent regionIntent = new Intent(RuntimeEnvironment.getApplication(), RegionDetailsActivity.class).putExtra("objectId", "1101").putExtra("headerText", "Allgäu");
		final RegionDetailsActivity region = Robolectric.buildActivity(RegionDetailsActivity.class, regionIntent).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The region page loads in the background; wait for any HTML first.
				return page(region.getWindow().getDecorView()) != null;
			}
		});
		assertTrue(page(region.getWindow().getDecorView()).contains("showobject://tour/"));

		QRCodeHelpActivity help = Robolectric.buildActivity(QRCodeHelpActivity.class).setup().get();
		assertTrue(page(help.getWindow().getDecorView()).contains("Stillhalten"));
		// Tapping the help page opens the scanner screen.
		help.findViewById(R.id.qrcodeHelpWebView).performClick();
		Intent scan = shadowOf(help).getNextStartedActivity();
		assertEquals(QRCodeActivity.class.getName(), scan.getComponent().getClassName());
	}
}

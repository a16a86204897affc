package de.mirorix.navigation;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import de.mirorix.activities.AltitudeCollectorActivity;
import de.mirorix.activities.DetailListTabActivity;
import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.activities.MainActivity;
import de.mirorix.activities.SkiresortActivity;
import de.mirorix.activities.SplashScreenActivity;
import de.mirorix.activities.SubmenuNavigationActivity;
import de.mirorix.activities.WebViewActivity;
import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.application.AppProperties;
import de.mirorix.application.MyApplication;

import java.time.Duration;

import de.mirorix.LocalApiServer;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	/**
	 * As a class rule the server is applied once around the whole class, not around each test.
	 */
	@ClassRule
	public static final LocalApiServer SERVER = new LocalApiServer();

	/** The next activity the given one started, after the background work that started it. */
	private static Intent nextStarted(Activity activity) throws InterruptedException {
		// The loop runs up to 200 rounds of 25 ms, about five seconds, and returns null if no
		// start appears in that time.
		for (int i = 0; i < 200; i++) {
			// Each round first runs the pending main-thread tasks, so that a start posted back
			// from background work is actually delivered.
			ShadowLooper.shadowMainLooper().idle();
			Intent intent = shadowOf(activity).getNextStartedActivity();
			if (intent != null) {
				return intent;
			}
			// The real sleep gives the background thread time to work, which idling the looper
			// alone does not do.
			Thread.sleep(25);
		}
		return null;
	}

	private static AbsListView menuList(Activity activity) {
		// The method descends from the fragment container through each first child until it
		// reaches the list. Every view on that path must be a ViewGroup, or the cast throws.
		View view = ((ViewGroup) activity.findViewById(R.id.fragment_container)).getChildAt(0);
		while (!(view instanceof AbsListView)) {
			view = ((ViewGroup) view).getChildAt(0);
		}
		return (AbsListView) view;
	}

	@Test
	public void startGoesFromTheSplashToTheMainMenuAndItsSubmenus() throws Exception {
		ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
		// Advancing the main looper by the splash duration from resources fires the delayed start
		// of the main menu without waiting in real time.
		ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(splash.get().getResources().getInteger(R.integer.splash_time)));
		Intent start = shadowOf(splash.get()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
		// Besides starting the main menu, the splash must finish itself.
		assertTrue(splash.get().isFinishing());

		// MainActivity is built from the intent the splash actually sent, so any extras it set are
		// carried along.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
		AbsListView menu = menuList(main);
		// the testing-server entry is read but not shown; standard titles are translated
		assertEquals(10, menu.getAdapter().getCount());
		assertEquals("Touren", ((NavigationItem) menu.getAdapter().getItem(0)).getTitle());
		assertEquals("Routenführung von A nach B", ((NavigationItem) menu.getAdapter().getItem(3)).getTitle());
		assertTrue(AppProperties.supportsRouteGuidance());
		// With a null view, only the position and id reach the list's click listener.
		menu.performItemClick(null, 0, 0);
		Intent submenu = nextStarted(main);
		assertEquals(SubmenuNavigationActivity.class.getName(), submenu.getComponent().getClassName());
		assertEquals("Touren", submenu.getStringExtra("headerText"));

		// The submenu is built from the intent MainActivity started, so its header text and
		// entries are the ones passed along.
		SubmenuNavigationActivity tours = Robolectric.buildActivity(SubmenuNavigationActivity.class, submenu).setup().get();
		AbsListView entries = menuList(tours);
		assertEquals(9, entries.getAdapter().getCount());
		// a leaf resolves its uri in the background: tour://1001 opens that tour
		entries.performItemClick(null, 5, 5);
		Intent details = nextStarted(tours);
		assertEquals(DetailsTabActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("1001", details.getStringExtra("objectId"));
		assertEquals("tour", details.getStringExtra("objectType"));
	}

	@Test
	public void infoButtonOpensTheInfoMenuWithTheLegalPages() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.mainactivity_btn_info_layout).performClick();
		Intent info = nextStarted(main);
		// The info menu travels as one parcelable NavigationItem under "navigationMenu", and its
		// children are read back by index in display order.
		NavigationItem menu = info.getParcelableExtra("navigationMenu");
		assertEquals("file://impressum.html", menu.getNavigationItem(0).getUri());
		assertEquals("file://Privacy.html", menu.getNavigationItem(1).getUri());
		assertEquals("file://Acknowledgements.html", menu.getNavigationItem(2).getUri());
		assertEquals("menu://downloadAdditionalMedia", menu.getNavigationItem(3).getUri());
		assertEquals("market://details?id=de.mirorix.alpregio.LauschtourBayerischSchwaben", menu.getNavigationItem(4).getUri());

		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class,
				NavigationItemsHelper.getIntentFromUri(main, "file://impressum.html", "Impressum")).setup().get();
		// Robolectric's WebView shadow records the last loadDataWithBaseURL call, so the page's
		// HTML can be checked without rendering it.
		String html = shadowOf((android.webkit.WebView) page.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("<h1>Impressum</h1>"));
	}

	@Test
	public void menuUrisResolveToTheirScreens() {
		// The helper needs only a Context, so a bare activity is enough here.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// menu://<id> matches exactly: skiresorts and skiresortsList are different screens
		assertEquals(SkiresortActivity.class.getName(), NavigationItemsHelper.getIntentFromUri(activity, "menu://skiresorts", "Skigebiete").getComponent().getClassName());
		Intent list = NavigationItemsHelper.getIntentFromUri(activity, "menu://skiresortsList", "Alle Skigebiete");
		assertEquals(DetailListTabActivity.class.getName(), list.getComponent().getClassName());
		// The default of true means the check only passes if the intent explicitly sets snowreport
		// to false.
		assertFalse(list.getBooleanExtra("snowreport", true));

		// a sort key makes the category tree uri an object list opening on that tab
		Intent sorted = NavigationItemsHelper.getIntentFromUri(activity, "menu://tours?sort=distance", "Touren in der Nähe");
		assertEquals(DetailListTabActivity.class.getName(), sorted.getComponent().getClassName());
		assertEquals("distance", sorted.getStringExtra("startTabKey"));
		// The uri names no ids; the helper supplies 8010,8011 for the tours category tree.
		assertEquals("8010,8011", sorted.getStringExtra("categoryIds"));
		Intent extern = NavigationItemsHelper.getIntentFromUri(activity, "menu://tourlist/1001,1004?sort=alphabet", "Lauschtouren");
		// For tourlist, the ids in the path pass unchanged into externObjectIds, and the list runs
		// in extern object mode.
		assertEquals(DetailListTabActivity.MODE_EXTERN_OBJECT_LIST, extern.getIntExtra("ACTIVITY_MODE", 0));
		assertEquals("1001,1004", extern.getStringExtra("externObjectIds"));

		assertEquals(DetailListTabActivity.MODE_FAVORITES_RECENT,
				NavigationItemsHelper.getIntentFromUri(activity, "menu://favourites/recent", "Zuletzt angesehen").getIntExtra("ACTIVITY_MODE", 0));
		assertEquals("memo", NavigationItemsHelper.getIntentFromUri(activity, "menu://memos", "Merkzettel").getStringExtra("categoryName"));

		Intent collector = NavigationItemsHelper.getIntentFromUri(activity, "menu://altitudeCollector/1000", "Höhenmeter sammeln");
		assertEquals(AltitudeCollectorActivity.class.getName(), collector.getComponent().getClassName());
		assertEquals("Höhenmeter sammeln", collector.getStringExtra("headerKey"));
		// The number after altitudeCollector becomes an int extra, and the title passed in becomes
		// headerKey.
		assertEquals(1000, collector.getIntExtra(AltitudeCollectorActivity.ALTITUDE_SUM_KEY, 0));

		Intent feedback = NavigationItemsHelper.getIntentFromUri(activity, "menu://feedback", "Feedback");
		// The subject is not the title "Feedback" that was passed in, but a longer text that names
		// the app.
		assertEquals("Feedback für Lauschtour Bayerisch-Schwaben", feedback.getStringExtra(Intent.EXTRA_SUBJECT));

		// An unknown menu id yields null instead of an intent, and canHandleUri agrees, so callers
		// can check a uri before building from it.
		assertNull(NavigationItemsHelper.getIntentFromUri(activity, "menu://unknown", "?"));
		assertFalse(NavigationItemsHelper.canHandleUri("menu://unknown"));
	}

	@Test
	public void testingServerEntryPointsTheAppAtTheLocalServer() {
		// This port and path belong to the local server, which the main menu's testing-server
		// entry points the app at.
		assertEquals("http://127.0.0.1:8765/api/", MyApplication.getApiHostUrl());
	}
}

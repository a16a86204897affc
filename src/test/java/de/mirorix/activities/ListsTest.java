/*
 * Exercises the list screens under Robolectric against one local API server per class: category
 * and region choosers, the what-where filter, tour, snow, offer, condition and track lists,
 * search, deep links, memos, favourites and offline lists. Static helpers start activities with an
 * explicit class and an optional caller. They poll the main looper until background loads land,
 * locate the ListFragment in a container, tap a row by its text and read the titles of the
 * DetailListFragment. Several tests clear singleton fields by reflection, or stop the server to
 * read stored data, and restart it in `finally` so later tests find it running.
 * FavoritesCategoryTest reuses `openList` and `rows`.
 */
package de.mirorix.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.fragments.CategoryListFragment;
import de.mirorix.fragments.DetailListFragment;
import de.mirorix.fragments.MapFragmentContainer;
import de.mirorix.fragments.RegionListFragment;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.uifilter.WWFilterFragmentBase;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import de.mirorix.LocalApiServer;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The list screens: category and region choosers, the what-where filter and the object list's tabs and search. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

	/**
	 * The server rule wraps the whole class once, so every test shares it. A test that stops it
	 * must start it again.
	 */
	@ClassRule
	public static final LocalApiServer SERVER = new LocalApiServer();

	/** Runs the main thread until done holds (background tasks run meanwhile). */
	static boolean until(Callable<Boolean> done) throws Exception {
		// Checks before idling, so a condition that already holds returns at once. After 400
		// rounds of 20 ms, about 8 s, it returns false instead of failing, and callers wrap it in
		// assertTrue where the outcome matters.
		for (int i = 0; i < 400; i++) {
			if (done.call()) {
				return true;
			}
			ShadowLooper.shadowMainLooper().idle();
			Thread.sleep(20);
		}
		return false;
	}

	/**
	 * Sets the component on the given intent, which the caller's intent keeps. The calling
	 * activity is set on the shadow before setup, so it is already in place while the lifecycle
	 * runs, and a chooser then has a caller to finish with a result to.
	 */
	static <T extends Activity> T start(Class<T> type, Intent intent, Activity caller) {
		intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), type);
		org.robolectric.android.controller.ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		if (caller != null) {
			shadowOf(controller.get()).setCallingActivity(caller.getComponentName());
		}
		return controller.setup().get();
	}

	/**
	 * Waits until the fragment in the container is a ListFragment whose adapter has at least one
	 * row. The poll's result is not checked, so after a timeout the lookup below throws or yields
	 * whatever adapter the fragment has.
	 */
	static ListAdapter shownList(final Activity activity, final int container) throws Exception {
		until(() -> {
			Fragment f = ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager().findFragmentById(container);
			return f instanceof android.support.v4.app.ListFragment && ((android.support.v4.app.ListFragment) f).getListAdapter() != null
					&& ((android.support.v4.app.ListFragment) f).getListAdapter().getCount() > 0;
		});
		return ((android.support.v4.app.ListFragment) ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager()
				.findFragmentById(container)).getListAdapter();
	}

	/**
	 * Compares `String.valueOf` of each adapter item, so a match relies on the item's `toString`.
	 * The first match is clicked with a null view and its position as id; no match raises an
	 * AssertionError naming the text.
	 */
	static void tapRow(Activity activity, int container, String text) throws Exception {
		ListAdapter adapter = shownList(activity, container);
		ListView list = ((android.support.v4.app.ListFragment) ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager()
				.findFragmentById(container)).getListView();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (String.valueOf(adapter.getItem(i)).equals(text)) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** An object list once loaded, with its tabs shown. */
	static DetailListTabActivity openList(Intent intent) throws Exception {
		// Navigation mode 2 is the action bar's tab mode, so this waits for the tabs and for at
		// least one loaded object. The poll's result is ignored, and an empty list is returned
		// after about 8 s.
		final DetailListTabActivity list = start(DetailListTabActivity.class, intent, null);
		until(() -> list.getSupportActionBar().getNavigationMode() == 2 && list.getObjectContainer().size() > 0);
		return list;
	}

	static List<String> rows(DetailListTabActivity list) throws Exception {
		// Idles first so a tab switch or reload that is still pending reaches the adapter. Every
		// item is cast to TourOrPoi.
		ShadowLooper.shadowMainLooper().idle();
		ListAdapter adapter = ((DetailListFragment) list.getSupportFragmentManager().findFragmentById(R.id.realtabcontent)).getListAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			titles.add(((TourOrPoi) adapter.getItem(i)).getTitle());
		}
		return titles;
	}

	static void tab(DetailListTabActivity list, String tag) {
		// Selects the tab by its fragment tag, then runs the posted fragment transaction.
		list.getActionBarManager().selectNavigationItem(list.getSupportActionBar(), tag);
		ShadowLooper.shadowMainLooper().idle();
	}

	@Test
	public void whatWhereFilterPicksWhatAndWhereListsThemAndResets() throws Exception {
		// The filter starts with an empty intent, so nothing is picked yet.
		final WWFilterActivity filter = start(WWFilterActivity.class, new Intent(), null);
		WWFilterFragmentBase fragment = filter.getFragment(WWFilterFragmentBase.class);
		// finding without a pick is refused
		filter.findViewById(R.id.wwfilter_find).performClick();
		assertEquals(filter.getString(R.string.Sie_haben_keine_Auswahl_getroffen_), ShadowToast.getTextOfLatestToast());

		filter.findViewById(R.id.wwfilter_what).performClick();
		Intent what = shadowOf(filter).getNextStartedActivity();
		// Started with the filter as caller, the chooser finishes with a result on a tap instead
		// of opening the region chooser.
		CategoryChooserActivity chooser = start(CategoryChooserActivity.class, what, filter);
		tapRow(chooser, R.id.fragment_container, "Alles in Touren");
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		// "Alles in Touren" returns both tour category ids joined by a comma.
		assertEquals("8010,8011", shadowOf(chooser).getResultIntent().getStringExtra("categoryIds"));
		// Activities built separately get no results from Robolectric, so the chooser's result is
		// handed to the filter by hand.
		shadowOf(filter).receiveResult(what, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());

		filter.findViewById(R.id.wwfilter_where).performClick();
		Intent where = shadowOf(filter).getNextStartedActivity();
		// The region chooser is limited to the categories picked under "what".
		assertEquals("8010,8011", where.getStringExtra("categoryIds"));
		RegionChooserActivity regions = start(RegionChooserActivity.class, where, filter);
		tapRow(regions, R.id.realtabcontent, "Allgäu");
		shadowOf(filter).receiveResult(where, Activity.RESULT_OK, shadowOf(regions).getResultIntent());
		// The picked region's name replaces the label of the "where" button.
		assertEquals("Allgäu", ((android.widget.Button) filter.findViewById(R.id.wwfilter_where)).getText().toString());

		filter.findViewById(R.id.wwfilter_find).performClick();
		Intent found = shadowOf(filter).getNextStartedActivity();
		// Allgäu is sent as region id 1101, and only one tour in it matches.
		assertArrayEquals(new String[] { "1101" }, found.getStringArrayExtra("regions"));
		assertEquals(Arrays.asList("Wanderung zum Grünten"), rows(openList(found)));

		shadowOf(filter).clickMenuItem(R.id.reset_menu_item);
		// Reset returns the "what" button to its default label.
		assertEquals(filter.getString(R.string.Was), ((android.widget.Button) filter.findViewById(R.id.wwfilter_what)).getText().toString());
	}

	@Test
	public void categoryChooserGoesThroughTheRegionChooserToTheRankedList() throws Exception {
		Intent intent = new Intent().putExtra("treeType", "TOUR").putExtra("addAllOption", true);
		CategoryChooserActivity chooser = start(CategoryChooserActivity.class, intent, null);
		tapRow(chooser, R.id.fragment_container, "Wanderung");
		// With no caller, a category tap opens the region chooser instead of returning.
		Intent regionIntent = shadowOf(chooser).getNextStartedActivity();
		assertEquals(RegionChooserActivity.class.getName(), regionIntent.getComponent().getClassName());

		RegionChooserActivity regions = start(RegionChooserActivity.class, regionIntent, null);
		tapRow(regions, R.id.realtabcontent, "Alle Regionen");
		Intent listIntent = shadowOf(regions).getNextStartedActivity();
		// "Alle Regionen" leaves the regions extra out altogether, so no region limits the list.
		assertNull(listIntent.getStringArrayExtra("regions"));
		DetailListTabActivity list = openList(listIntent);
		// The category chooser's route opens the list on the ranking tab.
		assertEquals("RANKING", list.getSupportFragmentManager().findFragmentById(R.id.realtabcontent).getTag());
		assertEquals(Arrays.asList("Wanderung zum Grünten", "Lauschtour Kloster Oberschönenfeld", "Lauschtour Nördlinger Stadtmauer"), rows(list));

		// started without a tree type, the choice still opens the list
		RegionChooserActivity untyped = start(RegionChooserActivity.class, new Intent().putExtra("categoryIds", "8010"), null);
		tapRow(untyped, R.id.realtabcontent, "Alle Regionen");
		assertEquals(DetailListTabActivity.class.getName(), shadowOf(untyped).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tourListTabsSortByTheirKey() throws Exception {
		DetailListTabActivity list = openList(new Intent().putExtra("treeType", "TOUR").putExtra("categoryIds", "8010,8011")
				.putExtra("headerText", "Touren").putExtra("startTabKey", "alphabet"));
		// Tab tags in the order the action bar holds them.
		assertEquals(Arrays.asList("DISTANCE", "ALPHABET", "DIFFICULTY", "DURATION", "LENGTH", "RANKING", "MAP", "AR"),
				list.getActionBarManager().getFragmentsTags());
		assertEquals(Arrays.asList("Lauschtour Kloster Oberschönenfeld", "Lauschtour Nördlinger Stadtmauer", "Radtour am Lech",
				"Wanderung zum Grünten"), rows(list));
		tab(list, "RANKING");
		assertEquals("Wanderung zum Grünten", rows(list).get(0));
		// a tab opened after loading offers the refresh too
		assertTrue(list.getSupportFragmentManager().findFragmentByTag("RANKING").getArguments().getBoolean("allow_refresh_elements"));
		tab(list, "LENGTH");
		// Length order differs from duration order at the last two entries.
		assertEquals(Arrays.asList("Lauschtour Nördlinger Stadtmauer", "Lauschtour Kloster Oberschönenfeld", "Wanderung zum Grünten",
				"Radtour am Lech"), rows(list));
		tab(list, "DURATION");
		assertEquals(Arrays.asList("Lauschtour Nördlinger Stadtmauer", "Lauschtour Kloster Oberschönenfeld", "Radtour am Lech",
				"Wanderung zum Grünten"), rows(list));
		// the map tab shows the same objects; a reload reaches it without a cast
		tab(list, "MAP");
		// The map tab's fragment is not a DetailListFragment.
		assertTrue(list.getSupportFragmentManager().findFragmentById(R.id.realtabcontent) instanceof MapFragmentContainer);
		list.loadElementsForceRefresh();
		// After a forced reload the container holds all four tours again.
		until(() -> list.getObjectContainer().size() == 4);
	}

	@Test
	public void searchKeepsTheHitsAndSaysWhenThereIsNone() throws Exception {
		final DetailListTabActivity list = openList(new Intent().putExtra("treeType", "TOUR").putExtra("categoryIds", "8010,8011")
				.putExtra("headerText", "Touren").putExtra("startTabKey", "alphabet"));
		// The search arrives as a new ACTION_SEARCH intent, the way a search from the system
		// reaches the screen.
		search(list, "Grünten");
		// the title comes after the hits are shown
		assertTrue(until(() -> (list.getString(R.string.Suche_nach__) + "Grünten”").equals(list.getSupportActionBar().getTitle())));
		assertEquals(Arrays.asList("Wanderung zum Grünten"), rows(list));
		// a percent sign is plain text, shown as typed
		list.closeSearchResults();
		search(list, "30 %");
		assertTrue(until(() -> (list.getString(R.string.Suche_nach__) + "30 %”").equals(list.getSupportActionBar().getTitle())));

		// home clears the search; a search without a hit says so
		list.closeSearchResults();
		search(list, "Zugspitze");
		// A query with no hit shows an alert dialog titled "no result".
		assertTrue(until(() -> list.getString(R.string.Kein_Ergebnis).equals(dialogTitle())));
	}

	/**
	 * Null while no alert dialog has been shown, so polls on it keep waiting.
	 */
	static String dialogTitle() {
		android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
	}

	static void search(DetailListTabActivity list, String query) throws Exception {
		// `onNewIntent` is protected, so reflection is used to deliver the search intent to the
		// running activity.
		java.lang.reflect.Method onNewIntent = DetailListTabActivity.class.getDeclaredMethod("onNewIntent", Intent.class);
		onNewIntent.setAccessible(true);
		onNewIntent.invoke(list, new Intent(Intent.ACTION_SEARCH).putExtra(android.app.SearchManager.QUERY, query));
	}

	@Test
	public void deepLinkOpensTheTourListOnTheGivenTab() throws Exception {
		// The path lists the object ids, and the `sort` query parameter picks the starting tab.
		DetailListTabActivity list = openList(new Intent(Intent.ACTION_VIEW, Uri.parse("alpregio://tours/1001,1002?sort=alphabet")));
		assertEquals("ALPHABET", list.getSupportFragmentManager().findFragmentById(R.id.realtabcontent).getTag());
		assertEquals(Arrays.asList("Lauschtour Kloster Oberschönenfeld", "Radtour am Lech"), rows(list));
		// `category/TOUR/8011` names a tree type and one category id, here the bike tour only.
		assertEquals(Arrays.asList("Radtour am Lech"), rows(openList(new Intent(Intent.ACTION_VIEW, Uri.parse("alpregio://category/TOUR/8011")))));
	}

	@Test
	public void snowReportAndOffersOfferTheirOwnSortTabs() throws Exception {
		Activity menu = Robolectric.buildActivity(Activity.class).setup().get();
		// The snow report menu entry gets its own tab set, led by last snowfall.
		DetailListTabActivity snow = openList(de.mirorix.navigation.NavigationItemsHelper.getIntentFromUri(menu, "menu://snowreport", "Schneebericht"));
		assertEquals(Arrays.asList("LASTSNOWFALL", "ALPHABET", "DISTANCE", "MAP", "AR"), snow.getActionBarManager().getFragmentsTags());
		assertEquals(Arrays.asList("Skigebiet Grünten"), rows(snow));
		// Offers open on a price tab chosen through the lowercase `startTabKey`.
		DetailListTabActivity offers = openList(new Intent().putExtra("treeType", "OFFER").putExtra("categoryIds", "8310").putExtra("startTabKey", "price"));
		assertEquals("PRICE", offers.getSupportFragmentManager().findFragmentById(R.id.realtabcontent).getTag());
		assertEquals(Arrays.asList("Stadtführung Nördlingen", "Lauschtour-Wochenende im Allgäu"), rows(offers));
	}

	@Test
	public void regionChooserHidesEmptyRegionsAndFindsByName() throws Exception {
		final RegionChooserActivity regions = start(RegionChooserActivity.class, new Intent().putExtra("treeType", "TOUR")
				.putExtra("categoryIds", "8011").putExtra("categoryName", "Radtour"), null);
		// Before the content check, Allgäu is listed although it holds no bike tour.
		assertTrue(rowsOf(shownList(regions, R.id.realtabcontent)).contains("Allgäu"));
		// only the Augsburg region holds a bike tour
		shadowOf(regions).clickMenuItem(R.id.regionchooseractivity_check_content);
		until(() -> !rowsOf(shownList(regions, R.id.realtabcontent)).contains("Allgäu"));
		assertTrue(rowsOf(shownList(regions, R.id.realtabcontent)).contains("Augsburg & Wittelsbacher Land"));
		// Checked again after the poll, since the poll's result is not asserted.
		assertTrue(!rowsOf(shownList(regions, R.id.realtabcontent)).contains("Allgäu"));

		// the geographic tab's spinners: country, province, then the region (only the non-empty one is left)
		regions.getSupportActionBar().setSelectedNavigationItem(1);
		ShadowLooper.shadowMainLooper().idle();
		assertEquals("Augsburg & Wittelsbacher Land", String.valueOf(((android.widget.Spinner) regions.findViewById(R.id.spinnerRegions)).getSelectedItem()));
		regions.findViewById(R.id.selectRegionButton).performClick();
		// The select button lists that region by its id, 1102.
		assertArrayEquals(new String[] { "1102" }, shadowOf(regions).getNextStartedActivity().getStringArrayExtra("regions"));

		// Tab 2 searches regions by name; lowercase "augs" still finds the Augsburg region.
		regions.getSupportActionBar().setSelectedNavigationItem(2);
		ShadowLooper.shadowMainLooper().idle();
		((android.widget.EditText) regions.findViewById(R.id.region_search_input)).setText("augs");
		until(() -> rowsOf(shownList(regions, R.id.realtabcontent)).contains("Augsburg & Wittelsbacher Land"));
		tapRow(regions, R.id.realtabcontent, "Augsburg & Wittelsbacher Land");
		assertArrayEquals(new String[] { "1102" }, shadowOf(regions).getNextStartedActivity().getStringArrayExtra("regions"));
	}

	@Test
	public void currentPositionWaitsForAFixAndListsWhatIsNearOnTheDistanceTab() throws Exception {
		// Clearing the LocationManagement singleton makes the test start with no fix. `finally`
		// clears it again so the Augsburg fix doesn't leak into later tests.
		java.lang.reflect.Field unique = de.mirorix.location.LocationManagement.class.getDeclaredField("unique");
		unique.setAccessible(true);
		unique.set(null, null);
		android.location.Location augsburg = new android.location.Location("gps");
		augsburg.setLatitude(48.37);
		augsburg.setLongitude(10.89);
		// The fix is stamped with the current time.
		augsburg.setTime(System.currentTimeMillis());
		try {
			RegionChooserActivity regions = start(RegionChooserActivity.class, new Intent().putExtra("treeType", "TOUR")
					.putExtra("categoryIds", "8010,8011").putExtra("categoryName", "Touren"), null);
			tapRow(regions, R.id.realtabcontent, "Aktuelle Position");
			// no fix yet: the chooser waits for one
			assertNull(shadowOf(regions).peekNextStartedActivity());
			assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
			// Handing the fix to the singleton releases the waiting chooser, which then starts the
			// list.
			de.mirorix.location.LocationManagement.instance().onLocationChanged(augsburg);
			Intent near = shadowOf(regions).getNextStartedActivity();
			// The position itself travels as a parcelable extra under this key.
			assertEquals(augsburg, near.getParcelableExtra("useUserLocationAsRegion"));
			DetailListTabActivity list = openList(near);
			assertEquals("DISTANCE", list.getSupportFragmentManager().findFragmentById(R.id.realtabcontent).getTag());
			// Near Augsburg, the list opens on the distance tab and holds two tours.
			assertEquals(Arrays.asList("Radtour am Lech", "Lauschtour Kloster Oberschönenfeld"), rows(list));

			// the what-where filter finds by the known position at once
			WWFilterActivity filter = start(WWFilterActivity.class, new Intent(), null);
			filter.findViewById(R.id.wwfilter_what).performClick();
			// The choosers' results are built by hand. The region id `useUserLocationAsRegion`
			// stands for the current position, which is already known here.
			shadowOf(filter).receiveResult(shadowOf(filter).getNextStartedActivity(), Activity.RESULT_OK,
					new Intent().putExtra("categoryIds", "8010").putExtra("categoryName", "Wanderung"));
			filter.findViewById(R.id.wwfilter_where).performClick();
			shadowOf(filter).receiveResult(shadowOf(filter).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
					.putExtra("regionId", "useUserLocationAsRegion").putExtra("regionName", filter.getString(R.string.Aktuelle_Position)));
			filter.findViewById(R.id.wwfilter_find).performClick();
			// Only one hike is found near the fix, with no wait for a new one.
			assertEquals(Arrays.asList("Lauschtour Kloster Oberschönenfeld"), rows(openList(shadowOf(filter).getNextStartedActivity())));
			shadowOf(filter).clickMenuItem(R.id.reset_menu_item);
		} finally {
			unique.set(null, null);
		}
	}

	/**
	 * Row texts as each item's `String.valueOf`, the same text that `tapRow` matches.
	 */
	static List<String> rowsOf(ListAdapter adapter) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			rows.add(String.valueOf(adapter.getItem(i)));
		}
		return rows;
	}

	@Test
	public void skiResortsByRegionAndBySearch() throws Exception {
		final SkiresortActivity ski = start(SkiresortActivity.class, new Intent().putExtra("headerText", "Skigebiete"), null);
		// Each round clicks the first navigation item again, until a click starts an activity,
		// since the menu may not be ready at first.
		until(() -> { ski.onNavigationItemClicked(ski.getNavigationMenu().getNavigationItem(0)); return shadowOf(ski).peekNextStartedActivity() != null; });
		Intent byRegion = shadowOf(ski).getNextStartedActivity();
		assertEquals("SKIRESORT", byRegion.getStringExtra("treeType"));
		assertEquals(Arrays.asList("Skigebiet Grünten"), rows(openList(byRegion)));

		java.lang.reflect.Method onNewIntent = SkiresortActivity.class.getDeclaredMethod("onNewIntent", Intent.class);
		onNewIntent.setAccessible(true);
		// A trailing space in the query still finds resort 5001.
		onNewIntent.invoke(ski, new Intent(Intent.ACTION_SEARCH).putExtra(android.app.SearchManager.QUERY, "Grünten "));
		until(() -> shadowOf(ski).peekNextStartedActivity() != null);
		assertArrayEquals(new String[] { "5001" }, shadowOf(ski).getNextStartedActivity().getStringArrayExtra("objectIds"));
		onNewIntent.invoke(ski, new Intent(Intent.ACTION_SEARCH).putExtra(android.app.SearchManager.QUERY, "Zugspitze"));
		assertTrue(until(() -> ski.getString(R.string.Kein_Ergebnis).equals(dialogTitle())));
	}

	@Test
	public void topTipsByNameTagAndPrefixAndTheDynamicMenu() throws Exception {
		android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
		Activity menu = Robolectric.buildActivity(Activity.class).setup().get();
		// A name selector in the menu URI opens the top tip list of that name.
		DetailListTabActivity byName = openList(de.mirorix.navigation.NavigationItemsHelper.getIntentFromUri(menu, "menu://toptips[name=\"Top-Touren\"]", "Top-Touren"));
		// Sorted, so the check does not depend on the order the list returns.
		assertEquals(Arrays.asList("Lauschtour Kloster Oberschönenfeld", "Wanderung zum Grünten"), rowsSorted(byName));

		// by tag the list keeps the menu's title
		DetailListTabActivity byTag = openList(de.mirorix.navigation.NavigationItemsHelper.getIntentFromUri(menu, "menu://toptips[tag=\"Top-Ausflugsziele\"]", "Ausflüge"));
		// A tag selector keeps the title passed with the menu entry, not the category's name.
		assertEquals("Ausflüge", byTag.getSupportActionBar().getTitle());
		assertEquals(Arrays.asList("Fuggerei"), rows(byTag));

		final SubMenuListActivity byPrefix = start(SubMenuListActivity.class,
				de.mirorix.navigation.NavigationItemsHelper.getIntentFromUri(menu, "menu://toptips[prefix=\"Top-A\"]", "Ausflüge"), null);
		// Prefix and dynamic menus load their entries in the background.
		until(() -> byPrefix.getNavigationMenu().size() > 0);
		assertEquals(1, byPrefix.getNavigationMenu().size());
		byPrefix.onNavigationItemClicked(byPrefix.getNavigationMenu().getNavigationItem(0));
		// Only one top tip category starts with the prefix, and its entry opens that category.
		assertEquals("Top-Ausflugsziele", shadowOf(byPrefix).getNextStartedActivity().getStringExtra("categoryName"));

		final SubMenuListActivity dynamic = start(SubMenuListActivity.class,
				de.mirorix.navigation.NavigationItemsHelper.getIntentFromUri(menu, "menu://dynamicMenu/topcontent", "Entdecken"), null);
		until(() -> dynamic.getNavigationMenu().size() > 0);
		assertEquals(3, dynamic.getNavigationMenu().size());
		// Entry 1 of the dynamic menu carries a shortcut URI with tree type, category id and name.
		assertEquals("shortcut://tour/8010/Wanderung", dynamic.getNavigationMenu().getNavigationItem(1).getUri());
		dynamic.onNavigationItemClicked(dynamic.getNavigationMenu().getNavigationItem(0));
		until(() -> shadowOf(dynamic).peekNextStartedActivity() != null);
		assertEquals("Top-Touren", shadowOf(dynamic).getNextStartedActivity().getStringExtra("categoryName"));

		// the start's update without network keeps the stored menu
		SERVER.stop();
		try {
			// With the server stopped, the update can't fetch, and the menu loaded afterwards
			// still has its three stored entries.
			de.mirorix.api.OAApiV1.instance(app).updateAndSaveDynamicMenu("topcontent");
			assertEquals(3, de.mirorix.api.OAApiV1.instance(app).loadDynamicMenu("topcontent").getItems().size());
		} finally {
			// Restarted in `finally` so later tests have the server even when an assert fails.
			SERVER.start();
		}
	}

	static List<String> rowsSorted(DetailListTabActivity list) throws Exception {
		// `rows` returns a new list, so sorting it changes nothing in the adapter.
		List<String> rows = rows(list);
		java.util.Collections.sort(rows);
		return rows;
	}

	@Test
	public void aListByRegionAndSourceKeepsTheObjectsOfBothWhateverTheirKeyOrder() throws Exception {
		// the API made by an earlier test reads that test's files
		java.lang.reflect.Field unique = de.mirorix.api.OAApiV1.class.getDeclaredField("unique");
		unique.setAccessible(true);
		// Clearing the API singleton makes the next `instance` call build a fresh one.
		unique.set(null, null);
		android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
		// the first start's cleanup would delete the stored list
		de.mirorix.application.SettingTest.awaitVersionCode();
		// Mode 0 is Context.MODE_PRIVATE. The file is named after the language and category 8099
		// that `getOids` reads below.
		java.io.OutputStream stored = app.openFileOutput("oids-de-8099", 0);
		// Both objects lie in region 1101. Only "Beides" also has source 77, so filtering by
		// region and source together leaves 1 of 2.
		stored.write(("[{\"id\":\"a\",\"title\":\"Beides\",\"regions\":[\"1101\"],\"sourceId\":\"77\"},"
				+ "{\"id\":\"b\",\"title\":\"Andere Quelle\",\"regions\":[\"1101\"],\"sourceId\":\"88\"}]").getBytes("UTF-8"));
		stored.close();
		List<TourOrPoi> found = de.mirorix.api.OAApiV1.instance(app).getOids("8099", new String[] { "1101" }, new String[] { "77" }, null);
		assertEquals(1, found.size());
		assertEquals("Beides", found.get(0).getTitle());
	}

	@Test
	public void memoRemovesItsEntryAndClosesWhenEmpty() throws Exception {
		// The first tour of category 8010 as the server returns it.
		TourOrPoi tour = de.mirorix.api.OAApiV1.instance(org.robolectric.RuntimeEnvironment.getApplication()).getOids("8010", null, null, null).get(0);
		de.mirorix.api.FavoritesAccess.IFavoritesManager favorites = de.mirorix.api.FavoritesAccess.getManager(org.robolectric.RuntimeEnvironment.getApplication());
		// the API keeps its files across tests: start from an empty memo list
		for (TourOrPoi earlier : favorites.loadElements(de.mirorix.api.FavoriteCategory.MEMO)) {
			favorites.removeFromMemo(earlier);
		}
		// The memo list now holds exactly this tour, so the list shows one row.
		favorites.addToMemo(tour);
		final DetailListTabActivity memo = openList(de.mirorix.navigation.NavigationItemsHelper.getIntentFromUri(
				Robolectric.buildActivity(Activity.class).setup().get(), "menu://memos", "Merkzettel"));
		assertEquals(Arrays.asList(tour.getTitle()), rows(memo));
		android.view.View row = ((DetailListFragment) memo.getSupportFragmentManager().findFragmentById(R.id.realtabcontent)).getListAdapter()
				.getView(0, null, null);
		row.findViewById(R.id.detaillist_row_remove).performClick();
		ShadowLooper.shadowMainLooper().idle();
		// Removal reaches the stored memo list, not only the shown row.
		assertTrue(!de.mirorix.api.FavoritesAccess.getManager(memo).isInMemo(tour.getId()));
		android.app.AlertDialog empty = ShadowAlertDialog.getLatestAlertDialog();
		// With the last entry gone, a dialog with the empty category caption is shown.
		assertEquals(memo.getString(de.mirorix.api.FavoritesAccess.emptyCategoryCaptionResId()), shadowOf(empty).getTitle());
		empty.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.shadowMainLooper().idle();
		// Confirming that dialog closes the memo screen.
		assertTrue(memo.isFinishing());
	}

	@Test
	public void myTracksOpenAndDeleteTheSavedTracksAndSayWhenThereAreNone() throws Exception {
		// External storage is reported as mounted for the tracks directory.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		final Intent myTracks = de.mirorix.navigation.NavigationItemsHelper.getIntentFromUri(Robolectric.buildActivity(Activity.class).setup().get(),
				"menu://myTracks", "Meine Tracks");
		// `start` is used instead of `openList`, which would wait for objects that never arrive
		// while no track exists.
		final DetailListTabActivity none = start(DetailListTabActivity.class, myTracks, null);
		assertTrue(until(() -> none.getString(R.string.Ihre_Tourenliste_ist_leer).equals(dialogTitle())));
		// Clears the recorded dialogs, so the last check reads a dialog shown after the delete.
		ShadowAlertDialog.reset();

		// A track is a folder ending in `.tour` with a JSON file named `tour` inside, holding the
		// id, title, type and geometry.
		File folder = new File(de.mirorix.application.MyApplication.getTracksDirectory(), "Lech-Runde.tour");
		folder.mkdirs();
		java.io.FileWriter tour = new java.io.FileWriter(new File(folder, "tour"));
		tour.write("{\"id\":\"lech\",\"title\":\"Lech-Runde\",\"type\":\"gpxtrack\",\"geometry\":\"10.9,48.37,490,0 10.91,48.375,497,0\"}");
		tour.close();
		final DetailListTabActivity tracks = openList(myTracks);
		assertEquals(Arrays.asList("Lech-Runde"), rows(tracks));
		DetailListFragment fragment = (DetailListFragment) tracks.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
		// Outside of selection mode, a tap opens the track screen, with the track's title as
		// header.
		fragment.getListView().performItemClick(null, 0, 0);
		Intent open = shadowOf(tracks).getNextStartedActivity();
		assertEquals(de.mirorix.tracking.TrackingTabActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("Lech-Runde", open.getStringExtra("headerText"));

		// selected and deleted, the track leaves the device, and the empty list says so
		com.actionbarsherlock.view.ActionMode mode = tracks.startActionMode(fragment);
		fragment.getListView().performItemClick(null, 0, 0);
		// The delete item is found by its title among the action mode's items.
		for (int i = 0; i < mode.getMenu().size(); i++) {
			if (tracks.getString(R.string.Loeschen).equals(mode.getMenu().getItem(i).getTitle().toString())) {
				fragment.onActionItemClicked(mode, mode.getMenu().getItem(i));
			}
		}
		ShadowLooper.shadowMainLooper().idle();
		// Deleting removes the track's folder from storage, and the list that is now empty says
		// so.
		assertTrue(!folder.exists());
		assertEquals(tracks.getString(R.string.Ihre_Tourenliste_ist_leer), dialogTitle());
	}

	@Test
	public void conditionsFilterByDateAndAddACondition() throws Exception {
		final DetailListTabActivity conditions = start(DetailListTabActivity.class, new Intent().putExtra("treeType", "CONDITION")
				.putExtra("categoryIds", "8500").putExtra("headerText", "Aktuelle Bedingungen").putExtra("startTabKey", "DATE"), null);
		// Only the tabs are awaited here; objects are checked once the filter is set.
		until(() -> conditions.getSupportActionBar().getNavigationMode() == 2);
		// A fresh condition list filters by the last two weeks.
		assertEquals(de.mirorix.views.ConditionFilterView.TimeFilterValue.TWO_WEEKS, conditions.getLoadBundle().getConditionFilterValue());
		shadowOf(conditions).clickMenuItem(R.id.detaillisttabactivity_menu_filter);
		android.app.Dialog filter = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		filter.findViewById(R.id.condition_filter_date_oneyear).performClick();
		filter.findViewById(R.id.condition_filter_apply_filter).performClick();
		// Applying the filter closes the dialog and stores the one year value in the load bundle.
		assertTrue(!filter.isShowing());
		assertEquals(de.mirorix.views.ConditionFilterView.TimeFilterValue.ONE_YEAR, conditions.getLoadBundle().getConditionFilterValue());
		until(() -> conditions.getObjectContainer().size() > 0);
		// The wider date range brings the conditions back, newest one first.
		assertEquals("Grünten: Schnee ab 1400 m", conditions.getObjectContainer().first().getTitle());

		shadowOf(conditions).clickMenuItem(R.id.detaillisttabactivity_menu_add);
		// The add item opens the condition screen for a result, with this request code.
		org.robolectric.shadows.ShadowActivity.IntentForResult add = shadowOf(conditions).getNextStartedActivityForResult();
		assertEquals(de.mirorix.community.ConditionActivity.class.getName(), add.intent.getComponent().getClassName());
		assertEquals(432, add.requestCode);
	}

	@Test
	public void theSavedListIsReadWithoutNetwork() throws Exception {
		// the device's storage: mounted, with room for the map tiles
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		// Robolectric takes the block count first, then the free and the available blocks: 1048576
		// in all, 524288 of them free.
		org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
		Intent tours = new Intent().putExtra("treeType", "TOUR").putExtra("categoryIds", "8010,8011").putExtra("startTabKey", "alphabet");
		final DetailListTabActivity list = openList(tours);
		// The first two tours in alphabetical order, which the poll below expects as ids 1001 and
		// 1004.
		List<TourOrPoi> two = new ArrayList<TourOrPoi>(shownObjects(list).subList(0, 2));
		// an empty pick is refused
		list.saveObjectsOffline(new ArrayList<TourOrPoi>());
		// An empty selection shows the "no selection" toast and saves nothing.
		assertEquals(list.getString(R.string.Sie_haben_keine_Auswahl_getroffen_), ShadowToast.getTextOfLatestToast());
		list.saveObjectsOffline(two);
		// OK in the confirm dialog starts the saving.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		final de.mirorix.api.OAApiV1 api = de.mirorix.api.OAApiV1.instance(list);
		// The saving runs in the background; both ids must reach the saved offline set.
		assertTrue(until(() -> api.getSaveOfflineSet().contains("1001") && api.getSaveOfflineSet().contains("1004")));

		SERVER.stop();
		try {
			DetailListTabActivity offline = openList(tours);
			// With the server stopped, the list is read from storage and still holds all four
			// tours.
			assertEquals(4, rows(offline).size());
			assertTrue(shownObjects(offline).get(0).isSavedOffline());
			// Only the two saved tours are marked as saved offline; the third is not.
			assertTrue(!shownObjects(offline).get(2).isSavedOffline());
			// The saved details of 1001 are read from internal storage.
			assertEquals("Lauschtour Kloster Oberschönenfeld", api.receiveDetailedGsonFromInternalStorage("1001").getTitle());
		} finally {
			SERVER.start();
		}
	}

	static List<TourOrPoi> shownObjects(DetailListTabActivity list) {
		// Items of the list shown on the current tab, cast to TourOrPoi.
		ListAdapter adapter = ((DetailListFragment) list.getSupportFragmentManager().findFragmentById(R.id.realtabcontent)).getListAdapter();
		List<TourOrPoi> objects = new ArrayList<TourOrPoi>();
		for (int i = 0; i < adapter.getCount(); i++) {
			objects.add((TourOrPoi) adapter.getItem(i));
		}
		return objects;
	}

	@Test
	public void favouriteListOpensItsEntries() throws Exception {
		de.mirorix.api.FavoritesAccess.IFavoritesManager manager = de.mirorix.api.FavoritesAccess.getManager(org.robolectric.RuntimeEnvironment.getApplication());
		// The custom list is added through the manager, not the UI.
		manager.addNewCustomCategory("Sommer");
		FavoritesCategoryActivity favourites = start(FavoritesCategoryActivity.class, de.mirorix.navigation.NavigationItemsHelper.getIntentFromUri(
				Robolectric.buildActivity(Activity.class).setup().get(), "menu://favourites", "Favoriten"), null);
		de.mirorix.navigation.NavigationItem menu = favourites.getNavigationMenu();
		// The newest custom list is expected as the last entry of the navigation menu.
		de.mirorix.navigation.NavigationItem sommer = menu.getNavigationItem(menu.size() - 1);
		assertEquals("Sommer", sommer.getTitle());
		favourites.onNavigationItemClicked(sommer);
		Intent list = null;
		// Polls up to 200 rounds of 20 ms, about 4 s. A timeout leaves `list` null, and the next
		// line throws.
		for (int i = 0; i < 200 && list == null; i++) {
			ShadowLooper.shadowMainLooper().idle();
			list = shadowOf(favourites).getNextStartedActivity();
			Thread.sleep(20);
		}
		// A custom list opens the object list in favourites mode.
		assertEquals(DetailListTabActivity.MODE_FAVORITES, list.getIntExtra("ACTIVITY_MODE", 0));
		manager.removeCustomCategory(sommer.getUri().substring("menu://favourites/".length()));
		// Afterwards no custom list is left, so other tests see none from this test.
		assertTrue(!manager.hasCustomCategory());
	}
}

/*
 * Shows a loaded list of tours or points of interest as action-bar tabs, each tab a differently
 * sorted list fragment, a map container or an augmented-reality view. onCreate builds a LoadBundle
 * either from a deep-link URI or from intent extras, sets per-mode permissions for copying,
 * moving, removing, deleting and refreshing, hands the bundle to the inherited element loader,
 * builds the tabs and starts loading. ElementLoaderCallbacks shows a delayed progress dialog,
 * hides tab navigation during unfinished updates and calls refresh on success, which tells the
 * visible fragment that loading is complete. Menu actions add a web search within the category,
 * condition filtering, new conditions, own-content syncing and offline saving, and each of these
 * can end in a reload.
 */
package de.mirorix.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.api.ElementLoaderTask;
import de.mirorix.api.FavoriteCategory;
import de.mirorix.api.FavoritesAccess;
import de.mirorix.api.OAApiV1;
import de.mirorix.application.AppProperties;
import de.mirorix.bundles.LoadBundle;
import de.mirorix.community.CommunityAccess;
import de.mirorix.community.CommunityActivity;
import de.mirorix.community.ConditionActivity;
import de.mirorix.community.UserData;
import de.mirorix.fragments.ARFragment;
import de.mirorix.fragments.ActionBarManager;
import de.mirorix.fragments.BaseMapFragment;
import de.mirorix.fragments.DetailListFragment;
import de.mirorix.fragments.IDetailListFragment;
import de.mirorix.fragments.MapFragmentContainer;
import de.mirorix.fragments.TabListener;
import de.mirorix.framework.LoadWithProgressTask;
import de.mirorix.framework.ProgressTimer;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.objects.TreeType;
import de.mirorix.saveoffline.IOfflineSaver;
import de.mirorix.saveoffline.ISaveOfflineListener;
import de.mirorix.saveoffline.OfflineSaving;
import de.mirorix.saveoffline.SaveContentsTask;
import de.mirorix.utils.DetailListPreselectedTab;
import de.mirorix.utils.Log;
import de.mirorix.views.ConditionFilterView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimerTask;

public class DetailListTabActivity extends DetailListActivity implements
		BaseMapFragment.MapFragmentContainerHolder,
		ActionBarManager.GlobalTabListener, View.OnClickListener,
		IOfflineSaver {

	/**
	 * Modes are read from the "ACTIVITY_MODE" extra or set from a deep-link host; they select the
	 * LoadBundle mode, the tab sections, menu visibility and the empty-list texts.
	 */
	public static final int MODE_CATEGORY = 10;

	public static final int MODE_FAVORITES = 12;

	public static final int MODE_TRACKS = 13;

	public static final int MODE_EXTERN_OBJECT_LIST = 14;

	/**
	 * MODE_FAVORITES_RECENT and MODE_FAVORITES_MYCONTENT are rewritten to MODE_FAVORITES in
	 * onCreate, so later checks compare against MODE_FAVORITES rather than these two values.
	 */
	public static final int MODE_FAVORITES_RECENT = 16;

	public static final int MODE_FAVORITES_MYCONTENT = 17;

	/**
	 * Current mode after the rewriting done in onCreate.
	 */
	private int mActivityMode;

	/**
	 * True only when the activity was started as MODE_FAVORITES_MYCONTENT; it keeps own-content
	 * favorites apart from memo favorites once the mode has been folded into MODE_FAVORITES.
	 */
	private boolean mMyContentMode;

	/**
	 * The mAllow* flags are set once in onCreate according to the mode and are passed to every
	 * list tab as "allow_*" fragment arguments in createAndAddTabs.
	 */
	private boolean mAllowCopyElements;

	private boolean mAllowMoveElements;

	private boolean mAllowRemoveElements;

	private boolean mAllowDeleteElements;

	/**
	 * Only category lists set this; fragments receive it through their arguments in refresh and
	 * onTabSelected.
	 */
	private boolean mAllowRefreshElements;

	/**
	 * Set by refresh after a successful load and never reset; onTabSelected lets a tab allow
	 * refreshing only once this is true.
	 */
	private boolean mLoadingCompleted;

	/**
	 * Action-bar title; closeSearchResults restores it, and list tabs outside track mode receive
	 * it as "favorite_category".
	 */
	private String headerText;

	/** offline saving */
	private List<TourOrPoi> mObjectsToSave;

	/**
	 * Kept so that onDestroy can cancel a save that is still running.
	 */
	private SaveContentsTask mSaveContentsTask;

	private OAApiV1 mApi;

	/**
	 * Created only when AppProperties.includeAdMob() is true; otherwise both this field and the
	 * layout stay null and onDestroy skips them.
	 */
	private AdView adView;

	private LinearLayout adViewLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.detaillist_tabactivity);

		mApi = OAApiV1.instance(this);

		LoadBundle loadBundle = new LoadBundle();
		Intent intent = getIntent();

		// A data URI marks a deep link: its host picks the kind of list and its path segments
		// carry the tree type and the ids.
		Uri uri = intent.getData();

		if (uri != null) {
			// Deep-linked lists show an up arrow.
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			String host = uri.getHost();
			try {
				if (host != null) {
					List<String> segments = uri.getPathSegments();
					// Example: host "category" with path "/tour/123" gives
					// TreeType.valueOf("TOUR") and category ids "123".
					if (host.equals("category") && segments != null
							&& segments.size() >= 2) {
						mActivityMode = MODE_CATEGORY;
						loadBundle.setMode(LoadBundle.Mode.CATEGORY);
						// valueOf throws IllegalArgumentException for an unknown segment; the
						// catch below only logs it, so any fields already set, such as the mode,
						// stay as they are.
						loadBundle.setTreeType(TreeType.valueOf(segments
								.get(0).toUpperCase(Locale.GERMAN)));
						loadBundle.setCategoryIds(segments.get(1));
						headerText = getString(R.string.app_name);
						mAllowRefreshElements = true;
					} else if ((host.equals("tours") || host.equals("pois")
							|| host.equals("skiresorts") || host.equals("oois"))
							&& segments.size() >= 1) {
						mActivityMode = MODE_EXTERN_OBJECT_LIST;
						loadBundle.setMode(LoadBundle.Mode.OBJECT_ID_LIST);

						if (host.equals("tours")) {
							headerText = getString(R.string.Touren);
						} else if (host.equals("pois")) {
							headerText = getString(R.string.POIs);
						} else if (host.equals("skiresorts")) {
							headerText = getString(R.string.Skigebiete);
						} else if (host.equals("oois")) {
							headerText = getString(R.string.app_name);
						}

						// Spaces are removed from the id list, so "12, 34" becomes "12,34".
						loadBundle.setExternObjectList(segments.get(0)
								.replace(" ", ""));

						// The "sort" query parameter is stored in the intent as "startTabKey";
						// createAndAddTabs reads it later to choose the tab that is selected
						// first.
						String sort = uri.getQueryParameter("sort");
						if (sort != null) {
							intent.putExtra("startTabKey", sort);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			// Without a URI every input comes from extras, and a missing ACTIVITY_MODE defaults to
			// a category list.
			headerText = intent.getStringExtra("headerText");

			mActivityMode = intent.getIntExtra("ACTIVITY_MODE", MODE_CATEGORY);
			if (mActivityMode == MODE_CATEGORY) {
				loadBundle.setMode(LoadBundle.Mode.CATEGORY);
				mAllowRefreshElements = true;
			}
			// With new favorites enabled, elements can be moved, copied and removed but not
			// deleted; with them disabled, deleting is the only allowed action.
			if (mActivityMode == MODE_FAVORITES) {
				loadBundle.setMode(LoadBundle.Mode.FAVORITES);
				mAllowMoveElements = AppProperties.enableNewFavorites();
				mAllowCopyElements = AppProperties.enableNewFavorites();
				mAllowRemoveElements = AppProperties.enableNewFavorites();
				mAllowDeleteElements = !AppProperties.enableNewFavorites();
			}
			// Recent favorites load like favorites but only allow copying.
			if (mActivityMode == MODE_FAVORITES_RECENT) {
				mActivityMode = MODE_FAVORITES;
				loadBundle.setMode(LoadBundle.Mode.FAVORITES);
				mAllowCopyElements = true;
			}
			// Own-content lists also load as favorites; mMyContentMode keeps the difference for
			// the tab sections and the sync menu item.
			if (mActivityMode == MODE_FAVORITES_MYCONTENT) {
				mActivityMode = MODE_FAVORITES;
				mMyContentMode = true;
				loadBundle.setMode(LoadBundle.Mode.FAVORITES);
				mAllowMoveElements = AppProperties.enableNewFavorites();
				mAllowCopyElements = AppProperties.enableNewFavorites();
				mAllowDeleteElements = true;
			}

			if (mActivityMode == MODE_TRACKS) {
				loadBundle.setMode(LoadBundle.Mode.TRACKS);
				mAllowDeleteElements = true;
			}

			if (mActivityMode == MODE_EXTERN_OBJECT_LIST) {
				loadBundle.setMode(LoadBundle.Mode.OBJECT_ID_LIST);
			}

			// The extra has to match an enum constant name exactly, because the valueOf call here
			// is not wrapped in a try block.
			String treeTypeName = intent.getStringExtra("treeType");
			if (treeTypeName != null) {
				loadBundle.setTreeType(TreeType.valueOf(treeTypeName));
			}
			loadBundle.setCategoryIds(intent.getStringExtra("categoryIds"));
			loadBundle.setTreePositions(intent
					.getIntArrayExtra("positions"));
			loadBundle.setCategoryName(intent.getStringExtra("categoryName"));
			loadBundle.setRegions(intent.getStringArrayExtra("regions"));
			loadBundle.setObjectIds(intent.getStringArrayExtra("objectIds"));
			loadBundle.setExternObjectList(intent
					.getStringExtra("externObjectIds"));

			loadBundle.setSourceIds(intent.getStringArrayExtra("source_ids"));
		}

		loadBundle.setConditionFilterValue(ConditionFilterView.TimeFilterValue.TWO_WEEKS); // default
																		// value
		if (savedInstanceState != null) {
			String filterValue = savedInstanceState
					.getString("conditionFilterValue");
			if (filterValue != null) {
				loadBundle.setConditionFilterValue(ConditionFilterView.TimeFilterValue
						.valueOf(filterValue));
			}
		}

		// The banner is added to its layout only after an ad has loaded, and only while the layout
		// is still empty, so repeated loads do not stack banners.
		if (AppProperties.includeAdMob()) {
			adViewLayout = (LinearLayout) findViewById(R.id.detailListAdViewLayout);
			adView = new AdView(this);
			adView.setAdUnitId(getString(R.string.admob_id));
			adView.setAdSize(AdSize.BANNER);
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					if (adViewLayout != null
							&& adViewLayout.getChildCount() == 0) {
						adViewLayout.addView(adView);
						// A one-time pre-draw listener waits until the banner has a measured
						// height, then pads the tab content area by that height so the banner does
						// not cover it; returning false cancels the current drawing pass.
						adView.getViewTreeObserver()
								.addOnPreDrawListener(
										new ViewTreeObserver.OnPreDrawListener() {

											@Override
											public boolean onPreDraw() {
												adView.getViewTreeObserver()
														.removeOnPreDrawListener(
																this);
												DetailListTabActivity.this
														.findViewById(
																R.id.realtabcontent)
														.setPadding(
																0,
																adView.getHeight(),
																0, 0);
												return false;
											}
										});
					}
				}
			});

			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}

		// Location and search string are read from extras in both the URI and the extras branch.
		loadBundle.setUserLocation(intent
				.getParcelableExtra("useUserLocationAsRegion"));
		loadBundle.setSearchString(intent.getStringExtra("searchString"));

		// Order matters here: the loader is set up, then the tabs are built (choosing their order
		// from the bundle's tree type and registering list fragments on the object container),
		// then the title is set, and only then does loading start.
		initElementLoader(loadBundle, new ElementLoaderCallbacks());
		createAndAddTabs();

		setActionBarTitle(headerText != null ? headerText : "");
		loadElements();
	}

	/**
	 * Chooses a string-array resource of tab keys by list kind, creates one tab for each key it
	 * recognizes, appends the AR tab when enabled, selects the start tab and registers the list
	 * fragments with the object container.
	 */
	private void createAndAddTabs() {
		Resources res = getResources();
		String[] values = null;

		// get order enum from resources
		boolean isTourList = false;
		if (getLoadBundle().getTreeType() != null) {
			isTourList = getLoadBundle().getTreeType() == TreeType.TOUR;
		}

		// The tour check runs first, so a tour list keeps the tour order even when the
		// "snowreport" extra is set.
		if (isTourList) {
			// Tour
			values = res.getStringArray(R.array.tab_order_detaillist_tour);
		} else if (getIntent().getBooleanExtra("snowreport",
				false)) {
			// Snowreport
			values = res
					.getStringArray(R.array.tab_order_detaillist_snowreport);
		} else if (getLoadBundle().getTreeType() == TreeType.CONDITION) {
			// condition
			values = res
					.getStringArray(R.array.tab_order_detaillist_condition);
		} else if (getLoadBundle().getTreeType() == TreeType.OFFER) {
			// tripoffer
			values = res.getStringArray(R.array.tab_order_detaillist_offer);
		} else {
			// POI
			values = res.getStringArray(R.array.tab_order_detaillist_poi);
		}

		if (values != null && values.length > 0) {
			for (int i = 0; i < values.length; i++) {
				// Type
				IDetailListFragment.DetailListTabType tabType = IDetailListFragment.DetailListTabType
						.fromAlpBuilderKey(values[i]);

				// Keys that fromAlpBuilderKey does not map return null and are skipped.
				if (tabType != null) {
					Bundle args = new Bundle();
					args.putString("IDetailListFragment-tabtype",
							tabType.name());
					// At most one of the three section flags is true: old favorites show favorites
					// sections, while new favorites show memo or my-content sections depending on
					// mMyContentMode.
					args.putBoolean("display_favorites_sections",
							mActivityMode == MODE_FAVORITES
									&& !AppProperties.enableNewFavorites());
					args.putBoolean(
							"display_memo_sections",
							mActivityMode == MODE_FAVORITES
									&& !mMyContentMode
									&& AppProperties.enableNewFavorites());
					args.putBoolean(
							"display_mycontent_sections",
							mActivityMode == MODE_FAVORITES
									&& mMyContentMode
									&& AppProperties.enableNewFavorites());
					// Saving is offered only when offline saving is on and the limited map-only
					// saving setting is off.
					args.putBoolean(
							"allow_save_elements",
							AppProperties.getOfflineSettings()
									.offlineSavingEnabled()
									&& !AppProperties.getOfflineSettings()
											.limitedMapOfflineSavingEnabled());
					args.putBoolean(
							"allow_copy_elements",
							mAllowCopyElements);
					args.putBoolean(
							"allow_move_elements",
							mAllowMoveElements);
					args.putBoolean(
							"allow_remove_elements",
							mAllowRemoveElements);
					args.putBoolean(
							"allow_delete_elements",
							mAllowDeleteElements);

					// Track lists use the MYTRACKS category name; every other list uses the header
					// text, which may be null.
					args.putString("favorite_category",
							mActivityMode == MODE_TRACKS ? FavoriteCategory.MYTRACKS
									.getFriendlyName() : headerText);

					args.putBoolean("snowreport", getIntent()
							.getBooleanExtra("snowreport",
									false));
					switch (tabType) {
					case MAP:

						// The map tab gets its own arguments with the content panel hidden, not
						// the list arguments.
						Bundle mapArgs = new Bundle();
						mapArgs.putBoolean("hide_content_panel", true);

						getActionBarManager()
								.addABNavigationItem(
										getSupportActionBar()
												.newTab()
												.setText(
														tabType.getCaptionResId()),
										new TabListener<MapFragmentContainer>(
												this, tabType.name(),
												MapFragmentContainer.class,
												mapArgs));
						break;
					case ALPHABET:
					case DISTANCE:
					case DIFFICULTY:
					case DURATION:
					case LENGTH:
					case RANKING:
					case DEPTHOFSNOW:
					case LASTSNOWFALL:
					case DATE:
					case PRICE:
						addDetailListTab(tabType, args);
						break;
					// AR keys in the resource array are ignored here; the AR tab is added only by
					// the showAugmentedReality check below, after all other tabs.
					case AR:
					default:
						break;
					}
				}
			}
		}
		if (AppProperties.showAugmentedReality()) {
			getActionBarManager().addABNavigationItem(
					getSupportActionBar().newTab().setText(
							IDetailListFragment.DetailListTabType.AR
									.getCaptionResId()),
					new TabListener<ARFragment>(this,
							IDetailListFragment.DetailListTabType.AR.name(),
							ARFragment.class));
		}
		getActionBarManager().init(getSupportActionBar());
		getActionBarManager().setGlobalTabListener(this);

		// startItem is the position of the start tab among the tabs added above, whose tags are
		// the tab types' names. It stays 0 when no tab matches.
		int startItem = 0;
		String startTabKey = getIntent().getStringExtra("startTabKey");
		if (startTabKey == null) {
			// When no start key was supplied, the app-wide preselected-tab setting is used, and
			// its enum name is matched in the same way as a key.
			DetailListPreselectedTab tab = DetailListPreselectedTab
					.fromOrdinal(AppProperties.getObjectListPreselectedItem());
			startTabKey = tab.name();
		}

		if (startTabKey != null) {

			// the key "distanceorrank" selects the distance tab
			if (startTabKey.toLowerCase(Locale.GERMAN).equals("distanceorrank")) {
				startTabKey = "distance";
			}

			// Tab tags are uppercase type names, so the key is uppercased before matching; indexOf
			// returns -1 for an unknown key, and Math.max turns that into 0.
			startItem = Math.max(0, getActionBarManager().getFragmentsTags().indexOf(
					startTabKey.toUpperCase(Locale.GERMAN)));
		}
		getSupportActionBar().setSelectedNavigationItem(startItem);

		// auf diesem Wege kommen ab hier die UI Elemente in den Fragmenten die
		// Objektliste
		getSupportFragmentManager().executePendingTransactions();

		for (String tag : getActionBarManager().getFragmentsTags()) {
			Fragment fr = getSupportFragmentManager().findFragmentByTag(tag);
			if (fr != null && fr instanceof IDetailListFragment) {
				Log.e(getClass(), "fragment registered on objectContainer "
						+ tag);
				getObjectContainer().addListener((IDetailListFragment) fr);
			} else {
				Log.e(getClass(), "fragment NOT registered on objectContainer "
						+ tag);
			}
		}

	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Repeats the filter restore from onCreate, this time on the bundle that the loader holds.
		if (savedInstanceState != null) {
			String filterValue = savedInstanceState
					.getString("conditionFilterValue");
			if (filterValue != null) {
				getLoadBundle().setConditionFilterValue(
						ConditionFilterView.TimeFilterValue.valueOf(filterValue));
			}
		}
	}

	@Override
	public void onDestroy() {
		// The save task is cancelled without interrupting it; after that the banner is detached
		// and destroyed before the activity goes away.
		if (mSaveContentsTask != null) {
			mSaveContentsTask.cancel(false);
		}
		if (adViewLayout != null && adView != null) {
			adViewLayout.removeView(adView);
			adViewLayout.removeAllViews();
			// Destroy the AdView.
			adView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.detaillisttabactivity_menu, menu);
		inflater.inflate(R.menu.sync_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Sync is shown only for own-content favorites with new favorites and a community; search
		// only for non-condition lists outside favorites, tracks and external lists; filter only
		// for conditions; add only for conditions the app allows creating.
		menu.findItem(R.id.sync_menu_item).setVisible(
				AppProperties.enableNewFavorites() && mMyContentMode
						&& AppProperties.hasCommunity());
		menu.findItem(R.id.detaillisttabactivity_menu_search).setVisible(
				mActivityMode != MODE_FAVORITES
						&& mActivityMode != MODE_TRACKS
						&& mActivityMode != MODE_EXTERN_OBJECT_LIST
						&& getLoadBundle().getTreeType() != TreeType.CONDITION);
		menu.findItem(R.id.detaillisttabactivity_menu_filter).setVisible(
				getLoadBundle().getTreeType() == TreeType.CONDITION);
		menu.findItem(R.id.detaillisttabactivity_menu_add).setVisible(
				getLoadBundle().getTreeType() == TreeType.CONDITION
						&& AppProperties.canCreateConditions());
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		// While a search result is shown, the home item closes it; otherwise home goes to the
		// superclass.
		if (isHomeMenu(item) && getObjectContainer().hasSearchResult()) {
			closeSearchResults();
		} else if (item.getItemId() == R.id.sync_menu_item) {
			// A user who is not logged in is sent to the community screen with request code 17;
			// onActivityResult loads own content when that screen returns RESULT_OK.
			if (!UserData.userLoggedIn()) {
				startActivityForResult(new Intent(this, CommunityActivity.class), 17);
			} else {
				loadOwnContent();
			}
		} else if (item.getItemId() == R.id.detaillisttabactivity_menu_search) {
			onSearchRequested();
		} else if (item.getItemId() == R.id.detaillisttabactivity_menu_filter) {
			onOpenFilterRequested();
		} else if (item.getItemId() == R.id.detaillisttabactivity_menu_add) {
			onAddConditionRequested();
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * refresh the ui:
	 * - refill the list
	 * <p>
	 * this is called from the loading task when its finished 
	 * and we can start creating the UI 
	 */
	public void refresh() {

		// Stays true for every later reload.
		mLoadingCompleted = true;

		FragmentManager fMgr = getSupportFragmentManager();
		// Only the fragment currently in the tab content area is updated here; other tabs get the
		// refresh flag when selected, through onTabSelected.
		Fragment fr = fMgr.findFragmentById(R.id.realtabcontent);
		if (fr != null) {
			IDetailListFragment listFragment = (IDetailListFragment) fMgr
					.findFragmentById(R.id.realtabcontent);
			if (listFragment != null) {

				// The flag is written into the fragment's argument bundle before the fragment is
				// told about the finished load.
				fr.getArguments().putBoolean("allow_refresh_elements",
						mAllowRefreshElements);

				listFragment.onDetailListElementsAdded(
						new ArrayList<TourOrPoi>(),
						new ArrayList<TourOrPoi>());

				listFragment.onLoadingCompleted();
			}
		}
	}

	public boolean onOpenFilterRequested() {
		
		// The dialog opens on the current filter value; applying the same value only closes it,
		// while a different value is stored and the list reloads.
		final ConditionFilterView filter = new ConditionFilterView(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(filter).setCancelable(true);
		final AlertDialog filterDialog = builder.create();

		filter.setFilterValue(getLoadBundle().getConditionFilterValue());
		filter.setFilterListener(new ConditionFilterView.FilterListener() {
			@Override
			public void onApplyFilterRequest(ConditionFilterView.TimeFilterValue value) {
				filterDialog.dismiss();
				if (getLoadBundle().getConditionFilterValue() != value) {
					getLoadBundle().setConditionFilterValue(value);
					loadElements();
				}
			}
		});

		filterDialog.show();

		return true;
	}

	public boolean onAddConditionRequested() {
		startActivityForResult(new Intent(this,
				ConditionActivity.class), AppProperties.NEW_CONDITION_REQUEST);
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		// Three results trigger reloads: a newly created condition gives a normal reload, a
		// details screen that sets FORCE_REFRESH gives a forced reload, and code 17 (the login
		// started from the sync item) loads own content.
		if(requestCode == AppProperties.NEW_CONDITION_REQUEST) {
			// check wether a new condition has been created or not
			if (resultCode == RESULT_OK) {
				Log.i(getClass(), "forced refreshing data after new condition created");
				loadElements();
			}
			
		} else if(requestCode == AppProperties.SHOW_DETAILS_REQUEST) {
			// The list reloads, bypassing cached data, only when the closed screen asked for it with
			// FORCE_REFRESH.
			if (resultCode == RESULT_OK && intent != null
					&& intent.getBooleanExtra("FORCE_REFRESH", false)) {
				Log.i(getClass(), "forced refreshing data after details view closed");
				loadElementsForceRefresh();
			}
			
		} else if(requestCode == 17 && resultCode == RESULT_OK) {
			loadOwnContent();
		}
	}	
	
	// -- Search ---------------------------------------------------------------

	@Override
	protected void onNewIntent(Intent intent) {
		// start a web search within the category of the listed objects
		if (Intent.ACTION_SEARCH.equals(intent.getAction())
				&& !getObjectContainer().isEmpty()) {
			// The search uses the category id of the first listed object; with an empty list or a
			// null id, the search intent is ignored.
			String categoryId = getObjectContainer().first().getCategoryid();
			if (categoryId != null) {
				String query = intent.getStringExtra("query");
				SearchTask searchTask = new SearchTask(this);
				// Parameter 0 is the category id string and parameter 1 is the trimmed query.
				searchTask.runOnThreadPool(new String[] { categoryId,
						query.trim() });
			}
		}
	}

	/**
	 * Search
	 */
	private class SearchTask extends
			LoadWithProgressTask<String, Object, Boolean> {

		/**
		 * Kept so that onPostExecute can put the query in the title.
		 */
		private String searchString;

		public SearchTask(ActionBarActivity activity) {
			super(activity, activity);
		}

		@Override
		protected void onDialogCancelled() {
			cancel(false);
		}

		@Override
		protected Boolean doInBackground(String... params) {

			String categoryIds = params[0];
			searchString = params[1];
			Boolean found = false;
			try {
				// The id can be a comma-separated list, and each id gets its own web search, so
				// "5,9" gives two searches.
				String[] ids = categoryIds.split(",");
				List<TourOrPoi> searchedElements = new ArrayList<TourOrPoi>();
				for (String id : ids) {
					ArrayList<String> searchIds = mApi.searchOnWeb(
							searchString, id);
					Log.e(getClass(), searchIds.size()
							+ " searchresults for category " + id);
					// Web results are mapped back to already-loaded objects by id; ids with no
					// loaded object are dropped.
					for (String searchId : searchIds) {
						for (TourOrPoi top : getObjectContainer()) {
							if (top.getId().equals(searchId)) {
								searchedElements.add(top);
								break;
							}
						}
					}
				}
				// Matches are filtered against the current load bundle and then stored as the
				// container's search result, which replaces the shown list.
				ElementLoaderTask.filterElements(searchedElements,
						getLoadBundle());
				getObjectContainer().setSearchResult(searchedElements);
				// The result is read back from the container, so an empty filtered result counts
				// as not found; an exception also leaves found false.
				found = getObjectContainer().hasSearchResult();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return found;
		}

		@Override
		protected void onPostExecute(Boolean found) {
			super.onPostExecute(found);
			if (!isCancelled()) {
				if (!found) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							getActivity());
					builder.setTitle(R.string.Kein_Ergebnis)
							.setMessage(R.string.Die_Suche_war_leider_erfolglos)
							.setCancelable(false)
							.setPositiveButton(
									R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.dismiss();
										}
									});
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					try {
						// The title shows the URL-decoded query, so "a%20b" appears as "a b"; if
						// decoding fails, the raw string is kept.
						searchString = URLDecoder.decode(searchString, "UTF-8");
					} catch (UnsupportedEncodingException | IllegalArgumentException e) {
						Log.e(getClass(), "searchTask: encode error");
					}
					getSupportActionBar().setTitle(
							getString(R.string.Suche_nach__) + searchString
									+ "”");
					// Home-as-up is turned on so that the home item closes the search through
					// closeSearchResults.
					getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				}
			}
		}
	}

	public void closeSearchResults() {
		// Does nothing without a search result; otherwise it restores the header title and removes
		// the up arrow.
		if (getObjectContainer().hasSearchResult()) {
			getObjectContainer().clearSearchResult();
			getSupportActionBar().setTitle(headerText);
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		}
	}

	@Override
	public void startOfflineSaving() {
		// The default listener reloads with a forced refresh after a successful save and ignores
		// failure and cancellation.
		startOfflineSaving(new ISaveOfflineListener() {
			@Override
			public void onSavingFinished() {
				// reload objects after saving
				loadElementsForceRefresh();
			}

			@Override
			public void onSavingFailed(int messageResId) {
			}

			@Override
			public void onSavingCanceled() {
			}
		});
	}

	@Override
	public void startOfflineSaving(ISaveOfflineListener listener) {
		// Does nothing until saveObjectsOffline has stored a selection.
		if (mObjectsToSave != null) {
			mSaveContentsTask = new SaveContentsTask(this);
			mSaveContentsTask.setListener(listener);

			mSaveContentsTask.run(mObjectsToSave.toArray(new TourOrPoi[mObjectsToSave.size()]));
		}
	}

	public void saveObjectsOffline(List<TourOrPoi> objects) {
		// An empty selection only shows a toast.
		if (objects.size() == 0) {
			Toast.makeText(DetailListTabActivity.this,
					R.string.Sie_haben_keine_Auswahl_getroffen_,
					Toast.LENGTH_SHORT).show();
		} else {
			mObjectsToSave = objects;

			// OfflineSaving gets the type of the first listed object, or null for favorites and
			// external object lists.
			OfflineSaving
					.start(this,
							mActivityMode != DetailListTabActivity.MODE_FAVORITES
									&& mActivityMode != DetailListTabActivity.MODE_EXTERN_OBJECT_LIST ? getObjectContainer()
									.first().getType() : null);
		}
	}

	@Override
	public void onFragmentFullscreenToggled(boolean toFullscreen) {
		// Fullscreen hides the whole action bar, tabs included.
		if (toFullscreen) {
			getSupportActionBar().hide();
		} else {
			getSupportActionBar().show();
		}
	}

	@Override
	public void onCompassToggled(boolean enabled) {
	}

	@Override
	public void onSelectedLayerChanged() {
	}

	@Override
	public void onClick(View button) {
		// Only image buttons tagged with an object id act here; the matching object is removed
		// from the memo favorites and from the list, at most one object per click.
		if (!(button instanceof ImageButton) || button.getTag() == null) {
			return;
		}
		for (TourOrPoi tourOrPoi : getObjectContainer()) {
			String objectId = (String) button.getTag();
			if (objectId != null && objectId.equals(tourOrPoi.getId())) {
				FavoritesAccess.IFavoritesManager mgr = FavoritesAccess.getManager(this);
				mgr.removeFromMemo(tourOrPoi);
				getObjectContainer().remove(tourOrPoi);
				break;
			}
		}
		// The empty check runs even when no object matched; an empty list leads to the dialog that
		// closes the activity.
		if (getObjectContainer().isEmpty()) {
			showEmptyListDialogAndCloseActivity();
		}
	}

	public void showEmptyListDialogAndCloseActivity() {
		// The dialog is posted to the UI thread, so this method can be called from any thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Track lists use the track texts; every other list uses the favorites
				// empty-category texts.
				int title = mActivityMode == DetailListTabActivity.MODE_TRACKS ? R.string.Ihre_Tourenliste_ist_leer
						: FavoritesAccess.emptyCategoryCaptionResId();
				int message = mActivityMode == DetailListTabActivity.MODE_TRACKS ? R.string.Sie_koennen_eigene_Touren_aufzeichnen_oder_heruntergeladene_GPX_Tracks_importieren_
						: FavoritesAccess.emptyCategoryDescriptionResId();
				AlertDialog.Builder builder = new AlertDialog.Builder(
						DetailListTabActivity.this);
				// The dialog cannot be cancelled, and its only button finishes the activity.
				builder.setTitle(title)
						.setMessage(message)
						.setCancelable(false)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int id) {
										finish();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}

	// -- My Content ---------------------------------------------------------

	private void loadOwnContent() {
		// Works only with new favorites enabled; the progress spinner stays on until one of the
		// callbacks below switches it off.
		if (AppProperties.enableNewFavorites()) {
			setProgressBarIndeterminateVisibility(true);
			CommunityAccess.loadOwnContent(this, new CommunityAccess.IContentLoadingListener() {
				@Override
				public void onContentLoaded() {
					// Both callbacks move to the UI thread before they touch views; success
					// reloads the list and failure shows a dialog built from the message resource
					// id.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setProgressBarIndeterminateVisibility(false);
							loadElements();

						}
					});
				}

				@Override
				public void onLoadingFailed(final int resId) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setProgressBarIndeterminateVisibility(false);
							createAndShowDialog(resId);
						}
					});
				}
			});
		}
	}

	// -- Action-Mode ------------------------------------------------------

	private ActionMode mActionMode;

	@Override
	public ActionMode startActionMode(ActionMode.Callback callback) {
		// Remembers the last action mode started so that a tab switch can finish it.
		mActionMode = super.startActionMode(callback);
		return mActionMode;
	}

	@Override
	public void onTabSelected(String currentType) {
		// Any open action mode ends before another tab takes over.
		if (mActionMode != null) {
			mActionMode.finish();
		}

		// delete position of listfragments on tabchange
		Fragment selectedFr = getSupportFragmentManager().findFragmentByTag(
				currentType);
		// The selected fragment is told to reset its list position, and list fragments may refresh
		// only after the first load has completed.
		if (selectedFr != null && selectedFr.getArguments() != null) {
			selectedFr.getArguments().putBoolean(
					"IDetailListFragment-resetListPosition", true);

			if (selectedFr instanceof IDetailListFragment) {
				selectedFr.getArguments()
						.putBoolean(
								"allow_refresh_elements",
								mAllowRefreshElements && mLoadingCompleted);
			}
		}
	}

	// -- Tabs ---------------------------------------------------------------

	private void addDetailListTab(IDetailListFragment.DetailListTabType tabType, Bundle args) {
		// Each list tab is a DetailListFragment tagged with its type name, the tag that
		// createAndAddTabs later looks up.
		getActionBarManager().addABNavigationItem(
				getSupportActionBar().newTab().setText(
						tabType.getCaptionResId()),
				new TabListener<DetailListFragment>(this, tabType.name(),
						DetailListFragment.class, args));
	}

	// -- ElementLoaderTask ---------------------------------------------------------------

	private class ElementLoaderCallbacks implements
			ElementLoaderTask.ElementLoaderActivityCallbacks {

		/**
		 * Created on the UI thread by the timer task and cleared by hideProgressDialog; both sides
		 * lock on progressTimer.
		 */
		private ProgressDialog progressDialog;

		/**
		 * Set when an unfinished update hides tab navigation; a successful post-execute shows the
		 * navigation again and clears this flag.
		 */
		private boolean mHiddenNavigation;

		private ProgressTimer progressTimer;

		@Override
		public void onTaskPreExecute(ElementLoaderTask task) {
			hideProgressDialog();
			progressTimer = new ProgressTimer();
			// The spinner waits 400 ms, so a load that updates or finishes sooner cancels the
			// timer through hideProgressDialog and no dialog appears.
			progressTimer.schedule(new TimerTask() {
				@Override
				public void run() {

					runOnUiThread(new Runnable() {
						public void run() {
							synchronized (progressTimer) {
								// Checked inside the lock so that a cancel between scheduling and
								// running prevents the dialog; an inactive activity gets no dialog
								// either.
								if (!progressTimer.isCancelled() && isActive()) {
									Log.i(getClass(), "show progress");
									// Show a progress spinner
									progressDialog = ProgressDialog
											.show(DetailListTabActivity.this,
													"",
													getString(R.string._Wird_geladen_____),
													true, true,
													new DialogInterface.OnCancelListener() {
														@Override
														public void onCancel(
																DialogInterface dialog) {
															// Cancelling the loading dialog closes the whole
															// activity.
															dialog.dismiss();
															finish();
														}
													});
								}
							}
						}
					});
				}
			}, 400L);

			setSupportProgressBarIndeterminateVisibility(true);
		}

		@Override
		public void onTaskPostExecute(ElementLoaderTask task,
				int[] resultMessageIds) {
			hideProgressDialog();
			setSupportProgressBarIndeterminateVisibility(false);
			// A null array means success; otherwise index 0 holds the title resource and index 1
			// the message resource, and OK finishes the activity.
			if (resultMessageIds == null) {
				// Success
				if (mHiddenNavigation) {
					try {
						getActionBarManager().showNavigation(
								getSupportActionBar());
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// The flag is cleared even when showing the navigation throws.
						mHiddenNavigation = false;
					}
				}
				// refresh runs only while the activity is active.
				if (isActive()) {
					refresh();
				}
			} else {
				// Error
				// stop loading
				cancelElementLoading();

				// Show message and finish activity
				AlertDialog.Builder builder = new AlertDialog.Builder(
						DetailListTabActivity.this);
				builder.setTitle(resultMessageIds[0])
						.setMessage(resultMessageIds[1])
						.setCancelable(false)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										finish();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}

		@Override
		public void onTaskUpdated(ElementLoaderTask task, boolean ended,
				String headerProposal) {

			hideProgressDialog();

			// Unfinished updates hide the tab navigation until a successful post-execute restores
			// it.
			if (!ended) {
				mHiddenNavigation = true;
				getActionBarManager().hideNavigation(getSupportActionBar());
			}
			// The proposed header is used only when no title is set, for example when headerText
			// was null and the title became "".
			if ((getSupportActionBar().getTitle() == null || getSupportActionBar()
					.getTitle().equals(""))
					&& headerProposal != null) {
				setActionBarTitle(headerProposal);
			}
		}

		private void hideProgressDialog() {
			// Returns early when no timer exists or it has already been cancelled, so only the
			// first call after scheduling does any work.
			if (progressTimer == null || progressTimer.isCancelled()) {
				return;
			}
			synchronized (progressTimer) {
				// Because the cancel happens inside the lock, the UI-thread task has either
				// already shown the dialog, which is dismissed here, or will find the timer
				// cancelled and show nothing.
				progressTimer.cancel();
				if (progressDialog != null && progressDialog.isShowing()) {
					Log.i(getClass(), "hide progress");
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
		}
	}

}

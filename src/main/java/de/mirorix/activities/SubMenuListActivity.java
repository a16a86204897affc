/*
 * Builds a menu at runtime and shows it once it is ready. The mode is read from the intent first.
 * A LoadMenuTask then builds either the filtered top-tip menu or the dynamic menu off the main
 * thread. Until that finishes, getNavigationMenu returns an empty placeholder. onPostExecute
 * stores the result in mMenu and calls initializeUI again to show it, or shows an error dialog
 * when the result is null. The mode also decides how clicks are handled. Every mode other than 14
 * loads the dynamic menu.
 */
package de.mirorix.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.api.OAApiV2;
import de.mirorix.framework.LoadWithProgressTask;
import de.mirorix.navigation.NavigationItem;
import de.mirorix.objects.CatTree;
import de.mirorix.objects.Category;
import de.mirorix.objects.DynamicMenu;
import de.mirorix.objects.TreeType;

import java.util.ArrayList;
import java.util.List;

/**
 * A menu loaded for the screen: the top tips whose name (or a tag) starts with the prefix of the
 * "toptip_filter" extra (mode 14), or the dynamic menu named by "navigationDynamicMenu" (mode 16).
 * A top tip opens its object list; a dynamic entry opens its navigation uri.
 */
public class SubMenuListActivity extends SubmenuNavigationActivity {

	/**
	 * Also the default when the intent carries no mode.
	 */
	private static final int MODE_TOPTIPS = 14;

	/**
	 * Null until the loader delivers a menu; it is set on the main thread in onPostExecute.
	 */
	private NavigationItem mMenu;

	private int mMode;

	@Override
	public void onCreate(final Bundle instanceState) {
		// Read before super.onCreate, so the mode is set before any base-class setup runs.
		mMode = getIntent().getIntExtra("ACTIVITY_MODE", MODE_TOPTIPS);
		super.onCreate(instanceState);
		new LoadMenuTask(this).runOnThreadPool();
	}

	@Override
	protected NavigationItem getNavigationMenu() {
		// The placeholder has no title and no entries, which keeps the first layout pass working
		// before loading ends.
		return mMenu != null ? mMenu : new NavigationItem(null, "submenu://0");
	}

	@Override
	public void onNavigationItemClicked(NavigationItem item) {
		// In dynamic mode, clicks get the base handling: a submenu screen or uri resolution.
		if (mMode != MODE_TOPTIPS) {
			super.onNavigationItemClicked(item);
			return;
		}
		Intent intent = new Intent(this, DetailListTabActivity.class);
		intent.putExtra("headerText", item.getTitle());
		intent.putExtra("treeType", TreeType.TOPTIP.name());
		intent.putExtra("categoryName", item.getTitle());
		intent.putExtra("ACTIVITY_MODE", DetailListTabActivity.MODE_CATEGORY);
		// Source ids and regions are passed on only when this screen received them.
		if (getIntent().hasExtra("source_ids")) {
			intent.putExtra("source_ids", getIntent().getStringArrayExtra("source_ids"));
		}
		if (getIntent().hasExtra("regions")) {
			intent.putExtra("regions", getIntent().getStringArrayExtra("regions"));
		}
		startActivity(intent);
	}

	/** The top tips that the filter, e.g. prefix="Familie" or tagPrefix="sommer", lets through. */
	private NavigationItem createTopTipMenu() {
		CatTree tree = OAApiV2.instance(this).getCatTree(this, TreeType.TOPTIP);
		if (tree == null || tree.getCategory() == null || tree.getCategory().getChildren() == null) {
			return null;
		}
		String filter = getIntent().getStringExtra("toptip_filter");
		boolean byTag = filter != null && filter.startsWith("tagPrefix=");
		// A filter of tagPrefix="sommer" gives byTag true and prefix sommer, with the text after
		// the first '=' and quotes removed. A null filter gives prefix "", which every name starts
		// with, so all named children pass.
		String prefix = filter == null ? "" : filter.substring(filter.indexOf('=') + 1).replace("\"", "");

		List<NavigationItem> items = new ArrayList<NavigationItem>();
		for (Category child : tree.getCategory().getChildren()) {
			// Null children and children without a name are skipped.
			if (child != null && child.getName() != null && matches(child, prefix, byTag)) {
				items.add(new NavigationItem(child.getName(), child.getId()));
			}
		}
		NavigationItem menu = new NavigationItem(getIntent().getStringExtra("headerText"), "submenu://" + items.size());
		for (NavigationItem item : items) {
			menu.addNavigationItem(item);
		}
		return menu;
	}

	private static boolean matches(Category category, String prefix, boolean byTag) {
		if (!byTag) {
			return category.getName().startsWith(prefix);
		}
		// In tag mode, a category without tags never matches.
		if (category.getTags() != null) {
			for (String tag : category.getTags()) {
				if (tag != null && tag.startsWith(prefix)) {
					return true;
				}
			}
		}
		return false;
	}

	private NavigationItem createDynamicMenu() {
		DynamicMenu dynamicMenu = OAApiV1.instance(this).loadDynamicMenu(getIntent().getStringExtra("navigationDynamicMenu"));
		// A failed load or a menu without items yields null, which leads to the error dialog.
		if (dynamicMenu == null || dynamicMenu.getItems() == null) {
			return null;
		}
		NavigationItem menu = new NavigationItem(dynamicMenu.getTitle(), "submenu://" + dynamicMenu.getItems().size());
		for (DynamicMenu.Item item : dynamicMenu.getItems()) {
			menu.addNavigationItem(new NavigationItem(item.getTitle(), item.getUri(), item.getIcon()));
		}
		return menu;
	}

	private class LoadMenuTask extends LoadWithProgressTask<Void, Void, NavigationItem> {

		public LoadMenuTask(Activity activity) {
			super(activity);
		}

		@Override
		protected void onDialogCancelled() {
			// Cancelling the progress dialog closes the whole screen.
			getActivity().finish();
		}

		@Override
		protected NavigationItem doInBackground(Void... params) {
			// Runs off the main thread; the mode decides which builder is used.
			return mMode == MODE_TOPTIPS ? createTopTipMenu() : createDynamicMenu();
		}

		@Override
		protected void onPostExecute(NavigationItem result) {
			super.onPostExecute(result);
			if (result == null) {
				createAndShowDialog(R.string.Die_Daten_konnten_nicht_geladen_werden__bitte_ueberpruefen_Sie_Ihre_Internetverbindung_);
				return;
			}
			mMenu = result;
			// The menu's own title is used only when no headerText extra was given.
			if (getIntent().getStringExtra("headerText") == null && result.getTitle() != null) {
				setActionBarTitle(result.getTitle());
			}
			// Lays out again now that getNavigationMenu returns the loaded menu.
			initializeUI(getResources().getConfiguration());
		}
	}
}

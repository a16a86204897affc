/*
 * Shows the ski regions as a submenu and opens the ski-resort detail list for a chosen region or
 * for a web search. On start, UpdateTask loads the ski-resort category tree in the background and
 * sets mCategoryId. Region clicks and search results do nothing, or report no result, until that
 * ID exists. The task also refreshes the cached category object IDs when their last-modified stamp
 * falls on a different calendar day from today.
 */
package de.mirorix.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.api.OAApiV2;
import de.mirorix.framework.LoadWithProgressTask;
import de.mirorix.navigation.NavigationItem;
import de.mirorix.objects.CategoryItem;
import de.mirorix.objects.RegionType;
import de.mirorix.objects.TreeType;
import de.mirorix.utils.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class SkiresortActivity extends SubmenuNavigationActivity {
	private OAApiV1 mApiV1;
	private OAApiV2 mApiV2;
	private String mHeaderText;
	private String mCategoryId;
	private boolean mSnowreport;

	@Override
	public void onCreate(final Bundle instanceState) {
		super.onCreate(instanceState);

		mApiV1 = OAApiV1.instance(this);
		mApiV2 = OAApiV2.instance(this);
		// The header text is passed on to every detail screen this activity opens. The snowreport
		// flag decides whether this screen closes after opening one.
		mHeaderText = getIntent().getStringExtra("headerText");
		mSnowreport = getIntent().getBooleanExtra("snowreport", false);
		setActionBarTitle(mHeaderText);

		new UpdateTask(this).runOnThreadPool();
	}

	@Override
	protected NavigationItem getNavigationMenu() {
		NavigationItem root = new NavigationItem("root", "submenu://" + RegionType.getSkiRegions().size());

		for (RegionType region : RegionType.getSkiRegions()) {
			root.addNavigationItem(new NavigationItem(region.getName(), region.getId(), region.getIconResId()));
		}

		return root;
	}

	@Override
	public void onNavigationItemClicked(final NavigationItem item) {
		// Clicks are ignored until UpdateTask has stored a category ID.
		if (mCategoryId != null) {
			Intent intent = new Intent(this, DetailListTabActivity.class);
			String[] regions = { item.getUri() };
			intent.putExtra("headerText", mHeaderText);
			intent.putExtra("snowreport", mSnowreport);
			intent.putExtra("regions", regions);
			intent.putExtra("treeType", TreeType.SKIRESORT.name());
			intent.putExtra("categoryIds", mCategoryId);
			startActivity(intent);

			// In snow-report mode this screen finishes, so Back skips it.
			if (mSnowreport) {
				finish();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getSupportMenuInflater().inflate(R.menu.search_menu, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.search_menu_item:
				return onSearchRequested();
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			final String query = intent.getStringExtra(SearchManager.QUERY);
			// mCategoryId may still be null here if UpdateTask has not finished. The search result
			// is then shown as no result, because onPostExecute requires the ID.
			new SearchTask(this).runOnThreadPool(query.trim(), mCategoryId);
		}
	}

	private class SearchTask extends LoadWithProgressTask<String, Object, String[]> {
		public SearchTask(final Activity activity) {
			super(activity);
		}

		@Override
		protected void onDialogCancelled() {
			// Cancelling the progress dialog stops the search without interrupting the running
			// call.
			this.cancel(false);
		}

		@Override
		protected String[] doInBackground(final String... query) {
			// An empty result list and any exception both return null, so onPostExecute shows the
			// no-result alert in either case.
			try {
				ArrayList<String> ids = OAApiV1.instance(SkiresortActivity.this).searchOnWeb(query[0], query[1]);
				Log.e(getClass(), "Searchresult: size = " + ids.size());

				if (ids.size() > 0) {
					return ids.toArray(new String[ids.size()]);
				}
				return null;

			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(final String[] result) {
			super.onPostExecute(result);

			if (mCategoryId != null && result != null && result.length != 0) {
				Intent intent = new Intent(SkiresortActivity.this, DetailListTabActivity.class);
				intent.putExtra("headerText", mHeaderText);
				intent.putExtra("treeType", TreeType.SKIRESORT.name());
				intent.putExtra("objectIds", result);
				intent.putExtra("snowreport", mSnowreport);
				intent.putExtra("categoryIds", mCategoryId);
				startActivity(intent);

				if (mSnowreport) {
					finish();
				}
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(SkiresortActivity.this);
				builder.setTitle(getString(R.string.Kein_Ergebnis)).setMessage(getString(R.string.Die_Suche_war_leider_erfolglos)).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.dismiss();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}

	private class UpdateTask extends LoadWithProgressTask<Void, Object, Object> {
		public UpdateTask(final Activity activity) {
			super(activity);
		}

		@Override
		protected void onDialogCancelled() {
			// Without the category data the screen has nothing to offer, so cancelling the load
			// closes the activity.
			getActivity().finish();
		}

		@Override
		protected Object doInBackground(final Void... values) {
			CategoryItem tree = mApiV2.getCategoryTree(getActivity(), TreeType.SKIRESORT);
			mCategoryId = tree == null ? null : tree.getIdOrChildIds();

			if (mCategoryId == null) {
				Log.e(getClass(), "Aborted updating skiresorts cause categoryId is missing");
			} else {
				Date stampDate = null;

				try {
					// The last-modified value is read as epoch milliseconds. If it cannot be
					// parsed, stampDate stays null and the update below is forced.
					long stamp = Long.parseLong(mApiV1.getLastModified(mCategoryId));
					stampDate = new Date(stamp);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}

				Date currentDate = new Date(System.currentTimeMillis());

				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.GERMAN);

				// Compares calendar days, not times. For example, a stamp of 20240101 23:59 and a
				// current time of 20240102 00:01 give different day strings, so an update runs.
				// Two stamps on the same day skip it.
				if (stampDate == null || !sdf.format(stampDate).equals(sdf.format(currentDate))) {
					Log.e(getClass(), "Updating skiresorts");
					mApiV1.updateCategoryOids(mCategoryId, TreeType.SKIRESORT, false, null, "");
					Log.e(getClass(), "Updating done");
				}
			}
			return null;
		}
	}
}

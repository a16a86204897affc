/*
 * Lists the objects of the list screen in one tab's order and lets the user open or act on them.
 * onCreate reads the tab type, and onActivityCreated sets the adapter, registers with the
 * activity's object container and shows its search result or its elements. Every container
 * callback goes through show(), which sorts a copy with createComparator and posts the swap into
 * mShownElements, the list the adapter reads, to the main thread. Taps open a track or the
 * details, or in selection mode toggle the row's check. The options menu offers refresh and
 * selection, and onActionItemClicked hands the checked rows to saving, deleting, copying or
 * moving.
 */
package de.mirorix.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import de.mirorix.activities.DetailListTabActivity;
import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.api.FavoriteCategory;
import de.mirorix.api.FavoritesAccess;
import de.mirorix.api.OAApiV1;
import de.mirorix.application.AppProperties;
import de.mirorix.location.LocationManagement;
import de.mirorix.location.LocationUtils;
import de.mirorix.objects.Category;
import de.mirorix.objects.Comment;
import de.mirorix.objects.DetailedTourOrPoiType;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.objects.TreeType;
import de.mirorix.tracking.TrackingTabActivity;
import de.mirorix.utils.DateParser;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * A list tab of the object list screen: the listed objects (or the search result) in the order of
 * its tab type. A tap opens an object; the selection mode saves objects offline or removes,
 * deletes, copies or moves them, as the screen's arguments allow.
 */
public class DetailListFragment extends SherlockListFragment implements IDetailListFragment, ActionMode.Callback {

	/**
	 * Ids of both the options menu and the selection mode menu; they only need to differ from one
	 * another.
	 */
	private static final int MENU_SELECT = 1;
	private static final int MENU_REFRESH = 2;
	private static final int MENU_SAVE = 3;
	private static final int MENU_DELETE = 4;
	private static final int MENU_COPY = 5;
	private static final int MENU_MOVE = 6;

	/**
	 * Bound to the main looper so show() can be called from any thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * The adapter reads this list directly, so it is changed only inside show()'s runnable on the
	 * main thread.
	 */
	private final List<TourOrPoi> mShownElements = new ArrayList<TourOrPoi>();
	/**
	 * Chooses the sort order in createComparator.
	 */
	private DetailListTabType mTabType;
	private ElementAdapter mAdapter;
	private ActionMode mActionMode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The argument must be an exact DetailListTabType name; valueOf throws on any other string
		// or on null.
		mTabType = DetailListTabType.valueOf(getArguments().getString("IDetailListFragment-tabtype"));
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter survives a second onActivityCreated and is simply set again.
		if (mAdapter == null) {
			mAdapter = new ElementAdapter();
		}
		setListAdapter(mAdapter);
		setEmptyText(getString(R.string.Keine_Eintraege));
		DetailListTabActivity activity = getListActivity();
		// Registered before the first show(), so later changes of the container reach this tab; a
		// search result is shown in place of the elements.
		activity.getObjectContainer().addListener(this);
		show(activity.getObjectContainer().hasSearchResult() ? activity.getObjectContainer().getSearchResult() : activity
				.getObjectContainer().getElements());
	}

	@Override
	public void onResume() {
		super.onResume();
		// The flag is cleared in the arguments, so only the first resume after it was set jumps to
		// the top.
		if (getArguments().getBoolean("IDetailListFragment-resetListPosition", false)) {
			getArguments().putBoolean("IDetailListFragment-resetListPosition", false);
			setSelection(0);
		}
	}

	private DetailListTabActivity getListActivity() {
		return (DetailListTabActivity) getActivity();
	}

	// -- List --------------------------------------------------------------

	/** Shows the objects in this tab's order; callers may be on any thread. */
	private void show(Collection<TourOrPoi> elements) {
		// Copying and sorting happen on the calling thread; only the swap and the redraw are
		// posted.
		final List<TourOrPoi> sorted = new ArrayList<TourOrPoi>(elements);
		Collections.sort(sorted, createComparator());
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mShownElements.clear();
				mShownElements.addAll(sorted);
				// mAdapter is null until onActivityCreated; the list is still filled and shows
				// once the adapter exists.
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	private Comparator<TourOrPoi> createComparator() {
		// A Collator of the default locale orders titles by that language's rules; a null title
		// counts as empty and sorts first.
		final Collator collator = Collator.getInstance();
		final Comparator<TourOrPoi> byTitle = new Comparator<TourOrPoi>() {
			@Override
			public int compare(TourOrPoi lhs, TourOrPoi rhs) {
				return collator.compare(lhs.getTitle() != null ? lhs.getTitle() : "", rhs.getTitle() != null ? rhs.getTitle() : "");
			}
		};
		// The location of the screen's load bundle wins; the last known location is the fallback.
		Location userLocation = getListActivity().getLoadBundle().getUserLocation();
		if (userLocation == null) {
			userLocation = LocationManagement.instance().getLastKnownLocation();
		}
		final Location location = userLocation;
		return new Comparator<TourOrPoi>() {
			@Override
			public int compare(TourOrPoi lhs, TourOrPoi rhs) {
				int result;
				switch (mTabType) {
				case DISTANCE:
					// Without any location every pair ties at 0, so the tab falls back to title
					// order.
					result = location == null ? 0 : Float.compare(distance(location, lhs), distance(location, rhs));
					break;
				case DIFFICULTY:
					// Lower difficulty first.
					result = lhs.getDifficulty() - rhs.getDifficulty();
					break;
				case DURATION:
					// Shorter time first.
					result = lhs.getTime() - rhs.getTime();
					break;
				case LENGTH:
					// Shorter length first.
					result = Double.compare(lhs.getLength(), rhs.getLength());
					break;
				case RANKING:
					// Operands swapped for descending order: a ranking of 4.5 comes before 3.0.
					result = Double.compare(rhs.getRanking(), lhs.getRanking());
					break;
				case DATE:
				case LASTSNOWFALL:
					// the latest report first
					result = compareLong(date(rhs), date(lhs));
					break;
				case PRICE:
					// Cheaper first.
					result = Double.compare(lhs.getPrice(), rhs.getPrice());
					break;
				default:
					// by name; the data hold no snow depth, so that tab lists by name too
					result = 0;
					break;
				}
				// Ties, and every case giving 0, are ordered by title.
				return result != 0 ? result : byTitle.compare(lhs, rhs);
			}
		};
	}

	/** Objects without a position come last. */
	private static float distance(Location location, TourOrPoi top) {
		// Float.MAX_VALUE sorts objects without a position after every real distance.
		return top.hasGeolocation() ? LocationUtils.getDistance(location, top) : Float.MAX_VALUE;
	}

	private static long date(TourOrPoi top) {
		// A missing inspection day counts as 0, so those objects come last in the newest-first
		// order.
		return top.getDayOfInspection() != null ? DateParser.getDateFromString(top.getDayOfInspection()) : 0;
	}

	private static int compareLong(long lhs, long rhs) {
		// Gives -1, 0 or 1 for smaller, equal or greater.
		return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		TourOrPoi top = mShownElements.get(position);
		// In selection mode the comment itself is checked; only outside it does the related object
		// take its place.
		if (mActionMode == null && top instanceof Comment && ((Comment) top).getRelatedObject() != null) {
			// an own comment stands for the object it was written on
			top = ((Comment) top).getRelatedObject();
		}
		if (mActionMode != null) {
			// The check lives on the object itself; the redraw shows the changed checkbox.
			top.setCheckedInListView(!top.isCheckedInListView());
			mAdapter.notifyDataSetChanged();
		} else if (top.isOfType(DetailedTourOrPoiType.gpxtrack)) {
			Intent intent = new Intent(getActivity(), TrackingTabActivity.class);
			intent.putExtra("headerText", top.getTitle());
			startActivity(intent);
		} else {
			Intent intent = new Intent(getActivity(), DetailsTabActivity.class);
			intent.putExtra("objectId", top.getId());
			intent.putExtra("objectType", top.getType());
			intent.putExtra("headerText", top.getTitle());
			// the list screen reloads when the details ask for it (FORCE_REFRESH)
			getActivity().startActivityForResult(intent, AppProperties.SHOW_DETAILS_REQUEST);
		}
	}

	private class ElementAdapter extends ArrayAdapter<TourOrPoi> {
		ElementAdapter() {
			// Backed by mShownElements, so notifyDataSetChanged shows whatever show() put there.
			super(getActivity(), R.layout.detaillist_row, mShownElements);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused and fully rewritten below, so no old value stays.
			View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.detaillist_row,
					parent, false);
			TourOrPoi top = getItem(position);
			((TextView) row.findViewById(R.id.detaillist_row_title)).setText(top.getTitle());
			((TextView) row.findViewById(R.id.detaillist_row_info)).setText(top.getSnippetString());
			CheckBox checkBox = (CheckBox) row.findViewById(R.id.detaillist_row_checkbox);
			// Checkboxes show only while the selection mode runs.
			checkBox.setVisibility(mActionMode != null ? View.VISIBLE : View.GONE);
			checkBox.setChecked(top.isCheckedInListView());
			// memo rows carry a remove button; the screen removes the object whose id is its tag
			ImageButton remove = (ImageButton) row.findViewById(R.id.detaillist_row_remove);
			// Memo and favourite lists both get the remove button; it is hidden during selection.
			boolean memo = getArguments().getBoolean("display_memo_sections") || getArguments().getBoolean("display_favorites_sections");
			remove.setVisibility(memo && mActionMode == null ? View.VISIBLE : View.GONE);
			remove.setTag(top.getId());
			// The activity handles the click and reads the object id from the tag.
			remove.setOnClickListener(getListActivity());
			return row;
		}
	}

	// -- Menu and selection mode -------------------------------------------

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The refresh item depends on an argument the screen sets; onLoadingCompleted rebuilds the
		// menu.
		if (getArguments().getBoolean("allow_refresh_elements")) {
			menu.add(Menu.NONE, MENU_REFRESH, Menu.NONE, R.string.Aktualisieren);
		}
		// The select item appears when saving, deleting or copying is allowed.
		if (canSave() || canDelete() || getArguments().getBoolean("allow_copy_elements")) {
			menu.add(Menu.NONE, MENU_SELECT, Menu.NONE, R.string.Auswaehlen);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_REFRESH) {
			getListActivity().loadElementsForceRefresh();
			return true;
		} else if (item.getItemId() == MENU_SELECT) {
			// This fragment is the callback, so the onCreateActionMode and onActionItemClicked
			// methods below run the selection.
			getSherlockActivity().startActionMode(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private boolean canSave() {
		return getArguments().getBoolean("allow_save_elements");
	}

	private boolean canDelete() {
		// Either argument enables the same delete item.
		return getArguments().getBoolean("allow_delete_elements") || getArguments().getBoolean("allow_remove_elements");
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		// Checks left from an earlier selection are cleared before the new one starts.
		mActionMode = mode;
		for (TourOrPoi top : mShownElements) {
			top.setCheckedInListView(false);
		}
		if (canSave()) {
			menu.add(Menu.NONE, MENU_SAVE, Menu.NONE, R.string.Offline_speichern);
		}
		if (canDelete()) {
			menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.Loeschen);
		}
		if (getArguments().getBoolean("allow_copy_elements")) {
			menu.add(Menu.NONE, MENU_COPY, Menu.NONE, R.string.Kopieren);
		}
		if (getArguments().getBoolean("allow_move_elements")) {
			menu.add(Menu.NONE, MENU_MOVE, Menu.NONE, R.string.Verschieben);
		}
		// Redraws the rows so the checkboxes appear.
		mAdapter.notifyDataSetChanged();
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// False tells the action mode that its menu did not change.
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		// Only the rows now shown are looked at.
		List<TourOrPoi> checked = new ArrayList<TourOrPoi>();
		for (TourOrPoi top : mShownElements) {
			if (top.isCheckedInListView()) {
				checked.add(top);
			}
		}
		// Saving goes ahead even with nothing checked; the other actions need at least one row.
		if (item.getItemId() == MENU_SAVE) {
			getListActivity().saveObjectsOffline(checked);
		} else if (checked.isEmpty()) {
			Toast.makeText(getActivity(), R.string.Sie_haben_keine_Auswahl_getroffen_, Toast.LENGTH_SHORT).show();
			// The selection mode stays open so the user can still choose rows.
			return true;
		} else if (item.getItemId() == MENU_DELETE) {
			delete(checked);
		} else {
			chooseListAndCopy(checked, item.getItemId() == MENU_MOVE);
		}
		// Ending the mode runs onDestroyActionMode, which hides the checkboxes again.
		mode.finish();
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// Clearing the mode first makes the redraw hide the checkboxes and bring back the remove
		// buttons.
		mActionMode = null;
		mAdapter.notifyDataSetChanged();
	}

	/** Tracks are deleted from the device; other entries leave their favourite list. */
	private void delete(List<TourOrPoi> elements) {
		FavoritesAccess.IFavoritesManager manager = FavoritesAccess.getManager(getActivity());
		FavoriteCategory category = currentCategory(manager);
		for (TourOrPoi top : elements) {
			// Tracks are removed by the file name made from the object.
			if (top.isOfType(DetailedTourOrPoiType.gpxtrack)) {
				OAApiV1.instance(getActivity()).removeFromMyTracks(top.generateFilename());
			} else {
				manager.removeFromCategory(category, top);
			}
		}
		// The checked objects also leave the container; once it is empty, the screen shows its
		// empty-list dialog and closes.
		getListActivity().getObjectContainer().removeAll(elements);
		if (getListActivity().getObjectContainer().isEmpty()) {
			getListActivity().showEmptyListDialogAndCloseActivity();
		}
	}

	/** The favourite list shown, named by the "favorite_category" argument; else the memo list. */
	private FavoriteCategory currentCategory(FavoritesAccess.IFavoritesManager manager) {
		String name = getArguments().getString("favorite_category");
		// No argument, or a name the manager doesn't know, falls back to the memo list.
		FavoriteCategory category = name != null ? manager.getFavoriteCategory(name) : null;
		return category != null ? category : FavoriteCategory.MEMO;
	}

	private void chooseListAndCopy(final List<TourOrPoi> elements, final boolean move) {
		final FavoritesAccess.IFavoritesManager manager = FavoritesAccess.getManager(getActivity());
		final FavoriteCategory current = currentCategory(manager);
		final List<FavoriteCategory> targets = new ArrayList<FavoriteCategory>();
		for (FavoriteCategory category : manager.getFavoriteCategories()) {
			// Targets are the memo list and custom lists, except the list shown now, compared by
			// identifier.
			if ((category == FavoriteCategory.MEMO || category.isCustom()) && !category.getIdentifier().equals(current.getIdentifier())) {
				targets.add(category);
			}
		}
		String[] names = new String[targets.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = targets.get(i).getFriendlyName();
		}
		new AlertDialog.Builder(getActivity()).setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				for (TourOrPoi top : elements) {
					// A move adds to the target before removing from the current list; a copy only
					// adds.
					manager.addToCategory(targets.get(which), top);
					if (move) {
						manager.removeFromCategory(current, top);
					}
				}
				// Only a move takes the rows out of this list; a copy leaves them shown.
				if (move) {
					getListActivity().getObjectContainer().removeAll(elements);
				}
			}
		}).setNegativeButton(R.string.Abbrechen, null).show();
	}

	// -- IDetailListFragment -----------------------------------------------

	@Override
	public void onDetailListElementsAdded(Collection<TourOrPoi> allElements, Collection<TourOrPoi> newElements) {
		// the screen's refresh passes empty collections: the container holds what is listed
		if (!getListActivity().getObjectContainer().hasSearchResult()) {
			// While a search result is shown it stays; the elements are shown again after the
			// search is cleared.
			show(getListActivity().getObjectContainer().getElements());
		}
	}

	@Override
	public void onLoadingCompleted() {
		// "allow_refresh_elements" is set now
		getSherlockActivity().supportInvalidateOptionsMenu();
	}

	@Override
	public void onDetailListElementsCleared() {
		// An empty list shows the empty text set in onActivityCreated.
		show(new ArrayList<TourOrPoi>());
	}

	@Override
	public void onDetailListElementRemoved(Set<TourOrPoi> allElements, TourOrPoi removedElement) {
		// The remaining set is sorted again by this tab's order.
		show(allElements);
	}

	@Override
	public void onDetailListElementsRemoved(Set<TourOrPoi> allElements, Collection<? extends TourOrPoi> removedElements) {
		show(allElements);
	}

	@Override
	public void onDetailListSearchResult(Set<TourOrPoi> searchResult) {
		// The search result replaces the shown elements, sorted the same way.
		show(searchResult);
	}

	@Override
	public void onDetailListSearchResultCleared(Set<TourOrPoi> allElements) {
		show(allElements);
	}

	/**
	 * Category loads don't change this list.
	 */
	@Override
	public void onCategoryObjectsLoaded(List<Category> categories, TreeType treeType) {
	}
}

/*
 * Fills a DetailListObjectContainer in the background for one LoadBundle, choosing by the bundle's
 * mode between favourites, recorded tracks, a list of object ids and, by default, categories. Each
 * loader hands out lists through publish as Step objects. onProgressUpdate merges each Step into
 * the container, reapplies the condition filter and tells the callbacks. doInBackground returns
 * null on success, or a pair of string resource ids (title, message) for an error, and
 * onPostExecute passes that on. onPreExecute clears the container first, so each run starts from
 * an empty list.
 */
package de.mirorix.api;

import android.content.Context;
import android.location.Location;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.application.MyApplication;
import de.mirorix.bundles.LoadBundle;
import de.mirorix.framework.AsynchronousTask;
import de.mirorix.objects.CategoryItem;
import de.mirorix.objects.DetailListObjectContainer;
import de.mirorix.objects.DetailedTourOrPoiType;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.objects.TreeType;
import de.mirorix.utils.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Loads the objects a LoadBundle names into the list screen's object container: first what is
 * stored on the device, then, for categories, the update from the web. The screen hears of each
 * step through its ElementLoaderActivityCallbacks, on the UI thread.
 */
public class ElementLoaderTask extends AsynchronousTask<Void, ElementLoaderTask.Step, int[]> {

	public interface ElementLoaderActivityCallbacks {
		void onTaskPreExecute(ElementLoaderTask task);

		/** Null on success, else the title and message resource ids of the error. */
		void onTaskPostExecute(ElementLoaderTask task, int[] resultMessageIds);

		/** Objects arrived; more follow unless ended. The header proposal may be null. */
		void onTaskUpdated(ElementLoaderTask task, boolean ended, String headerProposal);
	}

	/** A part of the result, handed to the UI thread. */
	static class Step {
		final List<TourOrPoi> elements;
		/**
		 * True for the web update of a category, which goes through addPublishedOrOwn instead of
		 * being appended with addAll.
		 */
		final boolean replace;
		/**
		 * True on the single Step of the favourites, tracks and id-list loaders, and on the last
		 * web update of categories.
		 */
		final boolean ended;
		final String headerProposal;

		Step(List<TourOrPoi> elements, boolean replace, boolean ended, String headerProposal) {
			this.elements = elements;
			this.replace = replace;
			this.ended = ended;
			this.headerProposal = headerProposal;
		}
	}

	/**
	 * Returned for an unexpected exception, a category that can't be found, or an empty id list or
	 * web answer; every run shares the same array instance.
	 */
	private static final int[] CONNECTION_ERROR = new int[] { R.string.Verbindungsfehler,
			R.string.Die_Daten_konnten_nicht_geladen_werden__bitte_ueberpruefen_Sie_Ihre_Internetverbindung_ };

	private final Context mContext;
	private final LoadBundle mBundle;
	private final DetailListObjectContainer mContainer;
	private final ElementLoaderActivityCallbacks mCallbacks;

	public ElementLoaderTask(Context context, LoadBundle bundle, DetailListObjectContainer container,
			ElementLoaderActivityCallbacks callbacks) {
		mContext = context.getApplicationContext();
		mBundle = bundle;
		mContainer = container;
		mCallbacks = callbacks;
	}

	/**
	 * Drops from a list of conditions those inspected before the bundle's filter window.
	 */
	public static void filterElements(List<TourOrPoi> elements, LoadBundle bundle) {
		// Non-condition trees and a null filter value keep every element.
		if (bundle.getTreeType() != TreeType.CONDITION || bundle.getConditionFilterValue() == null) {
			return;
		}
		Iterator<TourOrPoi> it = elements.iterator();
		while (it.hasNext()) {
			TourOrPoi top = it.next();
			// Only elements of type condition are tested; elements of other types always stay.
			if (top.isOfType(DetailedTourOrPoiType.condition) && !top.isInTime(bundle.getConditionFilterValue())) {
				it.remove();
			}
		}
	}

	@Override
	protected void onPreExecute() {
		mContainer.clearElements();
		mCallbacks.onTaskPreExecute(this);
	}

	@Override
	protected int[] doInBackground(Void... params) {
		try {
			switch (mBundle.getMode()) {
			case FAVORITES:
				return loadFavorites();
			case TRACKS:
				return loadTracks();
			case OBJECT_ID_LIST:
				return loadObjectIdList();
			default:
				return loadCategories();
			}
		} catch (Exception e) {
			// Any exception from a loader, including an IOException from the web update, ends the
			// run with the connection error, after whatever Steps were already published.
			e.printStackTrace();
			return CONNECTION_ERROR;
		}
	}

	@Override
	protected void onProgressUpdate(Step... steps) {
		// Steps that arrive after cancellation are dropped, so a cancelled run doesn't change the
		// container.
		if (isCancelled()) {
			return;
		}
		for (Step step : steps) {
			if (step.replace) {
				mContainer.addPublishedOrOwn(step.elements);
			} else {
				mContainer.addAll(step.elements);
			}
			// The filter runs over the whole container after each Step, including the replacing
			// Steps from the web.
			if (mBundle.getTreeType() == TreeType.CONDITION) {
				mContainer.filterElements(mBundle.getConditionFilterValue());
			}
			mCallbacks.onTaskUpdated(this, step.ended, step.headerProposal);
		}
	}

	@Override
	protected void onPostExecute(int[] result) {
		mCallbacks.onTaskPostExecute(this, result);
	}

	private void publish(List<TourOrPoi> elements, boolean replace, boolean ended, String headerProposal) {
		publishProgress(new Step(elements, replace, ended, headerProposal));
	}

	/**
	 * Each category's stored list, then its update from the web. Conditions are kept per filter
	 * window, e.g. "oids-de-8500-14".
	 */
	private int[] loadCategories() throws IOException {
		OAApiV1 api = OAApiV1.instance(mContext);
		TreeType treeType = mBundle.getTreeType();
		String categoryIds = mBundle.getCategoryIds();
		String headerProposal = null;

		// Without category ids, the bundle names a category instead. Its tree comes from OAApiV2,
		// and a missing tree type, tree or match ends with the connection error.
		if (categoryIds == null || categoryIds.length() == 0) {
			// A category named by its name or tag, e.g. a top tip
			CategoryItem tree = treeType == null ? null : OAApiV2.instance(mContext).getCategoryTree(mContext, treeType);
			CategoryItem category = tree == null ? null : tree.findByNameOrTag(mBundle.getCategoryName());
			if (category == null) {
				return CONNECTION_ERROR;
			}
			// The found category supplies the ids to load, and its name becomes the header
			// proposal for every Step.
			categoryIds = category.getIdOrChildIds();
			headerProposal = category.getName();
		}

		String[] regions = mBundle.getRegions();
		Location location = mBundle.getUserLocation();
		// Regions derived from the user's location replace the bundle's regions only when the
		// lookup returns at least one.
		if (location != null) {
			String[] locationRegions = api.getRegionsFromUserLocation(location, regions);
			if (locationRegions != null && locationRegions.length > 0) {
				regions = locationRegions;
			}
		}

		// Condition lists are kept per filter window: with range 14, id 8500 is read as "8500-14";
		// in every other case the bare id is read.
		String extension = treeType == TreeType.CONDITION && mBundle.getConditionFilterValue() != null ? "-"
				+ mBundle.getConditionFilterValue().getRange() : "";
		String[] ids = categoryIds.split(",");

		// First pass: shows what is stored at once, one appended, not-ended Step per id.
		for (int i = 0; i < ids.length && !isCancelled(); i++) {
			List<TourOrPoi> stored;
			try {
				stored = api.getOids(ids[i] + extension, regions, mBundle.getSourceIds(), mBundle.getObjectIds());
			} catch (IOException e) {
				// nothing stored yet: the update below brings it
				stored = new ArrayList<TourOrPoi>();
			}
			publish(stored, false, false, headerProposal);
		}

		// Second pass, only with a tree type: each id is refreshed from the web and its stored
		// list is published again as a replacing Step; the last id's Step ends the load.
		if (treeType != null) {
			for (int i = 0; i < ids.length && !isCancelled(); i++) {
				api.updateCategoryOids(ids[i], treeType, false, null, extension);
				try {
					publish(api.getOids(ids[i] + extension, regions, mBundle.getSourceIds(), mBundle.getObjectIds()), true,
							i == ids.length - 1, headerProposal);
				} catch (IOException e) {
					// A failed reread skips that id's Step; if it is the last id, no ended Step is
					// published.
					Log.e(getClass(), "category " + ids[i] + " could not be loaded");
				}
			}
		}
		return null;
	}

	private int[] loadObjectIdList() {
		String ids = mBundle.getExternObjectList();
		// The bundle's extern list wins; otherwise the object ids are joined, e.g. [a, b] becomes
		// "a,b".
		if (ids == null && mBundle.getObjectIds() != null) {
			StringBuilder builder = new StringBuilder();
			for (String id : mBundle.getObjectIds()) {
				builder.append(builder.length() > 0 ? "," : "").append(id);
			}
			ids = builder.toString();
		}
		if (ids == null || ids.length() == 0) {
			return CONNECTION_ERROR;
		}
		List<TourOrPoi> elements = new ArrayList<TourOrPoi>(OAApiV1.instance(mContext).getFullDataGsonsFromWeb(ids));
		// An empty web answer is reported as a connection error instead of an empty list.
		if (elements.isEmpty()) {
			return CONNECTION_ERROR;
		}
		publish(elements, false, true, null);
		return null;
	}

	/** The memo list, or the favourite list whose identifier is the bundle's category name. */
	private int[] loadFavorites() {
		FavoritesAccess.IFavoritesManager manager = FavoritesAccess.getManager(mContext);
		// A null name, or one matching no identifier or friendly name, falls back to the memo
		// list.
		FavoriteCategory category = mBundle.getCategoryName() == null ? null : manager.getFavoriteCategory(mBundle
				.getCategoryName());
		if (category == null) {
			category = FavoriteCategory.MEMO;
		}
		List<TourOrPoi> elements = manager.loadElements(category);
		if (elements.isEmpty()) {
			// The empty-memo texts are returned whichever category was asked for.
			return new int[] { FavoritesAccess.emptyCategoryCaptionResId(), FavoritesAccess.emptyCategoryDescriptionResId() };
		}
		publish(elements, false, true, category.getFriendlyName());
		return null;
	}

	/** The recorded and imported tracks: each "<name>.tour" folder holds its track in "tour". */
	private int[] loadTracks() {
		OAApiV1 api = OAApiV1.instance(mContext);
		List<TourOrPoi> tracks = new ArrayList<TourOrPoi>();
		// listFiles returns null when the tracks directory is missing or unreadable, which leaves
		// the list empty.
		File[] folders = MyApplication.getTracksDirectory().listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isDirectory() && file.getName().endsWith(".tour");
			}
		});
		if (folders != null) {
			for (File folder : folders) {
				try {
					TourOrPoi track = api.receiveGPXGsonFromFile(new File(folder, "tour"));
					if (track != null) {
						tracks.add(track);
					}
				} catch (Exception e) {
					// A folder whose track can't be read is logged and skipped, so one bad import
					// doesn't hide the rest.
					Log.e(getClass(), "no track in " + folder.getName());
				}
			}
		}
		if (tracks.isEmpty()) {
			return new int[] { R.string.Ihre_Tourenliste_ist_leer,
					R.string.Sie_koennen_eigene_Touren_aufzeichnen_oder_heruntergeladene_GPX_Tracks_importieren_ };
		}
		publish(tracks, false, true, null);
		return null;
	}
}

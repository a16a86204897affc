/*
 * Keeps the user's lists of objects behind a single FavoritesManager that is created on first use.
 * The memo list is read and written through OAApiV1's memo storage, and the comment list comes
 * from OAApiV2. Every other list is a JSON collection "fav-" + filename in the internal-storage
 * provider, and the names of user-made lists live as a JSON array in shared preferences. Each
 * change loads the whole list, edits it and stores it back, with the manager's methods
 * synchronized on it so these steps don't interleave.
 */
package de.mirorix.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.application.AppProperties;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.TourOrPoi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The kept objects: the memo list (which also takes planned routes), the recently viewed objects,
 * the own content synchronized from the community and the lists the user made.
 */
public class FavoritesAccess {
	/**
	 * Cap of the recent list: adding a 21st object drops the oldest one at the end.
	 */
	private static final int MAX_RECENT = 20;
	private static final String PREFERENCES = "favorites";
	private static final String KEY_CUSTOM_CATEGORIES = "customCategories";

	public interface IFavoritesManager {
		List<FavoriteCategory> getFavoriteCategories();

		/** The category with that identifier or friendly name; null if there is none. */
		FavoriteCategory getFavoriteCategory(String identifierOrName);

		/** Whether a category has that friendly name. */
		boolean hasCategory(String name);

		boolean hasCustomCategory();

		/** False if the name is empty or taken. */
		boolean addNewCustomCategory(String name);

		void removeCustomCategory(String identifier);

		ArrayList<TourOrPoi> loadElements(FavoriteCategory category);

		void addToCategory(FavoriteCategory category, TourOrPoi element);

		void removeFromCategory(FavoriteCategory category, TourOrPoi element);

		boolean isInMemo(String id);

		void addToMemo(TourOrPoi element);

		void removeFromMemo(TourOrPoi element);

		void addToRecent(DetailedTourOrPoi element);

		/** Forgets the own content loaded from the community, e.g. on logout. */
		void clearSynchronizedContent();
	}

	private static FavoritesManager sManager;

	/**
	 * Created once with the application context; later calls return the same manager whatever
	 * context they pass.
	 */
	public static synchronized IFavoritesManager getManager(Context context) {
		if (sManager == null)
			sManager = new FavoritesManager(context.getApplicationContext());
		return sManager;
	}

	public static int emptyCategoryCaptionResId() {
		return R.string.Ihr_Merkzettel_ist_leer;
	}

	public static int emptyCategoryDescriptionResId() {
		return R.string.Sie_koennen_Touren_und_Orte_in_der_Detailansicht_auf_den_Merkzettel_setzen_;
	}

	/**
	 * Keeps the route's details and puts it on the memo list.
	 */
	public static void addPlannedRoute(Activity activity, DetailedTourOrPoi route) {
		// The memo entry keeps only the TourOrPoi fields, so the full details are first cached
		// separately under the route's id.
		OAApiV1.instance(activity).cacheDetailedGsonToInternalStorage(route.getId(), route);
		getManager(activity).addToMemo(route);
	}

	private static class FavoritesManager implements IFavoritesManager {
		private final Context mContext;
		private final Gson mGson = new Gson();

		FavoritesManager(Context context) {
			mContext = context;
		}

		@Override
		public synchronized List<FavoriteCategory> getFavoriteCategories() {
			// The fixed lists come first in a set order, then the community lists only when the
			// app has a community, then the user's lists in the order they were added.
			List<FavoriteCategory> categories = new ArrayList<FavoriteCategory>();
			categories.add(FavoriteCategory.MEMO);
			categories.add(FavoriteCategory.RECENT);
			if (AppProperties.hasCommunity()) {
				categories.add(FavoriteCategory.MYTOURS);
				categories.add(FavoriteCategory.MYCOMMENTS);
				categories.add(FavoriteCategory.MYCONDITIONS);
			}
			for (String name : loadCustomNames())
				categories.add(FavoriteCategory.createCustomCategory(name));
			return categories;
		}

		@Override
		public synchronized FavoriteCategory getFavoriteCategory(String identifierOrName) {
			for (FavoriteCategory category : getFavoriteCategories()) {
				// Matches exactly, on either identifier or friendly name; the first match in
				// getFavoriteCategories order wins.
				if (category.getIdentifier().equals(identifierOrName) || category.getFriendlyName().equals(identifierOrName))
					return category;
			}
			return null;
		}

		@Override
		public synchronized boolean hasCategory(String name) {
			for (FavoriteCategory category : getFavoriteCategories()) {
				// Unlike the lookup above, this comparison ignores case, so "Hiking" and "hiking"
				// count as the same list.
				if (category.getFriendlyName().equalsIgnoreCase(name))
					return true;
			}
			return false;
		}

		@Override
		public synchronized boolean hasCustomCategory() {
			return loadCustomNames().size() > 0;
		}

		@Override
		public synchronized boolean addNewCustomCategory(String name) {
			// Names are trimmed before both the check and the store, so " Hike " is kept as
			// "Hike".
			if (name == null || name.trim().length() == 0 || hasCategory(name.trim()))
				return false;
			List<String> names = loadCustomNames();
			names.add(name.trim());
			storeCustomNames(names);
			return true;
		}

		@Override
		public synchronized void removeCustomCategory(String identifier) {
			List<String> names = loadCustomNames();
			// Iterates over a copy because matching names are removed from the list inside the
			// loop; each match also deletes that list's stored elements.
			for (String name : new ArrayList<String>(names)) {
				FavoriteCategory category = FavoriteCategory.createCustomCategory(name);
				if (category.getIdentifier().equals(identifier)) {
					names.remove(name);
					OAApiV2.instance(mContext).deleteFavoritesCategory(category.getFilename());
				}
			}
			storeCustomNames(names);
		}

		@Override
		public synchronized ArrayList<TourOrPoi> loadElements(FavoriteCategory category) {
			if (category == FavoriteCategory.MEMO)
				return OAApiV1.instance(mContext).recieveMerkzettelListElements();
			if (category == FavoriteCategory.MYCOMMENTS)
				return new ArrayList<TourOrPoi>(OAApiV2.instance(mContext).loadComments(category.getFilename()));
			ArrayList<TourOrPoi> elements = new ArrayList<TourOrPoi>();
			// A failed read of the stored collection leaves an empty list, so new lists start
			// empty.
			try {
				getStorage().loadCollection("fav-" + category.getFilename(), TourOrPoi.class, elements);
			} catch (IOException e) {
				// nothing kept yet
			}
			return elements;
		}

		@Override
		public synchronized void addToCategory(FavoriteCategory category, TourOrPoi element) {
			ArrayList<TourOrPoi> elements = loadElements(category);
			// Drops an equal entry first, so re-adding an object moves it to the front instead of
			// listing it twice.
			elements.remove(element);
			elements.add(0, toListEntry(element));
			if (category == FavoriteCategory.RECENT) {
				// Only the recent list is capped; entries past MAX_RECENT are cut from the end,
				// where the oldest ones are.
				while (elements.size() > MAX_RECENT)
					elements.remove(elements.size() - 1);
			}
			store(category, elements);
		}

		@Override
		public synchronized void removeFromCategory(FavoriteCategory category, TourOrPoi element) {
			ArrayList<TourOrPoi> elements = loadElements(category);
			// Stores only when something was removed, which avoids a write for an absent element.
			if (elements.remove(element))
				store(category, elements);
		}

		@Override
		public synchronized boolean isInMemo(String id) {
			for (TourOrPoi element : loadElements(FavoriteCategory.MEMO)) {
				// Entries without an id never match, even when a null id is asked for.
				if (element.getId() != null && element.getId().equals(id))
					return true;
			}
			return false;
		}

		@Override
		public void addToMemo(TourOrPoi element) {
			addToCategory(FavoriteCategory.MEMO, element);
		}

		@Override
		public void removeFromMemo(TourOrPoi element) {
			removeFromCategory(FavoriteCategory.MEMO, element);
		}

		@Override
		public void addToRecent(DetailedTourOrPoi element) {
			addToCategory(FavoriteCategory.RECENT, element);
		}

		@Override
		public synchronized void clearSynchronizedContent() {
			OAApiV2 api = OAApiV2.instance(mContext);
			api.deleteFavoritesCategory(FavoriteCategory.MYTOURS.getFilename());
			api.deleteFavoritesCategory(FavoriteCategory.MYCOMMENTS.getFilename());
			api.deleteFavoritesCategory(FavoriteCategory.MYCONDITIONS.getFilename());
		}

		private void store(FavoriteCategory category, ArrayList<TourOrPoi> elements) {
			if (category == FavoriteCategory.MEMO) {
				// The memo list is written through OAApiV1 under "merkzettel" instead of the
				// "fav-" store.
				OAApiV1.instance(mContext).cacheGsonsToInternalStorage("merkzettel", elements);
				return;
			}
			try {
				getStorage().storeCollection("fav-" + category.getFilename(), elements);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		private AbstractDataProvider getStorage() {
			return OAApiV2.instance(mContext).getDataProvider().getReadProviderByTag(InternalFSJsonProvider.TAG);
		}

		/**
		 * The list entry of an object: its TourOrPoi fields only. Comments stay whole.
		 */
		private TourOrPoi toListEntry(TourOrPoi element) {
			if (element.getComment() != null || element.getClass() == TourOrPoi.class)
				return element;
			// Serializing against the TourOrPoi type makes Gson write only the fields TourOrPoi
			// declares, so the copy loses the subclass's extra data.
			TourOrPoi entry = mGson.fromJson(mGson.toJsonTree(element, TourOrPoi.class), TourOrPoi.class);
			// The offline flag is taken from the source object rather than from the round trip.
			entry.setSavedOffline(element.isSavedOffline());
			return entry;
		}

		private List<String> loadCustomNames() {
			List<String> names = new ArrayList<String>();
			try {
				// Stored as a JSON array string. A missing key reads as "[]", giving no names, and
				// a parse error keeps the names read so far.
				JSONArray array = new JSONArray(getPreferences().getString(KEY_CUSTOM_CATEGORIES, "[]"));
				for (int i = 0; i < array.length(); i++)
					names.add(array.getString(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return names;
		}

		private void storeCustomNames(List<String> names) {
			// commit writes synchronously, so the names are saved before the method returns.
			getPreferences().edit().putString(KEY_CUSTOM_CATEGORIES, new JSONArray(names).toString()).commit();
		}

		private SharedPreferences getPreferences() {
			return mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		}
	}
}

package de.mirorix.fragments;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.objects.Category;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.objects.TreeType;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A tab of the object list screen. It is told every change of the listed objects and of the search
 * result (DetailListObjectContainer).
 */
public interface IDetailListFragment {

	/**
	 * The tabs of the object list; the order of a screen's tabs comes from its tab_order_detaillist_*
	 * array, whose keys are the lower-case names.
	 */
	enum DetailListTabType {
		ALPHABET(R.string.Alphabetisch), DISTANCE(R.string.Entfernung), DIFFICULTY(R.string.Schwierigkeit), DURATION(
				R.string.Dauer), LENGTH(R.string.Laenge), RANKING(R.string.Bewertung), DEPTHOFSNOW(R.string.Schneehoehe), LASTSNOWFALL(
				R.string.Neuschnee), DATE(R.string.Datum), PRICE(R.string.Preis), MAP(R.string.Karte), AR(R.string.AR);

		private final int mCaptionResId;

		private DetailListTabType(int captionResId) {
			mCaptionResId = captionResId;
		}

		public int getCaptionResId() {
			return mCaptionResId;
		}

		/** The tab of a key such as "distance"; null for an unknown key. */
		public static DetailListTabType fromAlpBuilderKey(String key) {
			for (DetailListTabType type : values()) {
				if (type.name().toLowerCase(Locale.US).equals(key)) {
					return type;
				}
			}
			return null;
		}
	}

	void onDetailListElementsAdded(Collection<TourOrPoi> allElements, Collection<TourOrPoi> newElements);

	void onLoadingCompleted();

	void onDetailListElementsCleared();

	void onDetailListElementRemoved(Set<TourOrPoi> allElements, TourOrPoi removedElement);

	void onDetailListElementsRemoved(Set<TourOrPoi> allElements, Collection<? extends TourOrPoi> removedElements);

	void onDetailListSearchResult(Set<TourOrPoi> searchResult);

	void onDetailListSearchResultCleared(Set<TourOrPoi> allElements);

	void onCategoryObjectsLoaded(List<Category> categories, TreeType treeType);
}

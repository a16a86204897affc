/*
 * Keeps the current set of TourOrPoi objects for the detail list, plus a separate accumulated
 * search result, and pushes changes to the registered IDetailListFragment listeners. Adding,
 * removing, clearing, filtering and marking all run under the object's lock. They call listeners
 * directly and pass them the live element set. Iteration works on a snapshot copy.
 */
package de.mirorix.objects;

import de.mirorix.fragments.IDetailListFragment;
import de.mirorix.views.ConditionFilterView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DetailListObjectContainer implements Iterable<TourOrPoi>{

	/**
	 * Elements are deduplicated by TourOrPoi equality, and iteration order is unspecified.
	 */
	private Set<TourOrPoi> mElements = new HashSet<TourOrPoi>();
	/**
	 * Grows across setSearchResult calls until clearSearchResult empties it.
	 */
	private Set<TourOrPoi> mSearchResult = new HashSet<TourOrPoi>();
	/**
	 * Every notification loop skips null entries.
	 */
	private List<IDetailListFragment> mListeners = new ArrayList<IDetailListFragment>();


	public synchronized void clearElements(){
		mElements.clear();

		for(IDetailListFragment listener:mListeners){
			if(listener != null)
				listener.onDetailListElementsCleared();
		}
	}
	/**
	 * Drops condition-type elements that fall outside the given time window, while other types
	 * stay. Matches are collected first and removed in one removeAll call, so the set is not
	 * changed while it is being iterated and listeners get a single removal event. A null filter
	 * does nothing.
	 */
	public synchronized void filterElements(ConditionFilterView.TimeFilterValue filter) {
		if(filter != null){
			List<TourOrPoi> tmpList = new ArrayList<TourOrPoi>();

			for(TourOrPoi top : mElements){
				if(top.isOfType(DetailedTourOrPoiType.condition)) {
					if(!top.isInTime(filter)){
						tmpList.add(top);
					}
				}
			}

			removeAll(tmpList);
		}
	}

	/**
	 * Returns only the elements actually added; listeners receive the same list.
	 */
	public synchronized List<TourOrPoi> addPublishedOrOwn(Collection<? extends TourOrPoi> newElements){
		// Equal existing elements are removed first, because HashSet.add keeps the old instance
		// when an equal one is present; this way the new copies replace them. A disabled new
		// element therefore ends up removed rather than re-added.
		removeAll(newElements);
		List<TourOrPoi> reallyAddedList = new ArrayList<TourOrPoi>();
		if(newElements != null){
			for (TourOrPoi top : newElements) {
				if(top.isEnabled() && mElements.add(top)) {
					reallyAddedList.add(top);
				}
			}
		}
		informListenersOnNewElements(reallyAddedList);

		return reallyAddedList;
	}

	public Set<TourOrPoi> getElements(){
		// Returns the live set, not a copy; changes made through it bypass the listeners.
		return mElements;
	}

	/**
	 * Only sets collected to true for ids in the list, so objects already marked stay marked.
	 * Listeners are refreshed even when nothing matched.
	 */
	public synchronized void markCollectedObjects(Set<String> collectedIdList){
		for(TourOrPoi current: mElements){
			if(collectedIdList.contains(current.getId())){
				current.setCollected(true);
			}
		}

		refreshListeners();
	}

	public synchronized void addAll(Collection<? extends TourOrPoi> newElements){
		List<TourOrPoi> reallyAddedList = new ArrayList<TourOrPoi>();
		if(newElements != null){
			for (TourOrPoi top : newElements) {
				// Elements without a title are skipped. An element equal to one already held
				// leaves the old instance in place.
				if(top.hasTitle()) {
					if(mElements.add(top)) {
						reallyAddedList.add(top);
					}
				}
			}
		}

		informListenersOnNewElements(reallyAddedList);
	}

	public synchronized void remove(TourOrPoi top){
		if(mElements.remove(top)){
			for(IDetailListFragment listener:mListeners){
				if(listener != null)
					listener.onDetailListElementRemoved(mElements, top);
			}
		}
	}

	public synchronized void removeAll(Collection<? extends TourOrPoi> elements){
		// Listeners are told only when something was actually removed.
		if(mElements.removeAll(elements)){
			for(IDetailListFragment listener:mListeners){
				if(listener != null)
					listener.onDetailListElementsRemoved(mElements, elements);
			}
		}
	}

	public synchronized TourOrPoi first(){
		// Returns an arbitrary element, since a HashSet has no order; returns null when the set is
		// empty.
		return mElements.size() > 0?mElements.iterator().next():null;
	}

	public int size(){
		return mElements.size();
	}

	public boolean isEmpty() {
		return (size() == 0);
	}

	public void setSearchResult(Collection<TourOrPoi> result){
		// An empty result is ignored. Otherwise it is merged into earlier results, and listeners
		// get the whole merged set.
		if(result.size() > 0){
			mSearchResult.addAll(result);
			for(IDetailListFragment listener:mListeners){
				if(listener != null)
					listener.onDetailListSearchResult(mSearchResult);
			}
		}
	}

	public boolean hasSearchResult(){
		return mSearchResult.size() > 0;
	}

	public void clearSearchResult(){
		mSearchResult.clear();
		for(IDetailListFragment listener:mListeners){
			if(listener != null)
				listener.onDetailListSearchResultCleared(mElements);
		}
	}

	public Set<TourOrPoi> getSearchResult(){
		return mSearchResult;
	}

	/**
	 * Iterates over a copy, so changes meanwhile don't disturb the iteration.
	 */
	@Override
	public synchronized Iterator<TourOrPoi> iterator() {
		return new ArrayList<TourOrPoi>(mElements).iterator();
	}

	public void addListener(IDetailListFragment fragment) {
		if(!mListeners.contains(fragment))
			mListeners.add(fragment);
	}

	private void informListenersOnNewElements(List<TourOrPoi> newElements){
		if(newElements.size() > 0){
			for(IDetailListFragment listener:mListeners){
				if(listener != null)
					listener.onDetailListElementsAdded(mElements, newElements);
			}
		}
	}

	public void refreshListeners() {
		for(IDetailListFragment listener:mListeners){
			if(listener != null)
				listener.onDetailListElementsAdded(mElements, new ArrayList<TourOrPoi>());
		}
	}

	public void informListenerOnCategoryObjectsLoaded(List<Category> cList, TreeType type) {
		for(IDetailListFragment listener:mListeners){
			if(listener != null)
				listener.onCategoryObjectsLoaded(cList, type);
		}
	}
}

package de.mirorix.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;

import de.mirorix.activities.DetailListActivity;
import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.ar.AugmentedReality;
import de.mirorix.objects.Category;
import de.mirorix.objects.DetailListObjectContainer;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.objects.TourOrPoiParcelable;
import de.mirorix.objects.TreeType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * The AR tab of the object list: selecting it opens AugmentedReality with the shown objects (the
 * search result, if any, else all listed ones that have a position); an object picked there opens
 * its details. The tab itself offers a button to open the AR view again. While the list still
 * loads, the AR view opens once loading has completed.
 */
public class ARFragment extends SherlockFragment implements IDetailListFragment, View.OnClickListener {

	private static final int REQUEST_AUGMENTED_REALITY = 1;

	private boolean mStartWhenLoaded = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.ar_fragment, container, false);
		rootView.findViewById(R.id.ar_fragment_button_start).setOnClickListener(this);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A fresh tab selection opens the AR view; a recreated screen stays on the tab.
		if (savedInstanceState == null) {
			if (getObjectContainer().isEmpty()) {
				mStartWhenLoaded = true;
			} else {
				startAugmentedReality();
			}
		}
	}

	@Override
	public void onClick(View v) {
		startAugmentedReality();
	}

	private DetailListObjectContainer getObjectContainer() {
		return ((DetailListActivity) getActivity()).getObjectContainer();
	}

	private static Set<TourOrPoi> getShownObjects(DetailListObjectContainer objects) {
		return objects.hasSearchResult() ? objects.getSearchResult() : objects.getElements();
	}

	private void startAugmentedReality() {
		mStartWhenLoaded = false;
		DetailListObjectContainer objects = getObjectContainer();
		ArrayList<TourOrPoiParcelable> shown = new ArrayList<TourOrPoiParcelable>();
		synchronized (objects) {
			for (TourOrPoi top : getShownObjects(objects)) {
				if (top.hasGeolocation()) {
					shown.add(new TourOrPoiParcelable(top));
				}
			}
		}
		Intent intent = new Intent(getActivity(), AugmentedReality.class);
		intent.putExtra(AugmentedReality.INTENT_EXTRA_ARMODE, AugmentedReality.ARMode.TOURORPOIS.name());
		intent.putParcelableArrayListExtra(AugmentedReality.INTENT_EXTRA_TOURORPOIS, shown);
		startActivityForResult(intent, REQUEST_AUGMENTED_REALITY);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_AUGMENTED_REALITY && resultCode == Activity.RESULT_OK && data != null) {
			String id = data.getStringExtra("objectId");
			DetailListObjectContainer objects = getObjectContainer();
			synchronized (objects) {
				for (TourOrPoi top : getShownObjects(objects)) {
					if (top.getId() != null && top.getId().equals(id)) {
						DetailsTabActivity.showDetails(getActivity(), top);
						break;
					}
				}
			}
		}
	}

	// IDetailListFragment: the objects are read when the AR view opens.

	@Override
	public void onLoadingCompleted() {
		if (mStartWhenLoaded && isResumed()) {
			startAugmentedReality();
		}
	}

	@Override
	public void onDetailListElementsAdded(Collection<TourOrPoi> allElements, Collection<TourOrPoi> newElements) {
	}

	@Override
	public void onDetailListElementsCleared() {
	}

	@Override
	public void onDetailListElementRemoved(Set<TourOrPoi> allElements, TourOrPoi removedElement) {
	}

	@Override
	public void onDetailListElementsRemoved(Set<TourOrPoi> allElements, Collection<? extends TourOrPoi> removedElements) {
	}

	@Override
	public void onDetailListSearchResult(Set<TourOrPoi> searchResult) {
	}

	@Override
	public void onDetailListSearchResultCleared(Set<TourOrPoi> allElements) {
	}

	@Override
	public void onCategoryObjectsLoaded(List<Category> categories, TreeType treeType) {
	}
}

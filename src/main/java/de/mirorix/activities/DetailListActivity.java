package de.mirorix.activities;

import android.os.Bundle;
import android.view.Window;

import de.mirorix.api.ElementLoaderTask;
import de.mirorix.bundles.LoadBundle;
import de.mirorix.objects.DetailListObjectContainer;

/**
 * Base of the object list screens: it keeps what to load (LoadBundle), the loaded objects
 * (DetailListObjectContainer) and runs the ElementLoaderTask that fills them.
 */
public class DetailListActivity extends ActionBarActivity {

	private LoadBundle mLoadBundle;

	private final DetailListObjectContainer mObjectContainer = new DetailListObjectContainer();

	private ElementLoaderTask.ElementLoaderActivityCallbacks mCallbacks;

	private ElementLoaderTask mElementLoaderTask;

	private boolean mActive;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// the indeterminate progress in the action bar shows a running load
		super.onCreate(savedInstanceState, Window.FEATURE_INDETERMINATE_PROGRESS);
		mActive = true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mLoadBundle != null && mLoadBundle.getConditionFilterValue() != null) {
			outState.putString("conditionFilterValue", mLoadBundle.getConditionFilterValue().name());
		}
	}

	@Override
	protected void onDestroy() {
		mActive = false;
		cancelElementLoading();
		super.onDestroy();
	}

	public LoadBundle getLoadBundle() {
		return mLoadBundle;
	}

	public DetailListObjectContainer getObjectContainer() {
		return mObjectContainer;
	}

	/** True until the screen is destroyed. */
	public boolean isActive() {
		return mActive;
	}

	public void initElementLoader(LoadBundle loadBundle, ElementLoaderTask.ElementLoaderActivityCallbacks callbacks) {
		mLoadBundle = loadBundle;
		mCallbacks = callbacks;
	}

	/** Loads the objects anew; a load still running is replaced. */
	public void loadElements() {
		cancelElementLoading();
		mElementLoaderTask = new ElementLoaderTask(this, mLoadBundle, mObjectContainer, mCallbacks);
		mElementLoaderTask.runOnThreadPool();
	}

	/** Loads anew after the stored objects changed, e.g. saved offline. */
	public void loadElementsForceRefresh() {
		loadElements();
	}

	public void cancelElementLoading() {
		if (mElementLoaderTask != null) {
			mElementLoaderTask.cancel(false);
			mElementLoaderTask = null;
		}
	}
}

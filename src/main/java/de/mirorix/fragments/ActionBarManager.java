package de.mirorix.fragments;

import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the tabs of a screen by tag: they are collected with addABNavigationItem, put into the
 * action bar by init, and can then be selected, hidden or all hidden with the tab bar.
 */
public class ActionBarManager {

	public interface GlobalTabListener {
		/** Called after the fragment of the selected tab has been attached. */
		void onTabSelected(String tag);
	}

	private final SherlockFragmentActivity mActivity;
	private final List<Tab> mTabs = new ArrayList<Tab>();
	private final List<String> mTags = new ArrayList<String>();
	private final List<Tab> mHiddenTabs = new ArrayList<Tab>();
	private GlobalTabListener mGlobalTabListener;

	public ActionBarManager(SherlockFragmentActivity activity) {
		mActivity = activity;
	}

	public void addABNavigationItem(Tab tab, final TabListener<?> listener) {
		final String tag = listener.getTag();
		tab.setTag(tag);
		tab.setTabListener(new ActionBar.TabListener() {
			@Override
			public void onTabSelected(Tab tab, FragmentTransaction ft) {
				listener.onTabSelected(tab, ft);
				if (mGlobalTabListener != null) {
					mGlobalTabListener.onTabSelected(tag);
				}
			}

			@Override
			public void onTabUnselected(Tab tab, FragmentTransaction ft) {
				listener.onTabUnselected(tab, ft);
			}

			@Override
			public void onTabReselected(Tab tab, FragmentTransaction ft) {
				listener.onTabReselected(tab, ft);
			}
		});
		mTabs.add(tab);
		mTags.add(tag);
	}

	/** Shows the collected tabs; the first one is selected. */
	public void init(ActionBar actionBar) {
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		for (Tab tab : mTabs) {
			actionBar.addTab(tab);
		}
	}

	public void setGlobalTabListener(GlobalTabListener listener) {
		mGlobalTabListener = listener;
	}

	/** The tags of all tabs, hidden ones included. */
	public List<String> getFragmentsTags() {
		return new ArrayList<String>(mTags);
	}

	public boolean containsABNavigationItem(ActionBar actionBar, String tag) {
		return mTags.contains(tag);
	}

	public boolean containsAndShowsABNavigationItem(ActionBar actionBar, String tag) {
		Tab tab = findTab(tag);
		return tab != null && !mHiddenTabs.contains(tab);
	}

	public void selectNavigationItem(ActionBar actionBar, String tag) {
		Tab tab = findTab(tag);
		if (tab != null && !mHiddenTabs.contains(tab)) {
			actionBar.selectTab(tab);
		}
	}

	/** Removes the tab from the bar; a selected tab hands the selection to the first tab left. */
	public void hideABNavigationItem(ActionBar actionBar, String tag) {
		Tab tab = findTab(tag);
		if (tab != null && !mHiddenTabs.contains(tab)) {
			mHiddenTabs.add(tab);
			actionBar.removeTab(tab);
		}
	}

	public void hideNavigation(ActionBar actionBar) {
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}

	public void showNavigation(ActionBar actionBar) {
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
	}

	/** Home-as-up closes the screen. */
	public boolean handleHomeAsUp(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			mActivity.finish();
			return true;
		}
		return false;
	}

	private Tab findTab(String tag) {
		int index = mTags.indexOf(tag);
		return index >= 0 ? mTabs.get(index) : null;
	}
}

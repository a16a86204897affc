package de.mirorix.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;

/**
 * Shows the fragment of one action bar tab in R.id.realtabcontent, tagged with the tab's tag. The
 * fragment is created on first selection and detached, not destroyed, while another tab shows.
 */
public class TabListener<T extends Fragment> implements ActionBar.TabListener {
	private final SherlockFragmentActivity mActivity;
	private final String mTag;
	private final Class<T> mClass;
	private final Bundle mArgs;
	private Fragment mFragment;

	public TabListener(SherlockFragmentActivity activity, String tag, Class<T> fragmentClass) {
		this(activity, tag, fragmentClass, null);
	}

	public TabListener(SherlockFragmentActivity activity, String tag, Class<T> fragmentClass, Bundle args) {
		mActivity = activity;
		mTag = tag;
		mClass = fragmentClass;
		mArgs = args != null ? args : new Bundle();

		// A fragment restored with the activity is reused, hidden until its tab is selected.
		mFragment = mActivity.getSupportFragmentManager().findFragmentByTag(mTag);
		if (mFragment != null && !mFragment.isDetached()) {
			mActivity.getSupportFragmentManager().beginTransaction().detach(mFragment).commit();
		}
	}

	public String getTag() {
		return mTag;
	}

	@Override
	public void onTabSelected(Tab tab, FragmentTransaction ignored) {
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		if (mFragment == null) {
			mFragment = Fragment.instantiate(mActivity, mClass.getName(), mArgs);
			ft.add(R.id.realtabcontent, mFragment, mTag);
		} else {
			ft.attach(mFragment);
		}
		ft.commit();
		mActivity.getSupportFragmentManager().executePendingTransactions();
	}

	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction ignored) {
		if (mFragment != null) {
			mActivity.getSupportFragmentManager().beginTransaction().detach(mFragment).commit();
		}
	}

	@Override
	public void onTabReselected(Tab tab, FragmentTransaction ignored) {
	}
}

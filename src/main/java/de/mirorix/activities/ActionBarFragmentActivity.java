package de.mirorix.activities;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;

/**
 * Screen whose content is a stack of fragments in R.id.fragment_container. Each fragment is tagged
 * with its class name, so {@link #getFragment(Class)} finds it.
 */
public class ActionBarFragmentActivity extends ActionBarActivity {

	/** Replaces the content with the fragment, as the bottom of the stack. */
	public void setAsFirstFragment(Fragment fragment) {
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragment_container, fragment, fragment.getClass().getName())
				.commit();
	}

	/** Replaces the content with the fragment; Back returns to the previous one. */
	public void setFragment(Fragment fragment) {
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragment_container, fragment, fragment.getClass().getName())
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
				.addToBackStack(null)
				.commit();
	}

	/** Adds a fragment without a view, e.g. a worker that outlives its screens. */
	public void addFragment(Fragment fragment) {
		getSupportFragmentManager().beginTransaction().add(fragment, fragment.getClass().getName()).commit();
	}

	@SuppressWarnings("unchecked")
	public <T extends Fragment> T getFragment(Class<T> fragmentClass) {
		return (T) getSupportFragmentManager().findFragmentByTag(fragmentClass.getName());
	}
}

package de.mirorix.activities;

import android.app.AlertDialog;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.fragments.ActionBarManager;

/**
 * Base of the app's screens: an action bar with home-as-up, which closes the screen, and the tabs
 * of an {@link ActionBarManager}.
 */
public class ActionBarActivity extends SherlockFragmentActivity {

	private ActionBarManager mActionBarManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initActionBar();
	}

	/**
	 * Requests a window feature (e.g. 5, the indeterminate progress in the action bar), which must
	 * happen before the action bar is set up.
	 */
	protected void onCreate(Bundle savedInstanceState, long feature) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(feature);
		initActionBar();
	}

	private void initActionBar() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
	}

	public ActionBarManager getActionBarManager() {
		if (mActionBarManager == null) {
			mActionBarManager = new ActionBarManager(this);
		}
		return mActionBarManager;
	}

	public void setActionBarTitle(String title) {
		getSupportActionBar().setTitle(title);
	}

	public void setActionBarTitle(int titleResId) {
		getSupportActionBar().setTitle(titleResId);
	}

	public void hideActionBar() {
		getSupportActionBar().hide();
	}

	public void showActionBar() {
		getSupportActionBar().show();
	}

	public boolean isHomeMenu(MenuItem item) {
		return item.getItemId() == android.R.id.home;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (isHomeMenu(item)) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Shows a message with an OK button. */
	public void createAndShowDialog(int messageResId) {
		if (!isFinishing()) {
			new AlertDialog.Builder(this).setMessage(messageResId).setPositiveButton(R.string.ok, null).show();
		}
	}
}

/*
 * Login form whose email, password and keep-data switch are mirrored into one LoginData object. It
 * is restored from saved state or, on first creation, from the arguments under "loginData". Before
 * the login button, onPause and onSaveInstanceState pass it on, fillBundle copies the widgets back
 * into it. The options menu adds a new-password request.
 */
package de.mirorix.community;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.bundles.LoginData;
import de.mirorix.views.Switch;

public class LoginFragment extends CommunityFragment {
	
	/*
	 * Data
	 */
	private LoginData mData;
	/*
	 * UI
	 */
	private EditText mEmailEdit;
	private EditText mPasswordEdit;
	private Switch mKeepDataSwitch;
	
	public LoginFragment() {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This fragment uses ActionBarSherlock menu items
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.community_login_fragment, container, false);
		
		mEmailEdit = (EditText) view.findViewById(R.id.community_login_email_edit);
		mPasswordEdit = (EditText) view.findViewById(R.id.community_login_password_edit);
		mKeepDataSwitch = (Switch) view.findViewById(R.id.community_login_keepdata_switch);
		
		// Check if we can load data
		if (savedInstanceState != null) {
			loadFromBundle(savedInstanceState);
		}
		else {
			loadFromBundle(getArguments());
		}
		
		Button button = (Button) view.findViewById(R.id.community_login_login_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				// fillBundle is called so that mData holds the current input before it is passed
				// to onLoginRequest.
				fillBundle(bundle);
				
				mListener.onLoginRequest(mData);
			}
		});
		
		return view;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// inflate menu
		inflater.inflate(R.menu.community_login_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true only for the password item; any other id returns false so the item is left
		// to other handlers.
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.community_login_menu_password:
			mListener.onNewPasswordRequest();
			break;
		default:
			result = false;
		}
		return result;
	}
	
	@Override
	public void onPause() {
		Bundle bundle = new Bundle();
		fillBundle(bundle);
		mListener.onSaveLoginBundleRequest(mData);
		
		super.onPause();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		fillBundle(outState);
		super.onSaveInstanceState(outState);
	}
	
	/*
	 * (Re)Store data
	 */
	
	private void fillBundle(Bundle bundle) {
		// Skipped before onCreateView has found the widgets, leaving mData and the bundle
		// unchanged.
		if (mKeepDataSwitch != null) {
			// Store data
			mData.setRememberData(mKeepDataSwitch.isChecked());
			mData.setUser(mEmailEdit.getText().toString());
			mData.setPassword(mPasswordEdit.getText().toString());
			
			bundle.putParcelable("loginData", mData);
		}
	}
	
	private void loadFromBundle(Bundle bundle) {
		// Without a bundle a new LoginData is used, so the widgets show whatever a fresh instance
		// holds.
		mData = (bundle != null) ? (LoginData) bundle.getParcelable("loginData") : new LoginData();
		// Loaded data
		mKeepDataSwitch.setChecked(mData.getKeepData());
		mEmailEdit.setText(mData.getUser());
		mPasswordEdit.setText(mData.getPassword());
	}
}

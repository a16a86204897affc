/*
 * Picks the first fragment from the stored login data and the session state, then turns each
 * fragment request into a CommunityRequestTask whose reply comes back to onMessageOccurred. A
 * login success either returns RESULT_OK to a caller or starts three loads; their null replies
 * count down mProfileLoads before the profile appears. A failure shows a dialog and, after a
 * failed auto-login or a lost session, falls back to the manual login. showFirst replaces the
 * whole back stack and refreshes the menu, whose save and logout items depend on the profile
 * fragment being shown.
 */
package de.mirorix.community;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import de.mirorix.activities.ActionBarFragmentActivity;
import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.api.ApiRequestTask;
import de.mirorix.application.AppProperties;
import de.mirorix.bundles.LoginData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The community screen: intro, login (also the automatic one with kept data), registration and a
 * new password while logged out; the own profile with save and logout while logged in. Started for
 * a result, it ends with RESULT_OK as soon as the user is logged in.
 */
public class CommunityActivity extends ActionBarFragmentActivity implements
		CommunityFragment.ICommunityFragmentListener, ApiRequestTask.IMessageListener {

	private static final String LOGIN_DATA_KEY = "loginData";

	/** The loads still running before the profile can be shown. */
	private int mProfileLoads;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_activity);
		setActionBarTitle(R.string.Community);

		// Only on a fresh start; after recreation the fragment manager restores the fragment that
		// was shown.
		if (savedInstanceState == null) {
			LoginData loginData = CommunityAccess.loadLoginData(this);
			if (UserData.userLoggedIn()) {
				onLoggedIn();
			} else if (loginData.autoLogin()) {
				setAsFirstFragment(createFragment(new AutoLoginFragment(), loginData));
			} else {
				setAsFirstFragment(new IntroFragment());
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.community_profile_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// This is re-evaluated after each showFirst, which invalidates the menu.
		boolean profileShown = getFragment(EditMyProfileFragment.class) != null && UserData.userLoggedIn();
		menu.findItem(R.id.community_profile_menu_save).setVisible(profileShown);
		menu.findItem(R.id.community_profile_menu_logout).setVisible(profileShown);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.community_profile_menu_save) {
			saveProfile();
			return true;
		} else if (item.getItemId() == R.id.community_profile_menu_logout) {
			logout();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// -- requests of the fragments ------------------------------------------

	@Override
	public void onAutoLoginRequest(LoginData loginData) {
		// The data was read from storage, so it is not saved again.
		login(loginData);
	}

	@Override
	public void onLoginRequest(LoginData loginData) {
		// Saved before the request, so the keep choice and e-mail persist even if the login fails.
		CommunityAccess.saveLoginData(this, loginData);
		login(loginData);
	}

	@Override
	public void onLoginForMembersRequest() {
		setFragment(createFragment(new LoginFragment(), CommunityAccess.loadLoginData(this)));
	}

	@Override
	public void onSaveLoginBundleRequest(LoginData loginData) {
		CommunityAccess.saveLoginData(this, loginData);
	}

	@Override
	public void onRegisterAsNewMemberRequest() {
		final View view = getLayoutInflater().inflate(R.layout.community_register_dialog, null);
		new AlertDialog.Builder(this).setTitle(R.string.Registrieren).setView(view)
				.setPositiveButton(R.string.Registrieren, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						JSONObject registerData = new JSONObject();
						try {
							registerData.put("email", text(view, R.id.community_register_email_edit));
							registerData.put("password", text(view, R.id.community_register_password_edit));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						createTask(R.string.Wird_gesendet____).register(registerData);
					}
				}).setNegativeButton(R.string.Abbrechen, null).show();
	}

	@Override
	public void onNewPasswordRequest() {
		final EditText emailEdit = new EditText(this);
		emailEdit.setId(R.id.community_password_email_edit);
		emailEdit.setHint(R.string.E_Mail);
		emailEdit.setText(CommunityAccess.loadLoginData(this).getUser());
		new AlertDialog.Builder(this).setTitle(R.string.Passwort_vergessen).setView(emailEdit)
				.setPositiveButton(R.string.Neues_Passwort_anfordern, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The trimmed e-mail goes along with the app's API key.
						createTask(R.string.Wird_gesendet____).requestNewPassword(emailEdit.getText().toString().trim(),
								AppProperties.getApiSettings().getApiKey());
					}
				}).setNegativeButton(R.string.Abbrechen, null).show();
	}

	// -- replies ------------------------------------------------------------

	@Override
	public void onMessageOccurred(ApiRequestTask.IMessage message) {
		// Replies can arrive after the screen is closing; they are dropped rather than opening
		// dialogs on it.
		if (isFinishing()) {
			return;
		}
		// Each of the three loads started in onLoggedIn answers null once, so the count goes 3, 2,
		// 1, 0 and the profile is shown only after the last one.
		if (message == null) {
			// a tree or the profile is loaded
			if (--mProfileLoads == 0) {
				showProfile();
			}
		} else if (message == CommunityMessage.LOGIN_SUCCEEDED) {
			Toast.makeText(this, message.getResourceIdentifier(), Toast.LENGTH_SHORT).show();
			onLoggedIn();
		} else if (message == CommunityMessage.UPDATE_PROFILE_SUCCESS) {
			Toast.makeText(this, message.getResourceIdentifier(), Toast.LENGTH_SHORT).show();
			showProfile();
		} else {
			// Every other message, including a failed login, is only shown to the user.
			createAndShowDialog(message.getResourceIdentifier());
			if (getFragment(AutoLoginFragment.class) != null || message == CommunityMessage.NOT_LOGGED_IN) {
				// the kept data did not work, or the login is gone: the user logs in by hand
				UserData.clearUser();
				showFirst(createFragment(new LoginFragment(), CommunityAccess.loadLoginData(this)));
			}
		}
	}

	private void onLoggedIn() {
		// A caller that wanted only a login gets RESULT_OK, and the profile is never loaded.
		if (getCallingActivity() != null) {
			setResult(RESULT_OK);
			finish();
		} else {
			// the profile names sports and qualifications by id: load the trees with it
			mProfileLoads = 3;
			// The count is set before any task starts. Only the user data load shows a progress
			// dialog.
			createTask(0).loadFavouredSportsTree();
			createTask(0).loadOutdoorQualificationsTree();
			createTask(R.string.Wird_geladen____).loadUserData();
		}
	}

	private void showProfile() {
		Bundle args = new Bundle();
		// The profile fragment edits a copy; saveProfile later compares it with the same user
		// data.
		args.putParcelable(EditMyProfileFragment.EDIT_PROFILE_KEY, new EditProfile(UserData.getUser()));
		EditMyProfileFragment fragment = new EditMyProfileFragment();
		fragment.setArguments(args);
		showFirst(fragment);
	}

	private void saveProfile() {
		EditProfile profile = getFragment(EditMyProfileFragment.class).getEditProfile();
		// A save with no edits sends nothing; on success the profile is rebuilt from the updated
		// user data.
		if (profile != null && UserData.userDataLoaded() && profile.hasChanges(UserData.getUser())) {
			createTask(R.string.Wird_gesendet____).updateProfile(profile);
		}
	}

	private void logout() {
		LoginData loginData = CommunityAccess.loadLoginData(this);
		// With the flag cleared, saveLoginData stores an empty password but keeps the e-mail for
		// the next manual login.
		loginData.setRememberData(false);
		CommunityAccess.saveLoginData(this, loginData);
		createTask(0).logout();
		Toast.makeText(this, R.string.Sie_wurden_abgemeldet_, Toast.LENGTH_SHORT).show();
		showFirst(new IntroFragment());
	}

	/** Shows the fragment as the only one, with the menu that fits it. */
	private void showFirst(Fragment fragment) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		// Clears everything, so Back cannot return to an earlier login or profile fragment.
		fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		setAsFirstFragment(fragment);
		// The transaction is run now, so onPrepareOptionsMenu finds the new fragment when the menu
		// is invalidated.
		fragmentManager.executePendingTransactions();
		supportInvalidateOptionsMenu();
	}

	private void login(LoginData loginData) {
		createTask(R.string.Anmeldung_laeuft____).login(loginData.getUser(), loginData.getPassword());
	}

	/** One task a call; with a progress message unless it is 0. */
	private CommunityRequestTask createTask(int progressMessageResId) {
		// A fresh API object for each task, with this activity as the listener for its replies.
		CommunityRequestTask task = new CommunityRequestTask(this, new CommunityApi(this), this);
		if (progressMessageResId != 0) {
			task.enableProgressDialog(progressMessageResId);
		}
		return task;
	}

	private static CommunityFragment createFragment(CommunityFragment fragment, LoginData loginData) {
		Bundle args = new Bundle();
		// The fragment reads the login data from its arguments under this key.
		args.putParcelable(LOGIN_DATA_KEY, loginData);
		fragment.setArguments(args);
		return fragment;
	}

	private static String text(View view, int editId) {
		// The id must name an EditText in the given view, or the cast fails.
		return ((EditText) view.findViewById(editId)).getText().toString().trim();
	}
}

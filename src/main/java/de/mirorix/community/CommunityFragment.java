package de.mirorix.community;

import android.app.Activity;

import com.actionbarsherlock.app.SherlockFragment;

import de.mirorix.bundles.LoginData;

/**
 * A screen of the community host: it forwards what the user asks for to the host activity.
 */
public abstract class CommunityFragment extends SherlockFragment {

	/**
	 * Implemented by the activity that hosts the community fragments.
	 */
	public interface ICommunityFragmentListener {

		void onAutoLoginRequest(LoginData loginData);

		void onRegisterAsNewMemberRequest();

		void onLoginForMembersRequest();

		void onLoginRequest(LoginData loginData);

		void onNewPasswordRequest();

		void onSaveLoginBundleRequest(LoginData loginData);
	}

	protected ICommunityFragmentListener mListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (ICommunityFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement ICommunityFragmentListener");
		}
	}

	@Override
	public void onDetach() {
		mListener = null;
		super.onDetach();
	}
}

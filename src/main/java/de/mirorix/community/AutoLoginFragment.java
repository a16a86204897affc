/*
 * Inflates the shared fragment layout. On first creation only, it reads LoginData from the
 * "loginData" argument, or uses a new LoginData when there are no arguments. If autoLogin is set,
 * it asks the listener to log in automatically.
 */
package de.mirorix.community;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.bundles.LoginData;

public class AutoLoginFragment extends CommunityFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_activity, container, false);

		if (savedInstanceState == null) {
			LoginData loginData;
			if (getArguments() != null) {
				loginData = getArguments().getParcelable("loginData");
			} else {
				loginData = new LoginData();
			}

			if (loginData.autoLogin() && mListener != null) {
				mListener.onAutoLoginRequest(loginData);
			}
		}

		return v;
	}

}

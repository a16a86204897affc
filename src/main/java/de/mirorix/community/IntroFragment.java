/*
 * Entry screen of the community section with two buttons that hand the choice to mListener:
 * register as a new member or log in as a member.
 */
package de.mirorix.community;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;

/**
 * Shown at the very beginning of community.
 * 
 */
public class IntroFragment extends CommunityFragment {
	
	/**
	 * Fragments need a public no-argument constructor so the framework can re-create them when
	 * restoring state.
	 */
	public IntroFragment() {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.community_intro_fragment, container, false);
		
		Button registerButton = (Button) view.findViewById(R.id.community_intro_register_button);
		registerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onRegisterAsNewMemberRequest();
			}
		});
		Button loginButton = (Button) view.findViewById(R.id.community_intro_login_button);
		loginButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mListener.onLoginForMembersRequest();
			}
		});
		
		return view;
	}
}

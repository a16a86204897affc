/*
 * Narrows the region list to names that contain the typed text. Each edit stores the query and
 * calls the superclass's refill, which asks accept about every region.
 */
package de.mirorix.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.objects.Region;

import java.util.Locale;

/**
 * The region list narrowed to the regions whose name contains the text typed above it.
 */
public class RegionSearchFragment extends RegionListFragment {

	private String mQuery = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.region_search_fragment, container, false);
		((EditText) root.findViewById(R.id.region_search_input)).addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The query is trimmed and lowered in the same German locale as the names, so "
				// NORD" matches a region named "Oberer Norden".
				mQuery = s.toString().trim().toLowerCase(Locale.GERMAN);
				refill();
			}
		});
		return root;
	}

	@Override
	protected boolean accept(Region region) {
		// An empty query matches every named region, because every string contains "". Regions
		// without a name never show while this tab is used.
		return region.getName() != null && region.getName().toLowerCase(Locale.GERMAN).contains(mQuery);
	}
}

/*
 * Base navigation screen that takes its menu tree from the intent and uses the sub-screen layout.
 * Subclasses such as the ski-resort screen override getNavigationMenu to build the tree
 * themselves.
 */
package de.mirorix.activities;

import android.os.Bundle;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.application.AppProperties;
import de.mirorix.application.NavigationLayout;
import de.mirorix.navigation.NavigationItem;

public class SubmenuNavigationActivity extends AbstractNavigationActivity {
	@Override
	public void onCreate(final Bundle instanceState) {
		super.onCreate(instanceState);
		setContentView(R.layout.submenu_navigation_activity);
		initializeUI(getResources().getConfiguration());
	}
	
	@Override
	protected NavigationItem getNavigationMenu() {
		// Reads the menu as a parcelable extra under "navigationMenu". If the extra is missing,
		// this returns null.
		return getIntent().getParcelableExtra("navigationMenu");
	}

	@Override
	protected NavigationLayout getNavigationLayout() {
		return AppProperties.getMenuLayoutSettings().getSubScreenLayout();
	}
}

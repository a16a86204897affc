/*
 * Builds a menu screen from two things the subclass supplies, the menu tree and its layout style.
 * initializeUI splits the vertical space by weights, sets the background image and its padding,
 * and places a NavigationListFragment in fragment_container. It runs again on every configuration
 * change, so the split is recomputed for the new orientation. onNavigationItemClicked either opens
 * a SubmenuNavigationActivity carrying the item or hands the item to a ResolveUriTask.
 */
package de.mirorix.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.application.NavigationLayout;
import de.mirorix.iconnav.NavigationListFragment;
import de.mirorix.images.ImageLoader;
import de.mirorix.navigation.NavigationItem;
import de.mirorix.navigation.ResolveUriTask;
import de.mirorix.utils.DimensionUtils;

/**
 * Base of the menu screens: a background image, a weighted placeholder above the menu, and the
 * menu itself in the style its {@link NavigationLayout} names. The layout must hold the views
 * submenulist_background_image, submenu_linear_weighted_navigation, submenu_placeholderTop and
 * fragment_container.
 */
public abstract class AbstractNavigationActivity extends ActionBarActivity {

	/**
	 * Tag of the menu fragment in the replace transaction; getNavigationFragment looks the
	 * fragment up by it.
	 */
	private static final String NAVIGATION_FRAGMENT_TAG = "navigation";

	protected abstract NavigationItem getNavigationMenu();

	protected abstract NavigationLayout getNavigationLayout();

	/** Draws the background and the menu; call after setContentView. */
	protected void initializeUI(Configuration configuration) {
		NavigationLayout layout = getNavigationLayout();
		// The title is only replaced when the extra is present; otherwise the title set earlier
		// stays.
		if (getIntent().hasExtra("headerText")) {
			setActionBarTitle(getIntent().getStringExtra("headerText"));
		}

		ImageView background = (ImageView) findViewById(R.id.submenulist_background_image);
		ImageLoader.setFullscreenImage(this, background, layout.getBackgroundImageResId());
		// A top-aligned image is padded at the top by the scaling padding less the action bar
		// height; any other image is padded at the bottom instead.
		if (layout.alignBackgroundImageOnTop()) {
			background.setPadding(0, DimensionUtils.getPaddingForCorrectScaling(this) - DimensionUtils.getActionBarHeight(this), 0, 0);
		} else {
			background.setPadding(0, 0, 0, DimensionUtils.getPaddingForCorrectScalingWithActionBar(this));
		}

		float noContentTopPercent = DimensionUtils.getNoContentSpaceRatioWithActionBar(this);
		((LinearLayout) findViewById(R.id.submenu_linear_weighted_navigation)).setWeightSum(100 + noContentTopPercent);
		View placeholderTop = findViewById(R.id.submenu_placeholderTop);
		View container = findViewById(R.id.fragment_container);
		if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// In landscape the placeholder gets no weight and the menu takes the whole weight sum,
			// with the background hidden.
			placeholderTop.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0));
			container.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 100 + noContentTopPercent));
			background.setVisibility(View.GONE);
		} else {
			boolean noCorrectScale = layout.alignBackgroundImageOnTop() || layout.getMarginTop() == 0;
			// With noContentTopPercent 10, marginTop 20 and marginBottom 5, the default case gives
			// top 30 and menu 75. A top-aligned image or a zero top margin gives top 20 and menu
			// 85. Both sum to 105 of 110, leaving the bottom margin's 5 empty.
			float top = noCorrectScale ? layout.getMarginTop() : noContentTopPercent + layout.getMarginTop();
			float menu = 100 - layout.getMarginTop() - layout.getMarginBottom() + (noCorrectScale ? noContentTopPercent : 0);
			placeholderTop.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, top));
			container.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, menu));
			background.setVisibility(View.VISIBLE);
		}

		// replace, not add, so repeated calls leave a single menu fragment under the tag.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragment_container, NavigationListFragment.newInstance(getNavigationMenu(), layout), NAVIGATION_FRAGMENT_TAG)
				.commit();
		// Runs the commit at once, so the fragment exists as soon as initializeUI returns.
		getSupportFragmentManager().executePendingTransactions();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Lays the screen out again for the new orientation, because the activity handles this
		// change itself instead of being recreated.
		initializeUI(newConfig);
	}

	protected Fragment getNavigationFragment() {
		return getSupportFragmentManager().findFragmentByTag(NAVIGATION_FRAGMENT_TAG);
	}

	/** A submenu opens in a new menu screen; any other entry is resolved through its uri. */
	public void onNavigationItemClicked(NavigationItem item) {
		if (item.isMenu()) {
			// The item travels as the "navigationMenu" extra, and its title becomes the
			// "headerText" that initializeUI shows in the new screen.
			Intent intent = new Intent(this, SubmenuNavigationActivity.class);
			intent.putExtra("navigationMenu", item);
			intent.putExtra("headerText", item.getTitle());
			startActivity(intent);
		} else {
			// Each click starts its own task with the clicked item.
			new ResolveUriTask(this).execute(item);
		}
	}
}

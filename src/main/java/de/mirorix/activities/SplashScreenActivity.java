/*
 * Shows a timed splash image and then opens MainActivity, or opens it at once when the configured
 * splash time is zero. The image padding and the footer logo follow the splash ScreenLayout. The
 * image is a random screen when one is available, otherwise the layout's background image.
 */
package de.mirorix.activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.application.AppProperties;
import de.mirorix.application.ScreenLayout;
import de.mirorix.framework.Action;
import de.mirorix.images.ImageLoader;
import de.mirorix.utils.DimensionUtils;

public class SplashScreenActivity extends SherlockFragmentActivity {

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		long splashTime = getResources().getInteger(R.integer.splash_time);
		
		// A zero splash_time skips inflating the layout altogether.
		if (splashTime == 0) {
			startMainActivity();

		} else {
			setContentView(R.layout.splash);

			ImageView splashImageView = (ImageView) findViewById(R.id.splashImageView);

			ScreenLayout layoutSettings = AppProperties.getMenuLayoutSettings().getSplashScreenLayout();

			if (layoutSettings.alignBackgroundImageOnTop()) {
				// Top-aligned images get top padding, one pixel less than the value used for
				// bottom padding in the other branch.
				splashImageView.setPadding(0, DimensionUtils.getPaddingForCorrectScaling(this) - 1, 0, 0);
			} else {
				splashImageView.setPadding(0, 0, 0, DimensionUtils.getPaddingForCorrectScaling(this));
			}

			ImageView splashLogo = (ImageView) findViewById(R.id.splashLogoImageView);
			splashLogo.setVisibility(layoutSettings.showOutdooractiveFooter() ? View.VISIBLE : View.GONE);

			Drawable nextRandomScreen = ScreenLayout.getNextRandomScreen(this);
			if (nextRandomScreen != null) {
				splashImageView.setImageDrawable(nextRandomScreen);
			} else {
				ImageLoader.setFullscreenImage(this, splashImageView, layoutSettings.getBackgroundImageResId());
			}

			Action.executeDelayed(splashTime, new Runnable() {
				@Override
				public void run() {
					// If the user has already left the splash, the delayed callback does not
					// launch MainActivity.
					if (!SplashScreenActivity.this.isFinishing()) {
						startMainActivity();
					}
				}
			});
		}
	}

	private void startMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		// Opens MainActivity without a transition animation, then finishes the splash so Back does
		// not return to it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		this.startActivity(intent);
		finish();
	}

}

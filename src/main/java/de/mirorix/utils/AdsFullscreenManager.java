/*
 * Starts loading one interstitial ad as soon as it is constructed and shows it from the load
 * callback.
 */
package de.mirorix.utils;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;

/**
 * Requests a fullscreen ad for the screen and shows it once it has loaded.
 */
public class AdsFullscreenManager {
	private final InterstitialAd mInterstitialAd;

	public AdsFullscreenManager(final Activity activity) {
		mInterstitialAd = new InterstitialAd(activity);
		mInterstitialAd.setAdUnitId(activity.getString(R.string.admob_id));
		mInterstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				// The ad may finish loading after the user has left, so it is shown only while the
				// activity is not finishing.
				if (!activity.isFinishing() && mInterstitialAd.isLoaded()) {
					mInterstitialAd.show();
				}
			}
		});
		mInterstitialAd.loadAd(new AdRequest.Builder().build());
	}
}

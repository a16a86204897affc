// Stand-in for Google Mobile Ads' banner view (no ad service here): an empty, zero-height view
// that never loads an ad, so its listener's onAdLoaded is never called.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
	private String mAdUnitId;
	private AdSize mAdSize;
	private AdListener mAdListener;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		mAdUnitId = adUnitId;
	}

	public void setAdSize(AdSize adSize) {
		mAdSize = adSize;
	}

	public void setAdListener(AdListener adListener) {
		mAdListener = adListener;
	}

	/** No ad is ever fetched or shown. */
	public void loadAd(AdRequest request) {
	}

	public void destroy() {
		mAdListener = null;
	}
}

// Stand-in for Google Mobile Ads' ad listener (no ad service here): the stand-in views never call it.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdClosed() {
	}
}

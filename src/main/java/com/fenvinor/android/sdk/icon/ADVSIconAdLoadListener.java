/*
 * Callbacks reporting when an icon ad load starts, finishes or fails.
 */
package com.fenvinor.android.sdk.icon;

public interface ADVSIconAdLoadListener {
	void iconAdLoaderDidFailToLoadAdError(String msg);

	void iconAdLoaderDisStartLoadingAd();

	void iconAdLoaderDidFinishLoadingAd();
}

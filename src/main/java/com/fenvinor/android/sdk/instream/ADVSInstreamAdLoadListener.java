/*
 * Callbacks on an in-stream adapter's loading: start, ads done, main and icon images done, ad or
 * image failures, and clicks.
 */
package com.fenvinor.android.sdk.instream;

public interface ADVSInstreamAdLoadListener {
	void instreamAdLoaderDidStartLoadingAd();

	void instreamAdLoaderDidFinishLoadingAds();

	void instreamAdLoaderDidFinishLoadingMainImage(String url);

	void instreamAdLoaderDidFinishLoadingIconImage(String url);

	void instreamAdLoaderDidFailToLoadAdError(String msg);

	void instreamAdLoaderDidFailToLoadImageError(String msg);

	void instreamAdLoaderDidClick(String redirectUrl);
}

/*
 * Receives what an in-stream ad placer loads: the ads, their main and icon images, failures, and
 * clicks with the redirect URL.
 */
package com.fenvinor.android.sdk.instream;

import com.fenvinor.android.sdk.model.ADVSInstreamInfoModel;

import java.util.List;

public interface ADVSInstreamAdPlacerListener {
	void onAdsLoaded(List<? extends ADVSInstreamInfoModel> ads);

	void onAdMainImageLoaded(String url);

	void onAdIconImageLoaded(String url);

	void onAdsLoadedFail(String msg);

	void onAdImageLoadedFail(String url, String msg);

	void onAdClicked(String redirectUrl);
}

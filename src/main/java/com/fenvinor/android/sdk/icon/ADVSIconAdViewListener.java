/*
 * Callbacks about one icon ad view: received, failed to receive, clicked.
 */
package com.fenvinor.android.sdk.icon;

public interface ADVSIconAdViewListener {
	void iconAdLoaderDidClickIconAdView();

	void iconAdLoaderDidReceiveIconAdView();

	void iconAdLoaderDidFailedToReceiveIconViewError(String msg);
}

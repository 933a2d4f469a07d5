package com.fenvinor.android.sdk.wall;

/**
 * Shows the ad wall, a page of ads from the ad server, over the host's Activity.
 */
public interface ADVSWallAdLoader {
	void loadAd();
}

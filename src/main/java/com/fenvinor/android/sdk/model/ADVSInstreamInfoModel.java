package com.fenvinor.android.sdk.model;

/**
 * An in-stream ad as the host app sees it.
 */
public interface ADVSInstreamInfoModel {
	/**
	 * @return the list position the ad server gives the ad
	 */
	int position();
}

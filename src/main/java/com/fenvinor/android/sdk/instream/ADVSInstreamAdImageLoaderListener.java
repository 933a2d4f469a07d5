/*
 * Told by an image loader whether the image at a URL loaded.
 */
package com.fenvinor.android.sdk.instream;

interface ADVSInstreamAdImageLoaderListener {
	void onAdImageLoaded(String url);

	void onAdImageLoadedFail(String url, String error);
}

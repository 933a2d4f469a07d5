package com.fenvinor.android.sdk.instream;

import android.view.View;
import android.view.ViewGroup;

import com.fenvinor.android.sdk.model.ADVSInstreamInfoModel;

/**
 * Loads in-stream ads and makes their views, for a list the host places them in itself.
 */
public interface ADVSInstreamAdPlacer {
	void registerAdViewBinder(ADVSInstreamAdViewBinder adViewBinder);

	void setAdListener(ADVSInstreamAdPlacerListener listener);

	void measureImp(ADVSInstreamInfoModel adData);

	void sendClickEvent(ADVSInstreamInfoModel adData);

	void loadAd();

	View placeAd(ADVSInstreamInfoModel adData, View view, ViewGroup parent);
}

package com.fenvinor.android.sdk.instream;

import android.widget.ListAdapter;

/**
 * The host's adapter with in-stream ads placed among its items; set it on the ListView.
 */
public interface ADVSInstreamAdAdapter<T extends ListAdapter> extends ListAdapter {
	void loadAd();

	void setAdListener(ADVSInstreamAdLoadListener listener);
}

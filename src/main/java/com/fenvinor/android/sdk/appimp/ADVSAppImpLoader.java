package com.fenvinor.android.sdk.appimp;

/**
 * Reports the host app's launch to the ad server (GET /appimp).
 */
public interface ADVSAppImpLoader {
	void notifyAppImp();

	void setOnAppImpLoadListener(ADVSAppImpLoadListener listener);
}

/*
 * Callbacks telling the host whether reporting the app launch succeeded.
 */
package com.fenvinor.android.sdk.appimp;

public interface ADVSAppImpLoadListener {
	void appImpLoaderDidFailToNotifyingAppError(String msg);

	void appImpLoaderDidFinishNotifyingApp();
}

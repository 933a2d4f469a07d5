package com.fenvinor.android.sdk.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenvinor.android.sdk.model.ADVSClickURLInfoModel;

/**
 * Receive installation information when an app is newly installed.
 * 
 */
public class AppInstallationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		CustomLogger.d("onReceive");
		// Only newly added packages are handled
		if (!intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
			CustomLogger.d("Not receive Intent.ACTION_PACKAGE_ADDED");
			return;
		}

		// The data string starts with "package:", so take only the
		// scheme-specific part.
		String addedPackageName = intent.getData().getEncodedSchemeSpecificPart();
		// Only clicks saved by addMonitorAppClickInfo, that is clicks with conv_type "0", can
		// match here.
		ADVSClickURLInfoModel clickInfo = AppInstallationMonitor.getInstance().monitorAppClickInfo(addedPackageName);

		if (clickInfo == null) {
			CustomLogger.d("Not match saved one w/ installed one =" + addedPackageName);
			return;
		}

		// Any exception from cleanup or from dispatching the conversion is caught so the receiver
		// does not fail.
		try {
			AppInstallationMonitor.getInstance().removeAndSendMonitorAppClickInfo(context, clickInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
